/*
 * Checks that deleting a tree removes a symbolic link inside it without deleting the folder the
 * link points to.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.utils.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@Test
	void deleteRemovesATreeButNotWhatItLinksTo(@TempDir final Path dir) throws Exception {
		// createDirectories returns tree/a/b, and two getParent calls give tree itself.
		final Path tree = Files.createDirectories(dir.resolve("tree/a/b")).getParent().getParent();
		Files.write(tree.resolve("a/b/file"), new byte[1]);
		Files.write(tree.resolve("top"), new byte[1]);
		final Path kept = Files.write(Files.createDirectory(dir.resolve("outside")).resolve("kept"), new byte[1]);
		// The link points outside the tree, so following it would delete kept.
		Files.createSymbolicLink(tree.resolve("link"), kept.getParent());

		FileUtils.delete(tree);
		assertFalse(Files.exists(tree));
		assertTrue(Files.exists(kept));
	}
}
