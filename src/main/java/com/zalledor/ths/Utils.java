package com.zalledor.ths;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shared helpers: locations, bitmaps, tiles, the server's message encoding and the Twitter sign-in.
 */
public class Utils {

	public static final String LOG_TAG = "ths";

	// Twitter application keys are settings of the build; the values here are placeholders.
	public static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static String TWITTER_CALLBACK_URL = "oauth://ths_pref";

	static final String PREF_TWITTER_TOKEN = "twitter_oauth_token";
	static final String PREF_TWITTER_SECRET = "twitter_oauth_token_secret";
	static final String PREF_TWITTER_LOGGED_IN = "twitter_logged_in";

	// The request token of a sign-in that waits for the browser to call back.
	static RequestToken requestToken;

	Context context;

	public Utils(Context context) {
		this.context = context;
	}

	public Location getGpsLocation(Context c) {
		return lastKnownLocation(c, LocationManager.GPS_PROVIDER);
	}

	public Location getNetworkLocation(Context c) {
		return lastKnownLocation(c, LocationManager.NETWORK_PROVIDER);
	}

	private Location lastKnownLocation(Context c, String provider) {
		try {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			if (lm.isProviderEnabled(provider))
				return lm.getLastKnownLocation(provider);
		} catch (Exception e) {
			Log.e(LOG_TAG, "location " + provider, e);
		}
		return null;
	}

	/**
	 * SOS can be sent when there are phone numbers, or e-mail recipients with the SMTP settings
	 * that SendSosTask needs.
	 */
	public static boolean canSendSOS(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		if (!sp.getString("sos_phones", "").equals(""))
			return true;
		return !sp.getString("sos_emails", "").equals("") && !sp.getString("user", "").equals("")
				&& !sp.getString("smtpServer", "").equals("") && !sp.getString("smtpPort", "").equals("")
				&& !sp.getString("from", "").equals("");
	}

	public static void DeleteRecursive(Context c, File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null)
			for (File child : children)
				DeleteRecursive(c, child);
		fileOrDirectory.delete();
	}

	/**
	 * Tints the bitmap: each channel is multiplied by the colour's, so a white shape takes the
	 * colour and dark lines stay dark. Returns a new mutable bitmap.
	 */
	public static Bitmap changeColor(Bitmap src, int r, int g, int b, int a) {
		Bitmap bm = src.copy(Bitmap.Config.ARGB_8888, true);
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			px[i] = Color.argb(Color.alpha(p) * a / 255, Color.red(p) * r / 255,
					Color.green(p) * g / 255, Color.blue(p) * b / 255);
		}
		bm.setPixels(px, 0, w, 0, 0, w, h);
		return bm;
	}

	public static Bitmap changeColor2(Bitmap src, int color) {
		return changeColor(src, Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
	}

	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line).append("\n");
			is.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "convertStreamToString", e);
		}
		return sb.toString();
	}

	/** 55.5 with 'N' gives 55°30'0.0"N. */
	public static String doubleToDegree(double value, char letter) {
		value = Math.abs(value);
		int deg = (int) value;
		double min = (value - deg) * 60;
		double sec = (min - (int) min) * 60;
		return String.format(Locale.ENGLISH, "%d°%d'%.1f\"%c", deg, (int) min, sec, letter);
	}

	/** The slippy-map tile holding the point: "zoom/x/y". */
	public static String getTileNumber(double lat, double lon, int zoom) {
		int n = 1 << zoom;
		int x = (int) Math.floor((lon + 180) / 360 * n);
		double latRad = Math.toRadians(lat);
		int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
		x = Math.max(0, Math.min(n - 1, x));
		y = Math.max(0, Math.min(n - 1, y));
		return zoom + "/" + x + "/" + y;
	}

	/** points holds lat, lon pairs; a ray-casting test of the closed polygon. */
	public static boolean isPolygonContainsPoint(LatLng point, double[] points) {
		boolean inside = false;
		int n = points.length / 2;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double yi = points[2 * i], xi = points[2 * i + 1];
			double yj = points[2 * j], xj = points[2 * j + 1];
			if ((yi > point.latitude) != (yj > point.latitude)
					&& point.longitude < (xj - xi) * (point.latitude - yi) / (yj - yi) + xi)
				inside = !inside;
		}
		return inside;
	}

	/**
	 * The form value "data" of the server's feedback and purchase notices: Base64 of the JSON
	 * object's UTF-8, so that the form keeps any text.
	 */
	public static String getEncodedMessage(String type, String email, String text) {
		try {
			String json = new JSONObject().put("type", type).put("email", email).put("text", text).toString();
			return Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/** The key the server checks on a map download: the MD5 of the map's guid, in hex. */
	public static String LocalStr(String guid) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(guid.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// Twitter

	private Twitter newTwitter() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
		return new TwitterFactory(builder.build()).getInstance();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isTwitterLoggedInAlready() {
		return prefs().getBoolean(PREF_TWITTER_LOGGED_IN, false);
	}

	public String getTwitterAccessToken() {
		return prefs().getString(PREF_TWITTER_TOKEN, "");
	}

	public String getTwitterAccessTokenSecret() {
		return prefs().getString(PREF_TWITTER_SECRET, "");
	}

	/** Asks Twitter for a request token and opens its sign-in page; the page calls back TWITTER_CALLBACK_URL. */
	public void loginToTwitter() {
		new Thread(new Runnable() {
			public void run() {
				try {
					requestToken = newTwitter().getOAuthRequestToken(TWITTER_CALLBACK_URL);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
					if (!(context instanceof Activity))
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Twitter login", e);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(context, context.getString(R.string.erron_publish), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	public void logoutFromTwitter() {
		prefs().edit().remove(PREF_TWITTER_TOKEN).remove(PREF_TWITTER_SECRET)
				.putBoolean(PREF_TWITTER_LOGGED_IN, false).commit();
	}

	/**
	 * Takes the callback of the Twitter sign-in page: trades the verifier for an access token and
	 * keeps it. Returns true when the intent was such a callback.
	 */
	public boolean checkTwitterAuthResult(Intent intent) {
		final Uri uri = intent == null ? null : intent.getData();
		if (uri == null || !uri.toString().startsWith(TWITTER_CALLBACK_URL) || requestToken == null)
			return false;
		final String verifier = uri.getQueryParameter("oauth_verifier");
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					AccessToken token = newTwitter().getOAuthAccessToken(requestToken, verifier);
					prefs().edit().putString(PREF_TWITTER_TOKEN, token.getToken())
							.putString(PREF_TWITTER_SECRET, token.getTokenSecret())
							.putBoolean(PREF_TWITTER_LOGGED_IN, true).commit();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Twitter access token", e);
				}
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
		return true;
	}
}
