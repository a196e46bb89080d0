// Stand-in for the Dropbox Sync API path: a path relative to the Dropbox root.
package com.dropbox.sync.android;

public class DbxPath {
	final String path;

	public DbxPath(String path) {
		String p = path;
		while (p.startsWith("/"))
			p = p.substring(1);
		for (String part : p.split("/")) {
			if (part.equals(".."))
				throw new IllegalArgumentException("Invalid path: " + path);
		}
		this.path = p;
	}

	@Override
	public String toString() {
		return "/" + path;
	}
}
