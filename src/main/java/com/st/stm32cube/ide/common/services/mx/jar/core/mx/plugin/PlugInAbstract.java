package com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.PatternSyntaxException;

public abstract class PlugInAbstract implements PlugInInterface{

	/**
	 * Shared by all instances and filled on first use. Later calls only look up.
	 */
	private static Collection<String> supportedTargets = new ArrayList<>();

	private static final String PLUGIN_SUPPORTEDTARGETS_RESSOURCE = "SupportedTargets.list";

	/**
	 * Ly-service to generate a project
	 */
	public abstract int doGenerate(String cubeScratchInput, boolean sanityCheckMode);

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#generate(java.lang.String)
	 */
	@Override
	public void generate(final String cubeScratchFile) {
		generate(cubeScratchFile, false);
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#generate(java.lang.String, boolean)
	 */
	public void generate(final String cubeScratchFile, boolean sanityCheckMode) {
		// The service return code is dropped here.
		doGenerate(cubeScratchFile, sanityCheckMode);
	}

	/**
	 * Ly-service to update a project
	 */
	public abstract int doUpdate(String cubeScratchInput, boolean sanityCheckMode);

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#update(java.lang.String)
	 */
	@Override
	public void update(final String cubeScratchFile) {
		update(cubeScratchFile, false);
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#update(java.lang.String, boolean)
	 */
	public void update(final String cubeScratchFile, boolean sanityCheckMode) {
		// The service return code is dropped here.
		doUpdate(cubeScratchFile, sanityCheckMode);
	}

	/**
	 * Ly-service to install the IDE and plugin dedicated to the ly-service  
	 */
	public abstract int doInstall();

	/**
	 * Ly-service to uninstall the IDE and plugin dedicated to the ly-service  
	 */
	public abstract int doUnInstall();

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#getOutputDirectory(java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public String getOutputDirectory(String cubeScratchFile, boolean isUnderRoot, String mainSourceRepo){

		// For example, with isUnderRoot false and mainSourceRepo "Core" on '/' separators, the
		// result is "STM32CubeIDE/Core/Debug/". With isUnderRoot true and no repo, it is "Debug/".
		StringBuilder outputDirectoryBuilder = new StringBuilder();

		// adjust project root relatively to target sub-project
		if( !isUnderRoot ) {
			outputDirectoryBuilder.append("STM32CubeIDE" + File.separator);
		}

		// add mainCSrcRepo for project with main source repository
		if(null != mainSourceRepo) {
			outputDirectoryBuilder.append(mainSourceRepo + File.separator);
		}

		// add Debug folder as default build configuration is Debug
		outputDirectoryBuilder.append("Debug" + File.separator);

		return outputDirectoryBuilder.toString();
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#isTargetSupported(java.lang.String)
	 */
	@Override
	public boolean isTargetSupported(final String targetName) {
		if ((targetName == null) || targetName.isEmpty()) {
			return false;
		}
		if (supportedTargets.isEmpty()) {

			// The supported targets file
			final InputStream fileStream = this.getClass().getClassLoader().getResourceAsStream(PLUGIN_SUPPORTEDTARGETS_RESSOURCE);

			// Not found, return NOT_SUPPORTED
			if (fileStream == null) {
				// The list stays empty here, so the resource is looked up again on the next call.
				return false;
			}

			try {

				final String _supportedTargets = getFileContent(fileStream, StandardCharsets.UTF_8); // split with ','
				// Whitespace around the entries, such as the '\n' that getFileContent adds, is dropped.
				supportedTargets.addAll( Arrays.asList(_supportedTargets.trim().split("\\s*,\\s*")) );

				// a list with at most one entry is treated as unusable
				if ( supportedTargets.size() <= 1 ) {
					return false;
				}

			} 
			catch (PatternSyntaxException
					| IOException e) {
				return false;
			}
		}

		// The name is lowercased, so only lowercase entries can match.
		return supportedTargets.contains(targetName.toLowerCase());
	}

	@SuppressWarnings("boxing")
	private static String getFileContent(final InputStream fis, final Charset encoding) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding))) {
			final StringBuilder  sb = new StringBuilder();
			for (String line; (line = br.readLine()) != null; ) {
				sb.append(line);
				sb.append('\n');
			}

			return sb.toString();
		}
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#isRootSelectionSupported()
	 */
	@Override
	public boolean isRootSelectionSupported() {
		return true;
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#isUnderRootDefaultMode()
	 */
	@Override
	public boolean isUnderRootDefaultMode() {
		return true;
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#isLanguageSupported(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isLanguageSupported(final String toolchain, final String language, final String version) { //NOSONAR

		// language and version must be non-null. Matching ignores case, and toolchain is not
		// consulted.
		switch (language.toLowerCase())
		{
		case "c": //NOSONAR
			switch (version.toLowerCase())
			{
			case "c90": //NOSONAR
			case "iso9899:199409": //NOSONAR
			case "c99": //NOSONAR
			case "c11": //NOSONAR
			case "gnu90": //NOSONAR
			case "gnu99": //NOSONAR
			case "gnu11": //NOSONAR
				return true;
			default:
				break;
			}
			break;
		case "c++": //NOSONAR
		case "cpp": //NOSONAR
			switch (version.toLowerCase())
			{
			case "c++98": //NOSONAR
			case "c++11": //NOSONAR
			case "c++14": //NOSONAR
			case "gnu++98": //NOSONAR
			case "gnu++11": //NOSONAR
			case "gnu++14": //NOSONAR
				return true;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugInInterface#isCompilerSupported(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isCompilerSupported(final String toolchain, final String compiler, final String version) {
		// Only gcc is accepted; toolchain and version are not consulted.
		switch (compiler.toLowerCase())
		{
		case "gcc": //NOSONAR
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Ly-services message by return code to be shown by rcp application
	 * 
	 * @param returnCode
	 *            The related ly-service return code
	 * 
	 * @return The message of the return code
	 */
	public abstract String getMessage(final int returnCode);

	/**
	 * Assert if the Jvm running the installation is supported by
	 * Cube IDE. Predicate:
	 * <ul>
	 * <li>Java 1.8.+</li>
	 * <li>x.bits = 64</li>
	 * </ul>   
	 * 
	 * @return True when supported otherwise False
	 */
	public abstract boolean isJvmSupported();

}
