/*
 * Runs the plug-in through its public calls and PlugInInstaller: install, uninstall and
 * build-stamp checks, the target, language, compiler, JVM and output-directory rules, and generate
 * and update runs with their messages read back. The install tests share one folder beside the
 * code under test, while the scratch-file tests write into a per-test temporary folder.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlugInTest {

	private static final String SEP = File.separator;

	private static Path write(final Path file, final String content) throws Exception {
		return Files.write(file, content.getBytes());
	}

	/**
	 * Takes the folder that holds PlugIn's jar or classes directory, then binaries/ide/1.0.0 under
	 * it.
	 */
	private static Path installRoot() throws Exception {
		return Paths.get(PlugIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent()
				.resolve("binaries/ide/1.0.0");
	}

	@Test
	void installThenUnInstall() throws Exception {
		final PlugIn plugIn = new PlugIn();
		final PlugInInstaller installer = new PlugInInstaller();
		assertEquals(0, plugIn.doInstall());
		final Path launcher = installRoot().resolve(installer.getBinary());
		assertTrue(Files.isExecutable(launcher));
		assertTrue(Files.getPosixFilePermissions(launcher).contains(PosixFilePermission.OWNER_READ));
		// The stamp must match exactly, and isInstalled then returns the install folder as a
		// string.
		assertEquals("1.0.0-20261217", new String(Files.readAllBytes(installRoot().resolve(".buildstamp"))));
		assertEquals(installRoot().toString(), installer.isInstalled(false));

		assertEquals(0, plugIn.doUnInstall());
		assertFalse(Files.exists(installRoot()));
		assertNull(installer.isInstalled(false));
	}

	@Test
	void installedBuildStampMustNotBeOlder() throws Exception {
		final PlugInInstaller installer = new PlugInInstaller();
		assertTrue(installer.doInstall());
		final Path buildStamp = installRoot().resolve(".buildstamp");
		// A lower trailing number makes isInstalled return null. A lower version with an
		// underscore and a higher trailing number is accepted, and a bare number is rejected.
		write(buildStamp, "1.0.0-20261216");
		assertNull(installer.isInstalled(false));
		write(buildStamp, "0.9.0_20261218");
		assertEquals(installRoot().toString(), installer.isInstalled(false));
		write(buildStamp, "20261218");
		assertNull(installer.isInstalled(false));
	}

	@Test
	void everyListedTargetIsSupported() throws Exception {
		final PlugIn plugIn = new PlugIn();
		// The ids differ only in case, so matching is expected to ignore case.
		for (String targetId : new String[] { "series_a", "Series_B", "SERIES_C" }) {
			assertTrue(plugIn.isTargetSupported(targetId), targetId);
		}
		assertFalse(plugIn.isTargetSupported("series_d"));
		assertFalse(plugIn.isTargetSupported(""));
	}

	@Test
	void languageAndCompilerRules() throws Exception {
		final PlugIn plugIn = new PlugIn();
		// Both "cpp" and "C++" name C++. A C++ standard under C, c++17 and an unlisted language
		// are all rejected.
		assertTrue(plugIn.isLanguageSupported(null, "C", "GNU11"));
		assertTrue(plugIn.isLanguageSupported(null, "cpp", "c++14"));
		assertTrue(plugIn.isLanguageSupported(null, "C++", "gnu++98"));
		assertFalse(plugIn.isLanguageSupported(null, "c", "c++11"));
		assertFalse(plugIn.isLanguageSupported(null, "c++", "c++17"));
		assertFalse(plugIn.isLanguageSupported(null, "asm", "c99"));
		assertTrue(plugIn.isCompilerSupported(null, "GCC", null));
		assertFalse(plugIn.isCompilerSupported(null, "clang", null));
		assertTrue(plugIn.isJvmSupported());
	}

	@Test
	void outputDirectoryFollowsRootAndSourceRepository() throws Exception {
		final PlugIn plugIn = new PlugIn();
		// With the output under the root, the result is relative, and a source folder adds one
		// segment before Debug.
		assertEquals("Debug" + SEP, plugIn.getOutputDirectory(null, true, null));
		assertEquals("Core" + SEP + "Debug" + SEP, plugIn.getOutputDirectory(null, true, "Core"));
		final String notUnderRoot = plugIn.getOutputDirectory(null, false, "Core");
		assertTrue(notUnderRoot.endsWith(SEP + "Core" + SEP + "Debug" + SEP), notUnderRoot);
		// split takes a regex, so a backslash separator must be escaped. Trailing empty pieces are
		// dropped, so three pieces means one segment before Core: base/Core/Debug/ gives base,
		// Core and Debug.
		assertEquals(3, notUnderRoot.split(SEP.replace("\\", "\\\\")).length, notUnderRoot);
	}

	@Test
	void generateReportsTheIdeMessage(@TempDir final Path dir) throws Exception {
		final Path scratchFile = write(dir.resolve("v3.xml"), "<ScratchFile version=\"3\"><Workspace><WorkspacePath>"
				+ dir.resolve("ws") + "</WorkspacePath><IocFile>Board.ioc</IocFile></Workspace></ScratchFile>");
		final PlugIn plugIn = new PlugIn();
		// With sanity mode on, the returned code and its message must match. The ioc file named in
		// the scratch file must also exist under the workspace path.
		final int returnCode = plugIn.doGenerate(scratchFile.toString(), true);
		assertEquals(100000, returnCode);
		assertEquals("Project generated from " + scratchFile, plugIn.getMessage(returnCode));
		assertTrue(Files.exists(dir.resolve("ws/Board.ioc")));
		// File.list returns null when the folder is absent, so the assertion holds only when no
		// .workspace_ entry is left there.
		final String[] workspaces = new File(PlugIn.getEndUserSpaceRepository()).list((d, name) -> name.startsWith(".workspace_"));
		assertTrue(workspaces == null || workspaces.length == 0);
	}

	@Test
	void updateReportsTheIdeMessage(@TempDir final Path dir) throws Exception {
		final Path scratchFile = write(dir.resolve("v2.xml"), "<ScratchFile version=\"2\"><WorkspacePath>" + dir.resolve("ws")
				+ "</WorkspacePath><Project><ProjectName>Blinky</ProjectName></Project></ScratchFile>");
		final PlugIn plugIn = new PlugIn();
		final int returnCode = plugIn.doUpdate(scratchFile.toString(), true);
		assertEquals(100000, returnCode);
		assertEquals("Project updated from " + scratchFile, plugIn.getMessage(returnCode));
		assertTrue(Files.exists(dir.resolve("ws/Blinky.ioc")));
	}

	@Test
	void messageWhenNothingWasPosted() throws Exception {
		final PlugIn plugIn = new PlugIn();
		// With no run done, the two codes still give fixed fallback messages.
		assertEquals("IDE dedicated project generation is failing", plugIn.getMessage(100000));
		assertEquals("IDE dedicated project generation is successful", plugIn.getMessage(0));
	}

	@Test
	void unusableScratchFilesAreRejected(@TempDir final Path dir) throws Exception {
		final PlugIn plugIn = new PlugIn();
		// Each unusable scratch file has its own code: 21 for a missing file, 22 for content that
		// is not XML and 23 for an unsupported version.
		assertEquals(21, plugIn.doGenerate(dir.resolve("missing.xml").toString(), false));
		assertEquals(22, plugIn.doUpdate(write(dir.resolve("bad.xml"), "not xml").toString(), false));
		assertEquals(23, plugIn.doGenerate(write(dir.resolve("v1.xml"), "<ScratchFile version=\"1\"/>").toString(), false));
	}
}
