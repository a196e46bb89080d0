package com.zalledor.ths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles com.zalledor.ths.SEND_LOG, which MyApplication.handleUncaughtException starts before the
 * process exits: offers the log, with the crash's stack trace, as an e-mail.
 */
public class SendLogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String log;
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			log = Utils.convertStreamToString(p.getInputStream());
		} catch (Exception e) {
			log = e.toString();
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " log");
		i.putExtra(Intent.EXTRA_TEXT, log);
		startActivity(Intent.createChooser(i, getString(R.string.send_log)));
		finish();
	}
}
