package com.st.stm32cube.ide.common.services.mx.jar.core.utils.zip;

import com.st.stm32cube.ide.common.services.mx.jar.core.utils.zip.internal.UnZipCallable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extraction of a zip stream to a destination folder
 */
public class UnZipUtils {

	/**
	 * Extract every entry of the stream, then close it.
	 *
	 * @param zipInputStream the zip file input stream
	 * @param destinationPath the destination path to unzip
	 * @param skipRoot if true the first directory of each zip entry path is not included in the unzip folder
	 * @param useDynamicBuffer whether to use a dynamic buffer
	 * @param threads the number of threads of the pool running the unzip jobs
	 */
	public static void extract(final ZipInputStream zipInputStream, final Path destinationPath, final boolean skipRoot,
			final boolean useDynamicBuffer, final int threads) throws IOException, InterruptedException, ExecutionException {
		final ExecutorService pool = Executors.newFixedThreadPool(threads);
		try (ZipInputStream stream = zipInputStream) {
			for (ZipEntry zipEntry; (zipEntry = stream.getNextEntry()) != null;) {
				// Every job reads the one shared stream, so its entry is written before the next
				// getNextEntry() moves the stream on.
				pool.submit(new UnZipCallable(stream, zipEntry, destinationPath, skipRoot, useDynamicBuffer)).get();
			}
		} finally {
			pool.shutdown();
		}
	}
}
