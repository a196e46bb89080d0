// Stand-in for the Dropbox Sync API file system. The account's files live in a local folder
// (<filesDir>/dropbox), not on Dropbox.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;

public class DbxFileSystem {
	final File root;

	DbxFileSystem(File root) {
		this.root = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws IOException {
		if (account == null)
			throw new IOException("No linked Dropbox account");
		return new DbxFileSystem(account.root);
	}

	File fileFor(DbxPath path) {
		return new File(root, path.path);
	}

	public boolean exists(DbxPath path) {
		return fileFor(path).exists();
	}

	public void delete(DbxPath path) throws IOException {
		File f = fileFor(path);
		if (!f.exists())
			throw new IOException("Not found: " + path);
		// A folder that still holds files fails here, since File.delete refuses it, whereas the
		// Dropbox Sync API deletes a folder together with its contents.
		if (!f.delete())
			throw new IOException("Could not delete: " + path);
	}

	public DbxFile create(DbxPath path) throws IOException {
		File f = fileFor(path);
		File parent = f.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Could not create folder for: " + path);
		if (!f.createNewFile())
			throw new IOException("File already exists: " + path);
		return new DbxFile(f);
	}
}
