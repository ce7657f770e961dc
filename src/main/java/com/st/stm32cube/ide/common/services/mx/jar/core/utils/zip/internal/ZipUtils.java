package com.st.stm32cube.ide.common.services.mx.jar.core.utils.zip.internal;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Writing of one zip entry
 */
public class ZipUtils {

	private static final int BUFFER_SIZE = 8192;

	private static final int MAX_DYNAMIC_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Write the entry that the stream stands on under the destination folder.
	 *
	 * @param zipInputStream the zip file input stream, positioned on the entry
	 * @param zipEntry the entry to unzip
	 * @param destinationPath the destination path to unzip
	 * @param skipRoot if true the first directory of the zip entry path is not included in the unzip folder
	 * @param useDynamicBuffer whether to size the buffer from the entry size when it is known
	 * @return the path written
	 */
	public static Path unzip(final ZipInputStream zipInputStream, final ZipEntry zipEntry, final Path destinationPath,
			final boolean skipRoot, final boolean useDynamicBuffer) throws FileNotFoundException, IOException {
		String entryName = zipEntry.getName();
		if (skipRoot) {
			// "root/dir/file" gives "dir/file"
			entryName = entryName.substring(entryName.indexOf('/') + 1);
		}
		final Path entryPath = destinationPath.resolve(entryName);
		if (zipEntry.isDirectory()) {
			Files.createDirectories(entryPath);
			return entryPath;
		}
		Files.createDirectories(entryPath.getParent());

		final long size = zipEntry.getSize();
		final byte[] buffer = new byte[(useDynamicBuffer && size > 0) ? (int) Math.min(size, MAX_DYNAMIC_BUFFER_SIZE) : BUFFER_SIZE];
		try (OutputStream outputStream = new FileOutputStream(entryPath.toFile())) {
			for (int read; (read = zipInputStream.read(buffer)) != -1;) {
				outputStream.write(buffer, 0, read);
			}
		}
		return entryPath;
	}
}
