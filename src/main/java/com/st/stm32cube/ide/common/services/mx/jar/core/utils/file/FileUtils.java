package com.st.stm32cube.ide.common.services.mx.jar.core.utils.file;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * File system helpers
 */
public class FileUtils {

	/**
	 * Delete a file, or a folder with everything under it. A link is deleted, not followed.
	 *
	 * @param path the file or folder to delete
	 * @throws IOException when something cannot be deleted
	 */
	public static void delete(final Path path) throws IOException {
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
				for (Path child : children) {
					delete(child);
				}
			}
		}
		Files.delete(path);
	}
}
