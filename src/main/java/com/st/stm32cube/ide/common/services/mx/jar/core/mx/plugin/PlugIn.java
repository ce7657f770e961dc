/*
 * Runs a project generate or update by parsing the scratch file, making sure a local install
 * exists, and launching that install as a child process in a freshly named workspace; the child's
 * exit value comes back shifted by SERVICES_ERROR_CODE_BASE. doGenerate and doUpdate both go
 * through doExecute, while doInstall and doUnInstall delegate to the installer. A mailbox is
 * connected once, cleared before each run, and its RMI port is handed to the child on the command
 * line. doGetMessage later subtracts the same base from the code to look up that run's message.
 * The JVM check in getJavaExecutableFile gates both isJvmSupported and every launch.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin;

import com.st.stm32cube.ide.common.services.mx.jar.core.mx.rmi.MailBox;
import com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser.CubeScratchFileParserFactory;
import com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser.ICubeScratchFileParser;
import com.st.stm32cube.ide.common.services.mx.jar.core.utils.file.FileUtils;
import com.st.stm32cube.ide.common.services.mx.rcp.rmi.IMailBox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXParseException;

public class PlugIn extends PlugInAbstract {

	/**
	 * parseBoolean yields false for an unset variable or any value other than "true" in any case.
	 * When true, it prints stack traces for non-zero codes, adds -consoleLog, echoes the command,
	 * copies the scratch file and skips workspace cleanup.
	 */
	private  static final boolean CUBEIDE_SERVICES_DEBUG_MODE  = Boolean.parseBoolean(System.getenv("STM32CUBEIDE_SERVICES_DEBUG_MODE"));
	/**
	 * When true, Cmd appends JDWP agent options after -vmargs so the child JVM can be attached to.
	 */
	private  static final boolean CUBEIDE_SERVICES_REMOTEDEBUG_MODE = Boolean
			.parseBoolean(System.getenv("STM32CUBEIDE_SERVICES_REMOTEDEBUG_MODE")); 


	/**
	 * Exit codes of the services
	 */
	public enum ReturnCode {
		SUCCESS(0),

		/**
		 * Its value is the base itself, 100000, since SERVICES_ERROR_CODE_BASE is a compile-time
		 * constant.
		 */
		ERROR__FAIL_TO_RUN_SERVICES(SERVICES_ERROR_CODE_BASE),

		ERROR__FAIL_TO_INSTALL(1),
		ERROR__FAIL_TO_UNINSTALL(2),

		ERROR__FAIL_UNSUPPORTED_JVM(3),

		ERROR__FAIL_TO_CREATE_WORKSPACE(11),
		ERROR__FAIL_NOT_INSTALLED(12),

		ERROR__FAIL_TO_GET_CUBE_SCRATCH_FILE(21),
		ERROR__CUBE_SCRATCH_FILE_INVALID_SYNTAX(22),
		ERROR__CUBE_SCRATCH_FILE_UNSUPPORTED_VERSION(23),

		NOT_IMPLEMENTED_YET(101),
		;

		private int code;

		private ReturnCode(int code) {
			this.code = code;
		}

		/**
		 * Return the return code with a stacktrace output if in Debug mode.
		 * 
		 * @return
		 * 		the return code
		 */
		public int getReturnCode() {
			// A stack trace printed to stdout shows which caller produced the non-zero code; the
			// code itself is returned unchanged.
			if (CUBEIDE_SERVICES_DEBUG_MODE && code != 0) {
				new RuntimeException("Return code " + code).printStackTrace(System.out);
			}
			return code;
		}
	}

	/**
	 * doExecute returns this plus the child's exit value, so exit 3 gives 100003, and doGetMessage
	 * subtracts it to get 3 back.
	 */
	private static final int SERVICES_ERROR_CODE_BASE = 100000;

	private static final String ECLIPSE_WORKSPACE_METADATA_DIRECTORY = ".metadata";

	//Worker to install an instance of the IDE in a local user account space
	private PlugInInstaller installer = new PlugInInstaller();

	/**
	 * Connected lazily by setupMailBox and reused across runs; it stays null if connecting fails,
	 * in which case Cmd sends port "0".
	 */
	private MailBox mailBox;

	/**
	 * Builds the argument vector that starts the installed launcher on the headless services
	 * application.
	 */
	public static class Cmd {

		public enum CmdEnum {
			CMD_GENERATE, CMD_UPDATE
		}

		private CmdEnum cmdType;

		private File javaExecutableFile;

		private File launcherFile;

		private File workspace;

		private File cubeScratchFile;

		private MailBox mailBox;

		private boolean debug;

		@SuppressWarnings("unused")
		private Cmd() {
			// hide default ctor
		}

		public Cmd(final CmdEnum cmdType, final File javaExecutableFile, final File launcherFile, final File workspace, final File cubeScratchFile,
				final MailBox mailBox, final boolean debug) {
			this.cmdType = cmdType;
			this.javaExecutableFile = javaExecutableFile;
			this.launcherFile = launcherFile;
			this.workspace = workspace;
			this.cubeScratchFile = cubeScratchFile;
			this.mailBox = mailBox;
			this.debug = debug;
		}

		/**
		 * Only the two enum values map to a flag; a null cmdType yields null.
		 */
		public String[] get() {
			String[] cmd = null;
			if (CmdEnum.CMD_GENERATE.equals(this.cmdType)) {
				cmd = get("-projectGenerate");
			} else if (CmdEnum.CMD_UPDATE.equals(this.cmdType)) {
				cmd = get("-projectUpdate");
			}
			return cmd;
		}

		private String[] get(final String param) {
			final ArrayList<String> cmd = new ArrayList<>();
			cmd.add(launcherFile.getAbsolutePath());
			cmd.add("-vm");
			// -vm receives the directory holding the java executable, not the executable itself.
			cmd.add(javaExecutableFile.getParent());
			if (CUBEIDE_SERVICES_DEBUG_MODE) {
				cmd.add("-consoleLog");
			}
			cmd.add("-install");
			cmd.add(launcherFile.getParentFile().getAbsolutePath());
			cmd.add("-protect");
			cmd.add("master");

			cmd.add("-application");
			cmd.add("com.st.stm32cube.ide.common.services.mx.rcpApp");
			cmd.add("-data");
			cmd.add(workspace.getAbsolutePath());
			cmd.add("-rmiServerPort");
			// "0" stands for no mailbox when none could be connected.
			cmd.add(mailBox == null ? "0" : Integer.toString(mailBox.getRmiServerPort()));

			cmd.add(param);

			cmd.add("-buildType");
			cmd.add("exec");
			cmd.add("-src");
			cmd.add("cube");
			cmd.add("-cubeScratchFile");
			cmd.add(cubeScratchFile.getAbsolutePath());
			// Everything after -vmargs is passed to the JVM, so the debug options must be appended
			// after it.
			cmd.add("-vmargs");
			if (debug) {
				cmd.addAll(getDebugCmd());
			}
			return cmd.toArray(new String[0]);
		}

		private List<String> getDebugCmd() {
			// Starts a JDWP socket listener on port 1044 without suspending the child at startup.
			return  Arrays.asList(
					"-Xdebug", 
					"-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=1044");
		}
	}

	/**
	 * Constructor
	 */
	public PlugIn() throws Exception{
	}

	/**
	 * Returns false only when a new connection fails; doExecute ignores the result and runs on
	 * with a null mailbox. Clearing drops messages from earlier runs so doGetMessage sees only the
	 * current one.
	 */
	private boolean setupMailBox() {
		if (this.mailBox == null) {
			this.mailBox = MailBox.connectNewMailBox();
			if (this.mailBox == null) {
				return false;
			}
		}

		this.mailBox.clear();

		return true;
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInAbstract#doGenerate(java.lang.String, boolean)
	 */
	@Override
	public int doGenerate(String cubeScratchFile, boolean sanityCheckMode) {

		return doExecute(cubeScratchFile, Cmd.CmdEnum.CMD_GENERATE, sanityCheckMode);

	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInAbstract#doUpdate(java.lang.String, boolean)
	 */
	@Override
	public int doUpdate(String cubeScratchFile, boolean sanityCheckMode) {

		return doExecute(cubeScratchFile, Cmd.CmdEnum.CMD_UPDATE, sanityCheckMode);

	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInAbstract#doInstall()
	 */
	@Override
	public int doInstall(){
		return (this.installer.doInstall() ? ReturnCode.SUCCESS.getReturnCode() : ReturnCode.ERROR__FAIL_TO_INSTALL.getReturnCode());
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInAbstract#doUnInstall()
	 */
	@Override
	public int doUnInstall(){
		return (this.installer.doUnInstall() ? ReturnCode.SUCCESS.getReturnCode() : ReturnCode.ERROR__FAIL_TO_UNINSTALL.getReturnCode());
	}


	/**
	 * Order matters: parse the scratch file, choose a workspace, ensure installation, check the
	 * JVM, launch the child, clean up, then map the exit value. Each failing step returns its own
	 * ReturnCode before the child is started.
	 */
	private int doExecute(String cubeScratchInput, Cmd.CmdEnum cmd, boolean sanityCheckMode) {
		setupMailBox();

		File cubeScratchFile = new File(cubeScratchInput);

		String workspacePath = null;

		ICubeScratchFileParser cubeScratchFileParser = null;
		try {
			// Syntax errors map to code 22 and other read failures to 21; a null parser, handled
			// below, means an unsupported version (23).
			cubeScratchFileParser = CubeScratchFileParserFactory.createCubeScratchFileParser(cubeScratchFile);
		} catch (SAXParseException e1) {
			e1.printStackTrace();
			return ReturnCode.ERROR__CUBE_SCRATCH_FILE_INVALID_SYNTAX.getReturnCode();
		} catch (IOException e2) {
			e2.printStackTrace();
			return ReturnCode.ERROR__FAIL_TO_GET_CUBE_SCRATCH_FILE.getReturnCode();
		}
		if ( cubeScratchFileParser == null) {
			return ReturnCode.ERROR__CUBE_SCRATCH_FILE_UNSUPPORTED_VERSION.getReturnCode();
		}

		// A new randomly named workspace for each run
		workspacePath = getEndUserSpaceRepository()+"/.workspace_" + ThreadLocalRandom.current().nextLong(0, Long.MAX_VALUE);

		// For example, a home directory under "/home/u" gives
		// "/home/u/.stm32cubeide/.workspace_42". The random suffix is always non-negative.
		File workspace = new File(workspacePath);

		File workspaceMetaData = new File(workspace, ECLIPSE_WORKSPACE_METADATA_DIRECTORY);

		// Records whether .metadata existed before the run; only a workspace that lacked it is
		// cleaned afterwards, so an existing workspace is left intact.
		boolean isWorkSpaceActive = false;

		if (workspace.exists()) {// does the workspace exist?
			if (!workspace.isDirectory()) {// workspace not an existing directory?
				return ReturnCode.ERROR__FAIL_TO_CREATE_WORKSPACE.getReturnCode();
			}

			if ( workspaceMetaData.exists() ) {
				isWorkSpaceActive = true; // yes, activated
			}
		}

		// Install handling
		if (installer.isInstalled(sanityCheckMode) == null) {
			// The install result is ignored here; the second isInstalled query below decides
			// whether to go on.
			doInstall();
		}

		/**
		 * Local install repository
		 */
		String installRepository = installer.isInstalled(sanityCheckMode);

		if (installRepository == null) {
			return ReturnCode.ERROR__FAIL_NOT_INSTALLED.getReturnCode();
		}

		File javaExecutableFile = PlugIn.getJavaExecutableFile();

		if (javaExecutableFile == null) {
			return ReturnCode.ERROR__FAIL_UNSUPPORTED_JVM.getReturnCode();
		}


		File iocFile;
		// In sanity-check mode, an empty ioc file is created at the parser's workspace path, along
		// with its directories; a failure is only printed.
		if (sanityCheckMode) {
			iocFile = new File(cubeScratchFileParser.getWorkspacePath(), cubeScratchFileParser.getIocFileName());
			if ( !iocFile.exists() ) {
				try {
					Files.createDirectories(new File(cubeScratchFileParser.getWorkspacePath()).toPath());
					iocFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The launcher is the installer's binary path resolved against the install repository.
		File launcher = new File(installRepository).toPath().resolve(installer.getBinary()).toFile();

		Cmd _cmd = new Cmd(cmd, javaExecutableFile, launcher, workspace, cubeScratchFile, this.mailBox, CUBEIDE_SERVICES_REMOTEDEBUG_MODE);


		if (CUBEIDE_SERVICES_DEBUG_MODE) {
			System.out.println("	--> "+String.join(" ", _cmd.get()));
			try {// Stepping 
				// The scratch file is copied to a dot-prefixed sibling, replacing any earlier
				// copy, so its content survives the run for inspection.
				Files.copy(cubeScratchFile.toPath(), new File(cubeScratchFile.getParentFile(), "."+cubeScratchFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			} catch (IOException ignore) {
				// Don't display
			}
		}


		Process p = null;

		try {

			// The child inherits this process's stdout and stderr, so its output appears directly.
			p = new ProcessBuilder(_cmd.get())
					.redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// The child gets at most five minutes; one still running then is killed and waited
			// for, so that its exit value can be read.
			if (!p.waitFor(5, TimeUnit.MINUTES)) {// containment of rogue process
				p.destroyForcibly().waitFor();
			}

		} catch (IOException | InterruptedException e) {
			// A failed start or an interrupted wait returns 100000 instead of an offset exit
			// value.
			return ReturnCode.ERROR__FAIL_TO_RUN_SERVICES.getReturnCode();
		} finally {
			if (p != null) {
				// Runs on every path, including after a normal exit or a forced kill.
				p.destroy();
			}
		}


		// Cleanup happens only outside debug mode, for a workspace that had no .metadata before,
		// and only if the child created one. Deletion is retried until it succeeds or 10000 ms
		// pass.
		if (!CUBEIDE_SERVICES_DEBUG_MODE && !isWorkSpaceActive && workspaceMetaData.exists() ) {// Do we need to clean workspace?  
			long start = System.currentTimeMillis();
			while( workspaceMetaData.exists()  && (System.currentTimeMillis()-start < 10000) ){// Cleaning during at most 10s 
				try { // Avoid junk data
					FileUtils.delete(workspaceMetaData.toPath());
				} catch (IOException ignore) {
				}
			}
			// The workspace directory itself is removed only when nothing else remains in it.
			if ( workspace.listFiles().length == 0 ) {// Delete all when empty workspace yet  
				try {// Avoid junk data
					FileUtils.delete(workspace.toPath());
				} catch (IOException ignore) {
				}
			}
		}


		// Response code handling

		if (CUBEIDE_SERVICES_DEBUG_MODE) {
			System.out.println("	--> Exit code: "+p.exitValue());
		}

		// p is non-null here because a failed start already returned. Exit 0 gives 100000, and
		// exit 2 gives 100002.
		return SERVICES_ERROR_CODE_BASE+p.exitValue();
	}

	/**
	 * The mailbox is queried with the offset removed. Without a mailbox message, only a returnCode
	 * of exactly 0 yields the success text.
	 */
	private IMailBox.Message doGetMessage(final int returnCode) {

		// Check MailBox first
		if (this.mailBox != null) {
			final IMailBox.Message message = this.mailBox.getMessage(returnCode-SERVICES_ERROR_CODE_BASE);
			if (message != null) {
				return message;
			}
		}

		if (returnCode != 0 ) {
			return new IMailBox.Message(IMailBox.Message.Severity.ERROR, "IDE dedicated project generation is failing");
		}

		return new IMailBox.Message(IMailBox.Message.Severity.INFO, "IDE dedicated project generation is successful");	
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInAbstract#getMessage(int)
	 */
	@Override
	public String getMessage(final int returnCode) {
		return doGetMessage(returnCode).getMessage();
	}

	@Override
	public boolean isJvmSupported() {

		// Supported means Java 1.8 or later, a 64-bit data model, and a java binary found under
		// java.home.
		return (getJavaExecutableFile() != null);
	}

	/**
	 * Return the java executable file
	 * 
	 * @return A java executable file if found or null
	 */
	@SuppressWarnings("nls")
	public static File getJavaExecutableFile() {

		// assert on JVM version
		String version = System.getProperty("java.version");
		// "1.8.0_292" becomes "1.8", which passes; "11.0.2" becomes 11.0; "17" stays 17. "21-ea"
		// cannot be parsed and yields null.
		String[] _version = version.split("\\.");
		String majorVersion = "";
		if ( _version.length == 1 ) {
			majorVersion = _version[0];
		} else if ( _version.length > 1 ) {
			majorVersion = _version[0] + '.' + _version[1];
		}
		try {
			if (new Double(majorVersion) < 1.8) { // at least Java 1.8 required
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}

		// assert on JVM flavor
		String xBits = System.getProperty("sun.arch.data.model");
		// A JVM that does not set sun.arch.data.model is rejected.
		if (xBits == null) {
			return null;
		}

		try {
			if (new Integer(xBits) != 64) { // 64-bit JVM required
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}

		// Resolve the java binary  
		String javaHome = System.getProperty("java.home");
		// Searches java.home recursively for a file named java or java.exe. The names are used as
		// regexes, so the dot in "java.exe" matches any character.
		return PlugIn.lookForFile(new File(javaHome),
				new String[] { "java", "java.exe" });
	}

	/**
	 * Depth-first, returning the first match. Because getFiles returns a HashSet, which of several
	 * matching binaries is found first is not fixed.
	 */
	private static File lookForFile(final File rootDirectory, final String[] fileNames) {
		for (File f : getFiles(rootDirectory)) {
			if (f.isFile()) {
				for (String fileName : fileNames) {
					if (f.getName().matches(fileName)) {
						return f;
					}
				}
			} else {
				final File _f = lookForFile(f, fileNames);
				if (_f != null) {
					return _f;
				}
			}
		}
		return null;
	}

	/**
	 * A null, missing or non-directory root yields an empty set, which ends that branch of the
	 * recursion.
	 */
	private static Set<File> getFiles(final File rootDirectory) {
		final Set<File> fileSet = new HashSet<>();

		if ((rootDirectory != null) && rootDirectory.exists() && rootDirectory.isDirectory()) {
			fileSet.addAll(Arrays.asList(rootDirectory.listFiles()));
		}
		return fileSet;
	}

	/**
	 * Uses a forward slash on every platform; this is the root under which each run's workspace is
	 * created.
	 */
	protected static String getEndUserSpaceRepository() {
		return System.getProperty("user.home") + "/.stm32cubeide";
	}
}
