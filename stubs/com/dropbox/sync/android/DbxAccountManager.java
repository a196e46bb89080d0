// Stand-in for the Dropbox Sync API account manager. Linking happens at once, without any Dropbox
// login; the linked state is kept in the app's SharedPreferences.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {
	static final String PREFS = "dropbox_stub";
	static final String KEY_LINKED = "linked";

	final Context context;
	final String appKey;
	final String appSecret;

	DbxAccountManager(Context context, String appKey, String appSecret) {
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return new DbxAccountManager(app, appKey, appSecret);
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean hasLinkedAccount() {
		return prefs().getBoolean(KEY_LINKED, false);
	}

	public DbxAccount getLinkedAccount() {
		if (!hasLinkedAccount())
			return null;
		return new DbxAccount(new File(context.getFilesDir(), "dropbox"));
	}

	/**
	 * Ignores both arguments; the real manager opens Dropbox's login, whose result comes back
	 * through onActivityResult with this request code.
	 */
	public void startLink(Activity activity, int callbackRequestCode) {
		prefs().edit().putBoolean(KEY_LINKED, true).commit();
	}

	public void unlink() {
		prefs().edit().putBoolean(KEY_LINKED, false).commit();
	}
}
