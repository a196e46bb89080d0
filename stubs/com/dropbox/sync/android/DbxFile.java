// Stand-in for the Dropbox Sync API open file; writes go to the local file behind the Dropbox path.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {
	final File file;
	boolean closed;

	DbxFile(File file) {
		this.file = file;
	}

	public void writeFromExistingFile(File source, boolean shouldSteal) throws IOException {
		if (closed)
			throw new IllegalStateException("File is closed");
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		}
		if (shouldSteal)
			source.delete();
	}

	public void close() {
		closed = true;
	}
}
