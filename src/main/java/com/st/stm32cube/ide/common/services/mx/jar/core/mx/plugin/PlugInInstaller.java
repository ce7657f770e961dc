/*
 * Installs, finds and removes a native plug-in bundle that the PlugIn.properties classpath
 * resource describes. The constructor loads those properties, then the inner root holder builds
 * two candidate install directories from them: one beside the running jar and one under the user's
 * home directory. Install, uninstall and lookup each try the product root first and the user root
 * second. Installing unpacks a bundled zip, writes a build stamp that later lookups compare with
 * the required build version, and makes the platform binary executable.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin;

import com.st.stm32cube.ide.common.services.mx.jar.core.utils.PlatformCheck;
import com.st.stm32cube.ide.common.services.mx.jar.core.utils.file.FileUtils;
import com.st.stm32cube.ide.common.services.mx.jar.core.utils.zip.UnZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipInputStream;

public class PlugInInstaller {

	private static final String EMPTY_STRING = "";

	protected static final String PLUGIN_DESTINATION_USERSPACEROOT_DIRECTORY = ".stm32cubeide";
	protected static final String PLUGIN_DESTINATION_LEGACYCONFIGURATIONROOT_DIRECTORY = ".eclipse";
	protected static final String PLUGIN_DESTINATION_CONFIGURATIONROOT_DIRECTORY = PLUGIN_DESTINATION_LEGACYCONFIGURATIONROOT_DIRECTORY + ".mx";
	private static final String PLUGIN_DESTINATION_BINARIESROOT_DIRECTORY = "binaries";
	private static final String PLUGIN_BUILD_STAMP_FILE = ".buildstamp";

	private static final String PLUGIN_PROPERTIES_FILE = "PlugIn.properties";
	private static final String PLUGIN_PROPERTY_ROOT_DIRECTORY = "PlugInRootDirectory";
	private static final String PLUGIN_PROPERTY_VERSION = "ListOfDisplayVersion";
	private static final String PLUGIN_PROPERTY_BUILDVERSION = "PlugInVersion";
	private static final String PLUGIN_PROPERTY_ZIP_RESOURCE = "PlugInZipResource";
	private static final String PLUGIN_PROPERTY_BINARYNAME_WINDOWS = "PlugInBinaryName_Windows";
	private static final String PLUGIN_PROPERTY_BINARYNAME_UNIX = "PlugInBinaryName_Unix";
	private static final String PLUGIN_PROPERTY_BINARYNAME_MACOS = "PlugInBinaryName_MacOs";
	private static final String PLUGIN_PROPERTY_BINARYPATH_WINDOWS = "PlugInBinaryPath_Windows";
	private static final String PLUGIN_PROPERTY_BINARYPATH_UNIX = "PlugInBinaryPath_Unix";
	private static final String PLUGIN_PROPERTY_BINARYPATH_MACOS_X86_64 = "PlugInBinaryPath_MacOs_x86_64";
	private static final String PLUGIN_PROPERTY_BINARYPATH_MACOS_AARCH64 = "PlugInBinaryPath_MacOs_aarch64";

	/**
	 * This is null only after a failed load, which the constructor rethrows. The getters guard
	 * against it and return null.
	 */
	private Properties pluginProperties;
	private PlugInRoot pluginRoot;

	/**
	 * Holds the two install directories: <jar directory>/binaries/<root>/<version> and
	 * <home>/.stm32cubeide/binaries/<root>/<version>. For example, root "x" and version "1.0" give
	 * the user root "~/.stm32cubeide/binaries/x/1.0".
	 */
	private class PlugInRoot {
		private String productRoot;
		private String userRoot;

		public PlugInRoot() {
			init(false);
		}
		
		private void init(boolean doPreserveSpecialCharacters) {
			File plugInJarLocation = null;
			try {
				// With true, the raw URL path is used and percent escapes such as %20 stay in it.
				// The constructor passes false, so the URI-decoded path is used instead.
				if (doPreserveSpecialCharacters) {
					plugInJarLocation = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
				} else {
					plugInJarLocation = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath());	
				}
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			
			// getParent gives the directory that holds the jar or class folder, so the product
			// binaries sit next to it.
			productRoot = String.join("/", plugInJarLocation.getParent(), PLUGIN_DESTINATION_BINARIESROOT_DIRECTORY, getRootDirectory(), getVersion());
			userRoot = String.join("/", System.getProperty("user.home"), PLUGIN_DESTINATION_USERSPACEROOT_DIRECTORY, PLUGIN_DESTINATION_BINARIESROOT_DIRECTORY, getRootDirectory(), getVersion());
		}

		public String getProductRoot() {
			return this.productRoot;
		}

		public String getUserRoot() {
			return this.userRoot;
		}
	}
	
	public PlugInInstaller() throws Exception {
		pluginProperties = new Properties();
		try (InputStream fileStream = this.getClass().getClassLoader().getResourceAsStream(PLUGIN_PROPERTIES_FILE)) {
			pluginProperties.load(fileStream);
		} catch (IOException | IllegalArgumentException e) {
			pluginProperties = null;
			throw e;
		}

		// This must come after the properties load, because init reads the root directory and
		// version from them.
		pluginRoot = new PlugInRoot();
	}

	private String getRootDirectory() {
		if (pluginProperties != null) {
			return pluginProperties.getProperty(PLUGIN_PROPERTY_ROOT_DIRECTORY);
		}
		return null;
	}

	private String getVersion() {
		if (pluginProperties != null) {
			return pluginProperties.getProperty(PLUGIN_PROPERTY_VERSION);
		}
		return null;
	}

	private String getBuildVersion() {
		if (pluginProperties != null) {
			return pluginProperties.getProperty(PLUGIN_PROPERTY_BUILDVERSION);
		}
		return null;
	}

	private String getZipResourceFile() {
		if (pluginProperties != null) {
			return pluginProperties.getProperty(PLUGIN_PROPERTY_ZIP_RESOURCE);
		}
		return null;
	}

	/**
	 * Returns the binary path relative to an install root, joined from the per-OS path and name
	 * properties. macOS picks its path by architecture but shares one name. Any other OS or macOS
	 * architecture gives null.
	 */
	public String getBinary() {
		if (pluginProperties != null) {
			if (PlatformCheck.OSType.Windows .equals(PlatformCheck.getOperatingSystemType())) {
				return String.join("/", pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYPATH_WINDOWS), pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYNAME_WINDOWS));
			} else if (PlatformCheck.OSType.Unix .equals(PlatformCheck.getOperatingSystemType())) {
				return String.join("/", pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYPATH_UNIX), pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYNAME_UNIX));
			} else if (PlatformCheck.OSType.MacOS .equals(PlatformCheck.getOperatingSystemType())) {
				if (PlatformCheck.ArchType.x86_64 .equals(PlatformCheck.getOperatingSystemArchitectureType())) {
					return String.join("/", pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYPATH_MACOS_X86_64), pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYNAME_MACOS));
				} else if (PlatformCheck.ArchType.aarch64 .equals(PlatformCheck.getOperatingSystemArchitectureType())) {
					return String.join("/", pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYPATH_MACOS_AARCH64), pluginProperties.getProperty(PLUGIN_PROPERTY_BINARYNAME_MACOS));
				}
			}
		}
		return null;
	}

	/**
	 * The user root is tried only when installing into the product root fails, for example when it
	 * can't be created or written. Each attempt begins by uninstalling both roots.
	 */
	public boolean doInstall() {
		if (pluginRoot.getProductRoot() == null && pluginRoot.getUserRoot() == null) {
			return false;
		}
		
		if (pluginRoot.getProductRoot() != null && doInstall(new File(pluginRoot.getProductRoot()))) {
			return true;
		}

		if (pluginRoot.getUserRoot() != null && doInstall(new File(pluginRoot.getUserRoot()))) {
			return true;
		}
		return false;
	}

	public boolean doInstall(File installRootDirectory) {
		// doUnInstall() with no argument clears both roots, not just this one, so an existing
		// directory is normally gone before the creation step. If that removal fails, the install
		// aborts.
		if (installRootDirectory.exists() && !doUnInstall()) {
			return false;
		}
		if (!installRootDirectory.exists()) {
			try {
				Files.createDirectories(installRootDirectory.toPath());
			} catch (IOException e) {
				return false;
			}
		} else {
			// This is reached only when the directory still exists after uninstall. An existing
			// .writeTest marker is required, and it is recreated to prove write access.
			File writeTestFile = new File(installRootDirectory, ".writeTest");
			if (!writeTestFile.exists()) {
				// remove previous installation or no write rights, abort
				return false;
			}
			try {
				Files.delete(writeTestFile.toPath());
			} catch (IOException e) {
			}
			try {
				Files.createFile(writeTestFile.toPath());
			} catch (IOException e1) {
				return false;
			}
		}

		// Extract the bundled zip resource into directory
		InputStream zipResourceInputStream = this.getClass().getClassLoader().getResourceAsStream(getZipResourceFile());
		try {
			// The worker count is half the processors when there is more than one, for example 8
			// gives 4, 3 gives 1 and 1 gives 1.
			UnZipUtils.extract(new ZipInputStream(zipResourceInputStream), installRootDirectory.toPath(), false, true, Runtime.getRuntime().availableProcessors() > 1 ? Runtime.getRuntime().availableProcessors()/2 : 1);
		} catch (IOException | InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return false;
		}

		// Write buildVersion file
		addBuildVersionStampFile(installRootDirectory);

		// Add executable rights set on binary
		Path execPath = Paths.get(installRootDirectory.getAbsolutePath(), getBinary());
		// Execute bits are added to the binary's own permissions, only when it is not already
		// executable.
		if (!Files.isExecutable(execPath)) {
			// Execute bits for owner, group and others are merged with the current permissions, so
			// the existing read and write bits are kept.
			Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
			//add owners permission
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			//add group permissions
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			//add others permissions
			perms.add(PosixFilePermission.OTHERS_EXECUTE);
			try {
				perms.addAll(Files.getPosixFilePermissions(execPath));
				Files.setPosixFilePermissions(execPath, perms);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * The stamp holds the raw PlugInVersion property. A write failure is only printed, so the
	 * install still reports success, but with no stamp isInstalled later rejects this directory.
	 */
	private void addBuildVersionStampFile(File installRootDirectory) {
		try {
			Files.write(getBuildStampFile(installRootDirectory).toPath(), getBuildVersion().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the stamp is absent or can't be read. The bytes are decoded with the
	 * platform default charset.
	 */
	private String readBuildVersionStampFile(File installRootDirectory) {
		if (getBuildStampFile(installRootDirectory).exists()) {
			try {
				return new String(Files.readAllBytes(getBuildStampFile(installRootDirectory).toPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private File getBuildStampFile(File installRootDirectory) {
		return new File(installRootDirectory, PLUGIN_BUILD_STAMP_FILE);
	}

	/**
	 * Reports true when at least one root was deleted or was already absent, because
	 * doUnInstall(File) returns true for a missing directory.
	 */
	public boolean doUnInstall() {
		if (pluginRoot.getProductRoot() == null && pluginRoot.getUserRoot() == null) {
			return false;
		}

		boolean status = false;

		if (pluginRoot.getProductRoot() != null && doUnInstall(new File(pluginRoot.getProductRoot()))) {
			status = true;
		}

		if (pluginRoot.getUserRoot() != null && doUnInstall(new File(pluginRoot.getUserRoot()))) {
			status = true;
		}

		return status;
	}

	public boolean doUnInstall(File installRootDirectory) {
		if (installRootDirectory.exists()) {
			try {
				FileUtils.delete(installRootDirectory.toPath());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the path of the first root that passes the check, or null. sanityCheckMode only
	 * changes how MISSING_ID stamps are handled.
	 */
	public String isInstalled(boolean sanityCheckMode) {
		if (pluginRoot.getProductRoot() == null && pluginRoot.getUserRoot() == null) {
			return null;
		}

		if (pluginRoot.getProductRoot() != null && isInstalled(new File(pluginRoot.getProductRoot()), sanityCheckMode)) {
			return pluginRoot.getProductRoot();
		}
		
		if (pluginRoot.getUserRoot() != null && isInstalled(new File(pluginRoot.getUserRoot()), sanityCheckMode)) {
			return pluginRoot.getUserRoot();
		}
		return null;
	}
		

	private boolean isInstalled(File installRootDirectory, boolean sanityCheckMode) {
		// The exists, isDirectory and canRead checks come before list(), which returns null for a
		// path that isn't a readable directory.
		boolean isExpansionAvailable = installRootDirectory != null && installRootDirectory.exists() && installRootDirectory.isDirectory() && installRootDirectory.canRead()
				// check installRootDirectory is not empty
				&& installRootDirectory.list().length != 0;

		if (isExpansionAvailable == false) {
			return false;
		}

		// Compare the required build version with the installed one
		return isInstalledPlugInMoreRecentThanRequiredOne(getBuildVersion(), readBuildVersionStampFile(installRootDirectory), sanityCheckMode);

	}

	/**
	 * Trace: required "2.0.0-20220316" and installed "2.1.0-20220401" both reduce to eight digits,
	 * and 20220316 ≤ 20220401 gives true. Digit counts that differ, such as 8 against 7, give
	 * false whatever the values. A null or empty installed stamp also gives false.
	 */
	private boolean isInstalledPlugInMoreRecentThanRequiredOne(String requiredBuildVersion, String installedBuildVersion, boolean sanityCheckMode) {
		if (installedBuildVersion != null && !installedBuildVersion.isEmpty()) {

			// In sanity check mode, accept matching MISSING_ID stamps
			if (sanityCheckMode == true && requiredBuildVersion.equalsIgnoreCase("MISSING_ID") && installedBuildVersion.equals(requiredBuildVersion)) {
				return true;
			}

			// Remove build tag to only contain in version, ex : 2.0.0-20220316 -> 20220316
			requiredBuildVersion = requiredBuildVersion.replaceAll("^[^_\\-]*[_\\-]*", EMPTY_STRING);
			installedBuildVersion = installedBuildVersion.replaceAll("^[^_\\-]*[_\\-]*", EMPTY_STRING);

			// Remove any non-digit characters
			requiredBuildVersion = requiredBuildVersion.replaceAll("[^0-9]*", EMPTY_STRING);
			installedBuildVersion = installedBuildVersion.replaceAll("[^0-9]*", EMPTY_STRING);

			// Ensure string has same characters length
			if (requiredBuildVersion.length() != installedBuildVersion.length()) {
				return false;
			}

			try {
				// Compare installedBuildVersion greater than or equal to the requiredBuildVersion
				if (!(new Double(requiredBuildVersion).doubleValue() <= new Double(installedBuildVersion).doubleValue())) {
					return false;
				}
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

}
