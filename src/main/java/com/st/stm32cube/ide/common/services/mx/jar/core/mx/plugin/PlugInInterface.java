/*
 * Defines the contract for a plug-in service: generating or updating output from a scratch file
 * path, giving an output directory, and reporting which targets, toolchains, languages, compilers
 * and root-selection modes it supports.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin;

public interface PlugInInterface {

	// Service Interface function
	public abstract void generate(String cubeScratchFile);

	public abstract void update(String cubeScratchFile);

	public abstract String getOutputDirectory(String projectName, boolean isUnderRoot, String mainSourceRepo);

	// Service Interface function
	public abstract boolean isTargetSupported(String targetId);

	public abstract boolean isRootSelectionSupported();

	public abstract boolean isUnderRootDefaultMode();

	public abstract boolean isLanguageSupported(String toolchain, String language, String version);

	public abstract boolean isCompilerSupported(String toolchain, String compiler, String version);

}
