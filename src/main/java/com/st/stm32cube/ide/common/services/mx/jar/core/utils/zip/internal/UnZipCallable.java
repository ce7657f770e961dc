package com.st.stm32cube.ide.common.services.mx.jar.core.utils.zip.internal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Simple Job to unzip a ZipEntry to a destination folder that can be scheduled in a threadpool
 */
public class UnZipCallable implements Callable<Path> {

	private ZipInputStream zipInputStream = null;
	private ZipEntry zipEntry = null;
	private Path destinationPath = null;
	private boolean useDynamicBuffer;
	private boolean skipRoot;
	private long id;
	private static long idCounter = 0;

	/**
	 * Constructor
	 *
	 * @param zipInputStream the zip file input stream
	 * @param zipEntry the entry to unzip
	 * @param destinationPath the destination path to unzip
	 * @param skipRoot if true the first directory of the zip entry path is not included in the unzip folder
	 * @param useDynamicBuffer whether to use a dynamic buffer
	 */
	public UnZipCallable(ZipInputStream zipInputStream, ZipEntry zipEntry, Path destinationPath, boolean skipRoot,
			boolean useDynamicBuffer) {
		this.zipInputStream = zipInputStream;
		this.zipEntry = zipEntry;
		this.destinationPath = destinationPath;
		this.skipRoot = skipRoot;
		this.useDynamicBuffer = useDynamicBuffer;
		// Ids follow construction order, so each task gets its own number for its worker thread
		// name.
		this.id = UnZipCallable.idCounter;
		UnZipCallable.idCounter++;
	}

	@Override
	public Path call() throws FileNotFoundException, IOException {
		// The pool thread keeps this name after the task ends, until another task renames it.
		Thread.currentThread().setName(String.format("UnZip Task - Worker %d", this.id));
		return ZipUtils.unzip(this.zipInputStream, this.zipEntry, this.destinationPath, this.skipRoot, this.useDynamicBuffer);
	}

}
