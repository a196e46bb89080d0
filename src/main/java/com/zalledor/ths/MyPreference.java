/*
 * Settings screen that keeps the Facebook, Twitter and Dropbox checkboxes in step with the real
 * login state, and turns each preference change into an action through onSharedPreferenceChanged:
 * updating MainActivity's static folder and Dropbox fields, clamping the search radius, toggling a
 * .nomedia file, and logging in or out of the site, Facebook, Twitter or Dropbox. Site login and
 * logout run on the two AsyncTask inner classes; the login task stores the returned token under
 * "ths-token", which the logout path later sends. The Facebook helper must receive every lifecycle
 * call and activity result. Setting a checkbox from code persists its value, so it re-enters the
 * change listener whenever the listener is registered and the value differs.
 */
package com.zalledor.ths;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.sync.android.DbxAccountManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MyPreference extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	static int REQUEST_PICK_FILE = 777;
	private UiLifecycleHelper uiHelper;

	/**
	 * Holds the login dialog last shown for "use_ths", so the Sign in handler can read the login
	 * and password views from it.
	 */
	private AlertDialog thsLoginDialog = null;
	/**
	 * True when the intent that started this screen is judged a Twitter login result by
	 * checkTwitterAuthResult; Back then also starts MainActivity.
	 */
	private Boolean isBeenTwitterLogin = false;

    final int REQUEST_CODE_SELECT_DIR = 0xA;
    
	 @SuppressWarnings("deprecation")
	@Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 // The theme is applied before super.onCreate so the views built afterwards use it.
		 setTheme(com.zalledor.ths.R.style.MyThemeWithTitle);
		 // отключаю переворачивание экрана
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		

		 super.onCreate(savedInstanceState);

		 addPreferencesFromResource(R.layout.activity_preference);

		// инициализирую фейсбук
		uiHelper = new UiLifecycleHelper(this, callback);
	    // The helper is also given resume, pause, destroy and activity results below, so the
	    // Facebook session follows this screen's lifecycle.
	    uiHelper.onCreate(savedInstanceState);

	    // These checkboxes are set before the change listener is registered below, so bringing
	    // them in line with the login state here starts no login or logout.
	    CheckBoxPreference cb = (CheckBoxPreference)findPreference("use_facebook");
	    
	    if(Session.getActiveSession().isOpened()){
	    	cb.setChecked(true);
	    }
	    else {
	    	cb.setChecked(false);
	    }

	    cb = (CheckBoxPreference)findPreference("use_twitter");
	    Utils ut = new Utils(this);
	    
	    isBeenTwitterLogin = ut.checkTwitterAuthResult(getIntent());
	    cb.setChecked(ut.isTwitterLoggedInAlready());
	    
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);    
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("analize");
        // Returning false leaves the click to the default handling of this entry.
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Home finishes the screen; every item still goes on to the superclass.
		switch(menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onResume() {

		// Runs again after each return from a login flow. The listener is registered by now, so
		// any box whose state changes here re-enters onSharedPreferenceChanged; for example, a
		// checked Facebook box with no open session is cleared and runs the unchecked branch.
		CheckBoxPreference cb = (CheckBoxPreference)findPreference("use_facebook");
	    
	    if(Session.getActiveSession().isOpened()){
	    	cb.setChecked(true);
	    }
	    else {
	    	cb.setChecked(false);
	    }
	    
	    CheckBoxPreference cb1 = (CheckBoxPreference)findPreference("use_twitter");
	    Utils ut = new Utils(this);
	    
	    cb1.setChecked(ut.isTwitterLoggedInAlready());
	    
	    cb = (CheckBoxPreference)findPreference("save_in_dropbox");
	    // Without a Dropbox manager no account can be linked, so the box shows unchecked.
	    if(MainActivity.mDbxAcctMgr == null) {
	    	cb.setChecked(false);
	    }
	    else {
	    	cb.setChecked(MainActivity.mDbxAcctMgr.hasLinkedAccount());
	    }
	    
	    super.onResume();
	    uiHelper.onResume();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	    // Pairs with the registration in onCreate, so no further change reaches this screen once
	    // it is destroyed.
	    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		// When this screen was opened by a returning Twitter login, MainActivity is started as a
		// launcher entry before this screen closes.
		if(isBeenTwitterLogin) {
			Intent intent1  = new Intent(this, MainActivity.class);
			intent1.addCategory(Intent.CATEGORY_LAUNCHER);
			intent1.setAction(Intent.ACTION_MAIN);
			startActivity(intent1);
		}

		super.onBackPressed();
	}
	
	/**
	 * Called once for each changed key; the key tests are separate ifs, and a handler that changes
	 * a preference itself calls this method again with that key.
	 */
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(	final SharedPreferences sharedPreferences, final String key) 
	{
		if (key.equals("home_dir")) { 
			File f;
			// The folder gets a trailing slash and is created with its parents when absent, so
			// "/sdcard/ths" becomes "/sdcard/ths/".
			MainActivity.homeDir = sharedPreferences.getString("home_dir", null);
			if(!MainActivity.homeDir.endsWith("/")) {
				MainActivity.homeDir += "/";
			}
			
			f = new File(MainActivity.homeDir);
			if(!f.exists()) {
				f.mkdirs();
			}
		}
        
        // Empty input becomes "1" and anything above 200 becomes "200" with a notice. Writing the
        // value back through setText persists it and re-enters here: "350" is stored as "200",
        // then the second pass finds 200 not above 200 and sets the same text, so it stops.
        if(key.equals("search_radius")) {
            String n = sharedPreferences.getString("search_radius", "10");
            if(n.equals("")) {
            	n = "1";
            }
            if(Integer.valueOf(n) > 200) {
            	n = "200";
            	Toast.makeText(this, getString(R.string.max_radius), Toast.LENGTH_SHORT).show();
            }
            ((EditTextPreference)findPreference("search_radius")).setText(n);
        }
        
        // Checked creates an empty .nomedia file so the media scanner skips the folder. Unchecked
        // deletes that file. picturePath has no trailing separator, so the name is joined as a child.
        if(key.equals("synch_width_gallery")) {
            Boolean cb = sharedPreferences.getBoolean("synch_width_gallery", true);
            if(cb) {
    			FileWriter writer;
    			try {
    				writer = new FileWriter(new File(MainActivity.picturePath, ".nomedia"));
    				writer.close();
    			} catch (IOException e) {
    				// Unchecking the box persists false, which re-enters this method and runs the
    				// delete branch.
    				e.printStackTrace();
    				((CheckBoxPreference)findPreference("synch_width_gallery")).setChecked(false);
    				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    			}
            }
            else {
            	new File(MainActivity.picturePath, ".nomedia").delete();
            }
        }
        
        // Checking opens a login dialog; the box stays checked only if the login succeeds, because
        // Cancel, an empty field and a failed login all uncheck it.
        if(key.equals("use_ths")) {        
            Boolean cb = sharedPreferences.getBoolean("use_ths", false);
            if(cb) {
            	AlertDialog.Builder adb = new AlertDialog.Builder(this);

            	thsLoginDialog = adb
            					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            						@Override
            						public void onClick(DialogInterface dialog, int which) {
            							((CheckBoxPreference)findPreference("use_ths")).setChecked(false);
            						}
            					})
            					
            					.setIcon(R.drawable.ths_post)
            					.setTitle(getString(R.string.autorization))
            					
            					.setPositiveButton(getString(R.string.signin), new DialogInterface.OnClickListener() {
            						@Override
            						public void onClick(DialogInterface dialog, int which) {
            							String login, password;
            							// The fields are found in the layout passed to setView,
            							// through the dialog kept in thsLoginDialog.
            							login = ((TextView)thsLoginDialog.findViewById(R.id.edLogin)).getText().toString();
            							password = ((TextView)thsLoginDialog.findViewById(R.id.edPassword)).getText().toString();
            							// If either field is empty, no request is sent and the
            							// dialog closes with THS off, as with Cancel.
            							if(!login.equals("") && !password.equals("")) {
            								LoginToThsTask t = new LoginToThsTask();
            								t.execute(login, password);
            							}
            							else {
            								((CheckBoxPreference)findPreference("use_ths")).setChecked(false);
            							}
            						}
            					})
            					
            					.setView(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login_ths_site, null))
            					.show();
            						

            }
            else {
            	// This branch also runs whenever the box is unchecked from code, such as after
            	// Cancel or a failed login, so a logout request goes out with whatever token is
            	// stored, possibly empty. The stored token is cleared at once without waiting for
            	// the server; the task already holds its copy as its parameter.
            	LogoutFromThsTask t = new LogoutFromThsTask();
            	t.execute(sharedPreferences.getString("ths-token", ""));
            	
            	sharedPreferences.edit().putString("ths-token", "").commit();
            }
        }
        
        if(key.equals("use_facebook")) {        
            Boolean cb = sharedPreferences.getBoolean("use_facebook", false);
            if(cb) {
            	// Passing true allows the login screen; the callback field checks the box once the
            	// session reports OPENED.
            	Session.openActiveSession(this, true, callback);
            }
            else {
    			// Only an open session is closed, and its cached token information is cleared with
    			// it.
    			Session fbSession = Session.getActiveSession();
    			if(fbSession != null && fbSession.isOpened()) {
    				fbSession.closeAndClearTokenInformation();
    			}
            }
        }

        // Checking starts a Twitter login after setting Utils.TWITTER_CALLBACK_URL; unchecking
        // logs out. onResume later re-reads the box state from Utils.
        if(key.equals("use_twitter")) {        
        	Utils ut = new Utils(this);

            Boolean cb = sharedPreferences.getBoolean("use_twitter", false);
            if(cb) {
            	Utils.TWITTER_CALLBACK_URL = "oauth://ths_pref";
            	ut.loginToTwitter();
            }
            else {
            	ut.logoutFromTwitter();
            }
        }
        
        if(key.equals("save_in_dropbox")) {        
            // With a manager, checking links only when no account is linked yet, through startLink
            // with request code 100, and unchecking unlinks. Without one, a manager is created and
            // stored in MainActivity.mDbxAcctMgr, where onResume finds it, and the same choice is
            // made.
            if(MainActivity.mDbxAcctMgr != null) {

                Boolean cb = sharedPreferences.getBoolean("save_in_dropbox", false);
                if(cb) {
                	if(!MainActivity.mDbxAcctMgr.hasLinkedAccount()) {
                    	MainActivity.mDbxAcctMgr.startLink(this, 100);
                	}
                }
                else {
                	MainActivity.mDbxAcctMgr.unlink();
                }            	
            }

            else {
            	MainActivity.mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            	MainActivity.mDbxAcctMgr.unlink();

            	Boolean cb = sharedPreferences.getBoolean("save_in_dropbox", false);
                if(cb) {
                	if(!MainActivity.mDbxAcctMgr.hasLinkedAccount()) {
                    	MainActivity.mDbxAcctMgr.startLink(this, 100);
                	}
                }
                else {
                	MainActivity.mDbxAcctMgr.unlink();
                }            	
            }
        }


	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		// Every request code falls to default: the superclass sees the result first, then the
		// Facebook helper, which needs login results to finish opening a session.
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			// фейсбук
	        uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Only the OPENED state is acted on: the box is checked, while a closed or failed session
	 * leaves it as it is.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state,
		        Exception exception) {
		    if (state == SessionState.OPENED) {
		        ((CheckBoxPreference)findPreference("use_facebook")).setChecked(true);
		    }
		}
	};
	
	// авторизация на сайте
	class LoginToThsTask extends AsyncTask<Object, Void, Void>
	{
		ProgressDialog dlg = new ProgressDialog(MyPreference.this);
		JSONObject json;
		/**
		 * An empty err when the task ends means success; each failure path sets it to a message to
		 * show.
		 */
		private String err = "";
		/**
		 * Stays "0" unless the server's reply sets it, so local failures keep it at "0".
		 */
		private String error = "0";
		private String token = "";
		
		
		/**
		 * The spinner is shown on the UI thread before doInBackground starts and is closed in
		 * onPostExecute.
		 */
		protected void onPreExecute() 
		{
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setMessage(getString(R.string.autorization));
			dlg.show();
			
			super.onPreExecute();
		}
		
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Any exception while updating the screen is printed and dropped.
			try {
				dlg.dismiss();
				
				// Success means err stayed empty; the token is then kept for the logout path.
				if(!err.equals("")) {
					((CheckBoxPreference)findPreference("use_ths")).setChecked(false);
					
					// While error is "0" (a local error, or the server's own text) err is shown
					// as it is. Any other value from the server shows the generic bad login or
					// password message.
					err = error.equals("0") ? err : getString(R.string.bad_login_or_password);
					// show the error to the user
					new AlertDialog.Builder(MyPreference.this).setMessage(err)
					.setPositiveButton("OK", null).show();
				}
				else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyPreference.this);
					sp.edit().putString("ths-token", token).commit();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * params[0] is the login and params[1] the password, in the order given to execute. The
		 * connect timeout is 5000 ms and the read timeout 10000 ms. The reply must be a JSON
		 * object with the string keys "err", "error" and "token"; bad JSON or a missing key sets
		 * the parse message.
		 */
		protected Void doInBackground (Object ... params) 
		{
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
					String uri = getString(R.string.server_base_url) + "/android/login.php";

					HttpPost httppost = new HttpPost(uri);
					// The login and password go in the request body, which logs along the way do not keep.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("login", params[0].toString()));
					nameValuePairs.add(new BasicNameValuePair("password", params[1].toString()));
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					try {
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity entity = response.getEntity();
						
						// Any status other than 200 appends its code to the message, so a 500
						// reply shows the HTTP error text followed by "500".
						if(response.getStatusLine().getStatusCode() == 200) {
							// переменная в которую помещается ответ сервера
							InputStream instream = entity.getContent();
							
							// если запрос выполнялся асинхронно, проверяем не отменили ли его в процессе выполнения
							if(!isCancelled()) {
							
								String responseString = Utils.convertStreamToString(instream);
								try {
															
									json = new JSONObject(responseString);
									err = json.getString("err");
									error = json.getString("error");
									token = json.getString("token");
								} catch (Exception ex) {
									err = getString(R.string.error_parse_responce);
									ex.printStackTrace();
								}
							}
						} else {
							err = getString(R.string.error_http_response) +
									String.valueOf(response.getStatusLine().getStatusCode());
						}
					} catch (Exception ex) {
						// Any failure to send or read, including a timeout, sets the request error
						// message.
						err = getString(R.string.error_request);
						ex.printStackTrace();
					}
			} else {
				err = getString(R.string.no_network_connection);
			}
			
			return null;
		}
	}

	// выход с сайта
	class LogoutFromThsTask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Sends the token as a query parameter and ignores the reply apart from closing its
		 * stream; with no network nothing is sent and nothing is reported. The client's connection
		 * manager is shut down after each attempt.
		 */
		protected Void doInBackground (Object ... params) 
		{
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
					String uri = getString(R.string.server_base_url) + "/android/logout.php?token=" +
									params[0].toString();

					HttpPost httppost = new HttpPost(uri);
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					try {
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity entity = response.getEntity();
						
						if(response.getStatusLine().getStatusCode() == 200) {
							// переменная в которую помещается ответ сервера
							InputStream instream = entity.getContent();
							
							// если запрос выполнялся асинхронно, проверяем не отменили ли его в процессе выполнения
							if(!isCancelled()) {
							}
							instream.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					httpclient.getConnectionManager().shutdown();
			}
			
			return null;
		}
	}

}
