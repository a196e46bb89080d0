// Stand-in for the Dropbox Sync API linked account; here it only names the local folder that plays
// the part of the account's Dropbox.
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
	final File root;

	DbxAccount(File root) {
		this.root = root;
	}
}
