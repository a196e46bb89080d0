/*
 * MyApplication keeps a static reference to itself and installs a process-wide handler for
 * uncaught exceptions. On a crash it cancels notification 1, stops the GPSTracker service, clears
 * the running flag, opens the SEND_LOG screen, and exits the process.
 */
package com.zalledor.ths;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyApplication extends Application {

	public static MyApplication sharedApplication = null;
	
	String logFileName = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		sharedApplication = this;
		// Every thread without its own handler ends up in handleUncaughtException.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});
	}
	
	@Override
	public void onLowMemory() {

            
		Log.i(Utils.LOG_TAG, "Low memory");
		super.onLowMemory();
	}
	
	public void handleUncaughtException (Thread thread, Throwable e) {
			   
		// Failures during cleanup are ignored so the crash path still reaches the log screen and
		// exit.
		try {
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
	        stopService(new Intent(this, GPSTracker.class));
		} catch (Exception ep) {} 
		MainActivity.setIsProcessRun(false, this);
		e.printStackTrace();

		 Intent intent = new Intent();
		 intent.setAction("com.zalledor.ths.SEND_LOG");

		 // NEW_TASK is required when starting an activity from an Application context.
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 startActivity(intent); 
	
		 // Exits with status 1 so the process does not continue in a broken state after the log
		 // screen is requested.
		 System.exit(1);
	}
	
	
}
