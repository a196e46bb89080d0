/*
 * Reacts to connectivity broadcasts: when a Wi-Fi or mobile network is active and the static
 * emails string is not empty, it starts MainActivity with the "sendEmails" extra, provided the
 * SMTP user, server, port and sender settings are all filled in.
 */
package com.zalledor.ths;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	static public String emails = "";
	
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Maps the active network to one of the three constants; no active network, or any type other
     * than Wi-Fi and mobile, gives TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) 
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
 
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        } 
        return TYPE_NOT_CONNECTED;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if(getConnectivityStatus(context) == TYPE_NOT_CONNECTED || emails.equals("")) {
    		return;
    	}
    	
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        String user, smtpHost, smptPort, sender;
        user = sp.getString("user", "");
        smtpHost = sp.getString("smtpServer", "");
        smptPort = sp.getString("smtpPort", "");
        sender = sp.getString("from", "");
        
        if(!emails.equals("") && !user.equals("") && !smtpHost.equals("") && !smptPort.equals("") && !sender.equals("")) {
        	Intent i = new Intent(context, MainActivity.class);
        	i.putExtra("sendEmails", true);
        	// Starting an activity from a receiver's context, which is not an activity, needs
        	// FLAG_ACTIVITY_NEW_TASK.
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }    	
     }
}
