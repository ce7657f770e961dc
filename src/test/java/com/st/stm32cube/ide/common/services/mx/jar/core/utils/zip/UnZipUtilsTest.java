/*
 * Checks that extraction with skipRoot drops the first folder of every entry path. It uses an
 * in-memory zip, the dynamic buffer and a pool of two threads.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.utils.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnZipUtilsTest {

	@Test
	void extractLeavesOutTheRootFolder(@TempDir final Path dir) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The "root/" entry becomes the empty name, which resolves to the destination folder
			// itself, so no root folder is made.
			zip.putNextEntry(new ZipEntry("root/"));
			zip.putNextEntry(new ZipEntry("root/a/b.txt"));
			zip.write("b".getBytes());
			zip.putNextEntry(new ZipEntry("root/c.txt"));
			zip.write("c".getBytes());
		}
		// root/a/b.txt lands at a/b.txt, and its parent folder is created on the way.
		UnZipUtils.extract(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), dir, true, true, 2);
		assertEquals("b", new String(Files.readAllBytes(dir.resolve("a/b.txt"))));
		assertEquals("c", new String(Files.readAllBytes(dir.resolve("c.txt"))));
		assertFalse(Files.exists(dir.resolve("root")));
	}
}
