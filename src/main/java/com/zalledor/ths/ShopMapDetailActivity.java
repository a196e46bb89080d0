/*
 * Shows one shop map, passed in the launching intent as a parcelable, and lets the user buy it
 * through in-app billing, download and unpack it, or send a question about it. The mapIsBuyed
 * flag, taken from the map, the inventory query or a finished purchase, decides whether the buy
 * button starts a purchase or a download. A download goes through AQuery into a fixed zip under
 * the home directory, and its callback posts UnzipMapTask to extract that zip into custom_maps.
 * The download, unzip and feedback steps share one waitDialog field, and onDestroy cancels
 * whatever is still pending.
 */
package com.zalledor.ths;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalledor.ths.billing.util.IabHelper;
import com.zalledor.ths.billing.util.IabResult;
import com.zalledor.ths.billing.util.Inventory;
import com.zalledor.ths.billing.util.Purchase;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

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

public class ShopMapDetailActivity extends AbstractActivity {
	/**
	 * Request code handed to launchPurchaseFlow; onActivityResult passes every result to mHelper,
	 * which matches it against this code.
	 */
	static final int RC_REQUEST = 10001; // some arbitrary number for
											// onActivityResult
	IabHelper mHelper;
	/**
	 * Map shown on this screen, read from the "map" intent extra in onCreate; every later step
	 * reads its names, SKUs and download URL.
	 */
	private MapInShop m = null;
	/**
	 * When true, btBuyClick downloads the map; when false, it starts a purchase.
	 */
	Boolean mapIsBuyed = false;
	/**
	 * Set only when the user cancels the download dialog, so the download callback can tell a
	 * cancel from a failure.
	 */
	Boolean abort = false;
	/**
	 * Stays null until a download starts, because onCreate uses its own local AQuery for the
	 * thumbnail; onDestroy and the cancel listener test this field before touching ajaxCallback.
	 */
	AQuery aq = null;
	AjaxCallback<File> ajaxCallback = null;
	/**
	 * Reused by the download, unzip and feedback steps; each step replaces it with a new dialog,
	 * so it always holds the most recent one.
	 */
	ProgressDialog waitDialog = null;
	UnzipMapTask unzipMapTask = null;
	SendFeedbackTask sendFeedbackTask = null;
	/**
	 * Runs the delayed unzip start on the main thread; onDestroy clears its queue so no unzip
	 * begins after the screen is gone.
	 */
	Handler handler = new Handler();

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// On a failed query nothing changes and the button keeps its purchase role.
			if (!result.isFailure()) {
				// has the user already bought this map?
				Purchase mapPurchase;
				// The SKU depends on the app edition: with appIsByed true the lookup uses
				// google_id_version_not_free, otherwise google_id_version_free, matching the price
				// shown in onCreate.
				if (MainActivity.appIsByed)
					mapPurchase = inventory.getPurchase(m.google_id_version_not_free);
				else
					mapPurchase = inventory.getPurchase(m.google_id_version_free);					
				if (mapPurchase != null) {
					((Button) findViewById(R.id.btBuy)).setText(getString(R.string.download));
					mapIsBuyed = true;
					// Also marks the map object itself as bought, in addition to the activity
					// flag.
					m.isBuyed = true;
				}
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed or cancelled purchase shows the billing message and leaves the button
			// unchanged.
			if (result.isFailure()) {
				new AlertDialog.Builder(ShopMapDetailActivity.this)
						.setMessage(result.getMessage())
						.setPositiveButton("OK", null).show();
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				return;
			}
			String mapGoogleID;
			if (MainActivity.appIsByed)
				mapGoogleID =m.google_id_version_not_free;				
			else
				mapGoogleID =m.google_id_version_free;								
			// Only a purchase whose SKU is the one chosen for the current edition flips the button
			// to download; any other SKU is ignored silently.
			if (purchase.getSku().equals(mapGoogleID)) {
				((Button) findViewById(R.id.btBuy)).setText(getString(R.string.download));
				mapIsBuyed = true;
				new AlertDialog.Builder(ShopMapDetailActivity.this)
					.setPositiveButton(
						"OK", null)
						.setMessage(
								String.format(
										getString(R.string.map_is_buyed_success),
										Locale.getDefault().getLanguage()
												.equals("ru") ? m.name_ru
												: m.name_en)).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_map_detail);
		getSupportActionBar().setIcon(R.drawable.home_list);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Every field read below comes from this extra, so the activity needs it present.
		m = getIntent().getParcelableExtra("map");
		ImageView img = (ImageView) findViewById(R.id.map_tumb);
		AQuery aq = new AQuery(this);
		aq.id(img).image(m.example_image_url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1.0f);
		((TextView) findViewById(R.id.lbMapShopName))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_shop_name) + "</b>" + " "
						+ (Locale.getDefault().getLanguage().equals("ru") ? m.name_ru : m.name_en)));
		((TextView) findViewById(R.id.lbMapShopQuality))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_shop_quality_map_image)
						+ "</b>" + " "
						+ (Locale.getDefault().getLanguage().equals("ru") ? m.quality_ru : m.quality_en)));
		((TextView) findViewById(R.id.lbMapShopYear))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_shop_year) + "</b> " + m.year));
		((TextView) findViewById(R.id.lbMapShopPrice))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_shop_price) + "</b>"
						+ " "
						+ (MainActivity.appIsByed ? m.price_version_not_free : m.price_version_free) + " "
						+ getString(R.string.map_shop_currency)));
		((TextView) findViewById(R.id.lbDescription))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_shop_description) + "</b> "
						+ (Locale.getDefault().getLanguage().equals("ru") ? m.annotation_ru : m.annotation_en)));
		((TextView) findViewById(R.id.lbSizeInMegabyte))
				.setText(Html.fromHtml("<b>" + getString(R.string.map_size_mb)
						+ "</b> " + m.size_in_megabyte));
		((TextView) findViewById(R.id.lbOwner))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_shop_owner) + "</b>" + " "
						+ (Locale.getDefault().getLanguage().equals("ru") ? m.creator_ru : m.creator_en)));
		((TextView) findViewById(R.id.lbQualityPosition))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_quality_position) + "</b>"
						+ " "
						+ (Locale.getDefault().getLanguage().equals("ru") ? m.quality_position_ru : m.quality_position_en)));
		((TextView) findViewById(R.id.lbZoomLevel))
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.map_zoom_level) + "</b> " + m.zoom_level));
		((TextView) findViewById(R.id.lbScale))
				.setText(Html.fromHtml("<b>" + getString(R.string.map_shop_scale)
						+ "</b> " + m.scale));
		((TextView) findViewById(R.id.lbDir))
				.setText(Html.fromHtml("<b>" + getString(R.string.map_shop_dir)
						+ "</b> " + m.dir));
		// Setup runs asynchronously, so the inventory answer may arrive after the line below and
		// turn mapIsBuyed to true later.
		billingInit();
		// Starts from the bought state stored on the map, so a map already known to be bought
		// shows download at once.
		mapIsBuyed = m.isBuyed;
		if (mapIsBuyed)
			((Button) findViewById(R.id.btBuy))
					.setText(getString(R.string.download));
	}
	
	@Override
	protected void onResume() {		
		super.onResume();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// aq is set only by btBuyClick and cleared by the download cancel listener, so this branch
		// runs only while a download may still be active.
		if (aq!= null) {
			aq.ajaxCancel();
			aq.dismiss();
			ajaxCallback.abort();
		}
		// Only a running unzip is cancelled; a finished or pending task is left as is.
		if (unzipMapTask != null)			
			if (unzipMapTask.getStatus() == AsyncTask.Status.RUNNING) {
				unzipMapTask.cancel(true);
				unzipMapTask = null;
			}
		// Passing null drops every pending message, including the delayed unzip start posted by
		// the download callback.
		handler.removeCallbacksAndMessages(null);
		// The message still goes out; only its answer, for a closed screen, is dropped.
		if (sendFeedbackTask != null)
			sendFeedbackTask.cancel(false);
		// Dismisses whichever dialog the last step left open.
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Feedback dialog: both the email and the message must be non-empty, otherwise the send button
	 * just closes the dialog without sending.
	 */
	public void btTakeQuestionClick(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.feedback_dialog, null);
		final TextView edEmail = (TextView) v.findViewById(R.id.edEmail);
		final TextView edEmailMessage = (TextView) v
				.findViewById(R.id.edEmailMessage);
		AlertDialog.Builder adb = new AlertDialog.Builder(
				ShopMapDetailActivity.this);
		AlertDialog dialog = adb
				.setMessage(getString(R.string.send_email_question_map))
				.setView(v)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.send),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (edEmail.getText().toString().equals("")
										|| edEmailMessage.getText().toString()
												.equals(""))
									return;
								sendFeedbackTask = new SendFeedbackTask();
								// Parameter order is type, email, message text, map name;
								// doInBackground reads them by these indexes, with index 3 always
								// the Russian map name.
								sendFeedbackTask.execute("2", edEmail.getText().toString(),
										edEmailMessage.getText().toString(),
										m.name_ru);
							}
						}).show();
		((TextView) dialog.findViewById(android.R.id.message)).setTextSize(12);
		((TextView) dialog.findViewById(android.R.id.message))
				.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void btBuyClick(View v) {
		if (mapIsBuyed) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Touching outside cancels the download through waitDialogCancel.
			waitDialog.setCanceledOnTouchOutside(true);
			waitDialog.setOnCancelListener(waitDialogCancel);
			waitDialog.setMessage(getString(R.string.geting_data));
			waitDialog.setProgress(0);
			// Download URL is the map's own URL plus a zero start offset and the converted map
			// guid.
			String url = m.url_for_download + "&from=0&keep_file="
					+ Utils.LocalStr(m.guid);
			// Fixed path shared with UnzipMapTask, which reads the same file.
			File target = new File(MainActivity.homeDir + "tmp/external_map.zip");
			// Removing an old zip stops a later unzip from picking up the previous download.
			if (target.exists()) target.delete();
			aq = new AQuery(this);
			ajaxCallback = new AjaxCallback<File>() {    
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					if (file == null) {  
						// A null file means either a user cancel or a failed download; abort picks
						// which message is shown.
						String s = abort ? getString(R.string.download_map_abarted) : getString(R.string.error_download_map);
						new AlertDialog.Builder(ShopMapDetailActivity.this)
						.setPositiveButton("OK", null)
						.setMessage(s).show();
					} else {
						// The unzip starts 700 ms after a successful download, through handler so
						// onDestroy can drop it.
						handler.postDelayed(new Runnable(){
					        public void run() {
								unzipMapTask = new UnzipMapTask();
								unzipMapTask.execute();		
					       }
					  }, 700L);    
					}
					// Reset after every callback, so the next download failure is not reported as
					// a cancel.
					abort = false;
				}	
			};
			// AQuery drives waitDialog as the progress display while saving the response into
			// target.
			aq.progress(waitDialog).download(url, target, ajaxCallback);	
		}
		else {
			// mHelper is null when billing setup failed, so the user only gets the cannot-buy
			// message.
			if (mHelper == null) {
				new AlertDialog.Builder(this)
						.setPositiveButton("OK", null)
						.setMessage(getString(R.string.can_not_buy))
						.show();
			}
			else {
				// the developer payload is left empty
				String payload = "";
				mHelper.flagEndAsync();
				// Same SKU choice as the inventory query: the non-free SKU when appIsByed is true,
				// the free one otherwise.
				if (MainActivity.appIsByed)
					mHelper.launchPurchaseFlow(this, m.google_id_version_not_free, RC_REQUEST,mPurchaseFinishedListener, payload);				
				else
					mHelper.launchPurchaseFlow(this, m.google_id_version_free, RC_REQUEST,mPurchaseFinishedListener, payload);				
			}
		}
	}

	private void billingInit() {
		mHelper = new IabHelper(
				this,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// billing is unavailable
					mHelper = null;
				} else {
					
				// The inventory query runs only after a successful setup, since it needs a working
				// helper.
				mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	boolean verifyDeveloperPayload(Purchase p) {
		// the developer payload is not checked; every purchase is accepted
		p.getDeveloperPayload();

		return true;
	}

	private DialogInterface.OnCancelListener waitDialogCancel = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Sets abort before aborting so the download callback reports a cancel, then clears aq
			// so onDestroy skips this work again.
			if (aq != null) {
				abort = true;
				ajaxCallback.abort();
				aq.ajaxCancel();
				aq.dismiss();
				aq = null;
			}			
		}
	};
	
	private DialogInterface.OnCancelListener waitDialogUnzipCancel = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancels the extraction with interruption and drops the reference so onDestroy does
			// not cancel it twice.
			if (unzipMapTask != null) {
				unzipMapTask.cancel(true);
				unzipMapTask = null;
			}			
		}
	};
	
	class SendFeedbackTask extends AsyncTask<Object, Void, Void> {
		JSONObject json;
		/**
		 * Empty means success; any text here is shown to the user as the error.
		 */
		private String err = "";

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// AsyncTask calls this instead of onPostExecute after a cancel, so the spinner is
			// closed without any result dialog.
			if (waitDialog.isShowing())
				waitDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (waitDialog.isShowing())
				waitDialog.dismiss();
			// A non-empty err, from the server JSON or from a local failure, is shown; otherwise
			// the sent confirmation appears.
			if (!err.equals(""))
				new AlertDialog.Builder(
						ShopMapDetailActivity.this)
				.setMessage(err)
				.setPositiveButton("OK",
						null).show();
			else
				new AlertDialog.Builder(
						ShopMapDetailActivity.this)
						.setMessage(
								getString(R.string.data_sended))
						.setPositiveButton("OK", null).show();
		}

		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(
					ShopMapDetailActivity.this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.send_data));
			waitDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {
			ConnectivityManager connMgr = (ConnectivityManager) ShopMapDetailActivity.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Without an active connected network nothing is sent and err carries the no-network
			// message.
			if (networkInfo != null && networkInfo.isConnected()) {
				String type = (String) params[0];
				String email_from = (String) params[1];
				String map_name = (String) params[3];
				String text_message = "-----------------------------\n"
						+ "Карта:" + map_name + "\n"
						+ "-----------------------------" + "\n\n"
						+ (String) params[2];
				// The message body is the map name framed by dashed lines, then the user text;
				// Utils encodes it with the type and sender into one form value.
				String data = Utils.getEncodedMessage(type, email_from,
						text_message);
				String uri = getString(R.string.server_base_url)
						+ "/android/feedback.php";
				HttpPost httppost = new HttpPost(uri);
				HttpParams httpParameters = new BasicHttpParams();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("data", data));
				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Connection attempts give up after 15000 ms and reads after 20000 ms of silence.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpResponse response;
				try {
					response = client.execute(httppost);
					HttpEntity entity = response.getEntity();

					// Any status other than 200 turns into an error text ending with the status
					// code.
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream instream = entity.getContent();
						String responseString;
						// When cancelled, the body is not read, err stays empty and onCancelled
						// runs instead of onPostExecute.
						if (!isCancelled()) {
							responseString = Utils.convertStreamToString(instream);
							try {
								json = new JSONObject(responseString);
								// The server's "err" field becomes the result; an empty value
								// means the message was accepted, and a missing field or bad JSON
								// gives the JSON error text.
								err = json.getString("err");
							} catch (Exception ex) {
								err = getString(R.string.error_json_from_server);
								ex.printStackTrace();
							}
						}
					} else
						err =  (getString(R.string.error_response_from_server) +" "+String.valueOf(response.getStatusLine().getStatusCode()));
				} catch (Exception ex) {
					// Any failure during execute or reading, such as a timeout, is reported as not
					// being able to reach the server.
					err = getString(R.string.can_not_connect_to_server);
					ex.printStackTrace();
				}
				// Releases the client's connections on every path that reached the network.
				client.getConnectionManager().shutdown();
			} else
				err = getString(R.string.no_network_connection);
			return null;
		}
	}
	
	class UnzipMapTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set only when zip4j throws; onPostExecute uses it to pick the failure or success
		 * message.
		 */
		Boolean err = false;
		
		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(ShopMapDetailActivity.this);							
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Outside touches do not cancel the extraction; the back key still cancels it through
			// waitDialogUnzipCancel.
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.setOnCancelListener(waitDialogUnzipCancel);
			waitDialog.setMessage(getString(R.string.unzip_map));
			waitDialog.show();
			super.onPreExecute();
		}
		
		protected void onPostExecute(Void result) {
			waitDialog.dismiss();
			if (err)
				new AlertDialog.Builder(ShopMapDetailActivity.this)
				.setPositiveButton("OK", null)
				.setMessage(getString(R.string.error_unzip_map)).show();
			else
				new AlertDialog.Builder(ShopMapDetailActivity.this)
				.setPositiveButton("OK", null)
				.setMessage(getString(R.string.setup_map_success)).show();
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Reads the zip written by the download in btBuyClick and extracts all entries into
			// custom_maps under the same home directory.
			String source = MainActivity.homeDir + "tmp/external_map.zip";
			String destination = MainActivity.homeDir + "custom_maps";
			try {
				ZipFile zipFile;
				zipFile = new ZipFile(source);
				zipFile.extractAll(destination);				
			} catch (ZipException e) {				
				e.printStackTrace();
				err = true;			
			}						
			return null;
		}		
	}
}
