/*
 * Runs the map shop screen. On resume it loads the map catalogue from the server into the static
 * mapsList when that list is empty. It then starts in-app billing and marks maps already owned
 * from the user's inventory. A map fragment and the list fragments share the fragmentMap
 * container; lists go on the back stack, and back, home and the contour button pop them and
 * restore the hint, title and map-only menu items. A buy button starts a purchase flow that
 * notifies the map owner on success, while a download button fetches a zip that UnzipMapTask
 * extracts into custom_maps and records in local_tile_maps.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapsShopActivity extends AbstractActivity implements FragmentManager.OnBackStackChangedListener {
	
	/**
	 * Item ids passed to menu.add and matched in onOptionsItemSelected; they must stay distinct
	 * from each other and from android.R.id.home, which is handled in the same switch.
	 */
	private final int MENU_ITEM_SETTINGS = 4;
	private final int MENU_ITEM_ALL_MAPS = 5;
	private final int MENU_ITEM_AGREEMENT = 6;
	private final int MENU_ITEM_SET_RADIUS = 7;
	private final int MENU_ITEM_CAN_SELL_MAP = 8;
	private final int MENU_ITEM_SORT_BY_PRICE = 9;
	private final int MENU_ITEM_SORT_BY_YEAR = 10;
	
	//список карт полученных с сервера
	public static ArrayList<MapInShop> mapsList = new ArrayList<MapInShop>();
	/**
	 * Static like point, so both outlive the activity instance; goListMapsClick passes them as
	 * they stand to the list fragment, null if nothing has set them.
	 */
	public static ArrayList<Integer> maps = null; // список guid-ов карт попадающих в круг определенного радиуса
	
	public static LatLng point = null; // точка вокруг которой стоится круг для найденных карт 
	
	/**
	 * Shared progress dialog. onCreate creates it as a spinner for the catalogue load and the
	 * feedback send. A download replaces it with a horizontal dialog and UnzipMapTask with a new
	 * spinner, so whichever step ran last owns it and its cancel listener.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * These items stay null until onCreateOptionsMenu runs; every handler that toggles their
	 * visibility relies on the menu already existing.
	 */
	public MenuItem miSettings = null;
	public MenuItem miAllMaps = null;
	public MenuItem miSetRadius = null;
	public MenuItem miSortByPrice = null;
	public MenuItem miSortByYear = null;
	/**
	 * Set by waitDialogDownloadCancel so the download callback can tell a user abort from a failed
	 * download; the callback resets it to false after each result.
	 */
	Boolean abort = false;
	
	private AdView adView = null;
	
	//отвечает за сортировку цены и года в меню 
	Boolean ascByPrice = true;
	Boolean ascByYear = true;
	
	//запоминает данные о карте для покупки по нажатию на кнопку "купить"
	DataForBuy currentBuy = null;
	DataForDownload currentDownload = null;
	
	/**
	 * Set when a download starts and cleared only by the download cancel listener; onDestroy
	 * treats a non-null aq as meaning ajaxCallback exists too.
	 */
	AQuery aq = null;
	AjaxCallback<File> ajaxCallback = null;
	
	UnzipMapTask unzipMapTask = null;
	SendFeedbackTask sendFeedbackTask = null;
	/**
	 * Carries the delayed start of the unzip after a download; onDestroy removes its callbacks so
	 * no unzip starts for a destroyed activity.
	 */
	Handler handler = new Handler();
	
	/**
	 * Static so the dialog cancel listener and onDestroy can reach it; onPostExecute and the
	 * cancel listener set it back to null.
	 */
	private static GetListMapsTask getListMapsTask = null;
	
	/**
	 * onActivityResult hands results to IabHelper, which matches the purchase flow's answer by
	 * this code.
	 */
	static final int RC_REQUEST = 10001; // Идентификатор запроса для запуска потока покупки в Google Play
	IabHelper mHelper; // Ссылка на IabHelper
	
	/**
	 * Required by the interface. Back-stack changes are handled in onBackPressed, the home item
	 * and btKonturClick instead.
	 */
	@Override
	public void onBackStackChanged() {
	}
	
	/**
	 * Sets up the action bar, the spinner used for the catalogue load, the map fragment, and
	 * either the ad banner or the pro price hint.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps_shop);
		
		// The caller's map_icon extra only picks which icon the action bar shows; it defaults to
		// false.
		if(getIntent().getBooleanExtra("map_icon", false)){
			getSupportActionBar().setIcon(R.drawable.analize);
		} else {
			getSupportActionBar().setIcon(R.drawable.home_list);
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		// Если диалог не инициализирован, то делаем это
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCanceledOnTouchOutside(true);
			waitDialog.setOnCancelListener(waitDialogCancel);
			waitDialog.setMessage(getString(R.string.geting_data));
		}
		
		// The init text is made visible here and again on every resume.
		findViewById(R.id.initText).setVisibility(View.VISIBLE);
		
		// After a recreation the fragment manager has already restored the map fragment, so a new
		// one is added only on first creation; adding it again would stack two fragments in the
		// container.
		if(getSupportFragmentManager().findFragmentById(R.id.fragmentMap) == null){
			FragmentTransaction fTrans = getSupportFragmentManager()
					.beginTransaction();
			
			fTrans.add(R.id.fragmentMap, new FragmentMapShop());
			fTrans.commit();
		}
		
		//если полная версия не приобретена, показываем рекламу, иначе скрываем цены на карту 
		if(MainActivity.appIsByed == false) {
			// The banner is built in code and added to the admob layout; the reference is kept so
			// onDestroy can destroy it.
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.admob_3));
			adView.setAdSize(AdSize.BANNER);
			LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			findViewById(R.id.pro_map_price_25).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// super.onActivityResult runs only when mHelper.handleActivityResult returns true for this
		// result.
		if (mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	protected void onDestroy() {
		
		// Stops everything that could call back into this activity after it is gone: the download,
		// the running unzip, the delayed unzip start, the catalogue load and the feedback answer,
		// then the banner and the dialog.
		if(aq != null){
			aq.ajaxCancel();
			aq.dismiss();
			ajaxCallback.abort();
		}
		
		// Only a running unzip is cancelled; a finished task is left alone.
		if(unzipMapTask != null && unzipMapTask.getStatus() == AsyncTask.Status.RUNNING){
			unzipMapTask.cancel(true);
			unzipMapTask = null;
		}
		// Drops the pending 700 ms runnable that would otherwise create and start a new
		// UnzipMapTask after the download finished.
		handler.removeCallbacksAndMessages(null);
		
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the response
		// is never parsed into the static mapsList for a destroyed screen.
		if(getListMapsTask != null)
			getListMapsTask.cancel(true);
		// The message still goes out; only its answer, for a closed screen, is dropped.
		if(sendFeedbackTask != null)
			sendFeedbackTask.cancel(false);
		
		if(adView != null)
			adView.destroy();

		if (waitDialog != null) {
			if (waitDialog.isShowing())
				waitDialog.dismiss();
			waitDialog = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		// With a list fragment on the stack, restores the map view's hint, title and items before
		// super pops the list. With an empty stack, it clears the static catalogue and the map's
		// marker and contour before leaving, so the next visit reloads the list in onResume.
		if(getSupportFragmentManager().getBackStackEntryCount() != 0){
			findViewById(R.id.hint).setVisibility(View.VISIBLE);
			miSettings.setVisible(true);
			miSetRadius.setVisible(true);
			setTitle(getString(R.string.maps_shop));
		} else { // Only if we want to leave from the list of maps - and remove maps from the biggest map
			mapsList.clear();
			
			if(FragmentMapShop.marker != null){
				FragmentMapShop.marker.remove();
				FragmentMapShop.marker = null;
			}
			
			if(FragmentMapShop.kontur != null){
				FragmentMapShop.kontur.remove();
				FragmentMapShop.kontur = null;
			}
		}
		
		super.onBackPressed();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// One preferences handle serves both the radius dialog and the feedback dialog below.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		switch(item.getItemId()){
			case MENU_ITEM_SETTINGS:
				startActivity(new Intent(this, MyPreference.class));
				break;
				
			// Opens the list with no guid filter, no centre point and radius 0, and puts it on the
			// back stack so back and home return to the map.
			case MENU_ITEM_ALL_MAPS:
				
				FragmentListMapsInShop listFragment = new FragmentListMapsInShop(null, null, 0);
				FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
				
				fTrans.add(R.id.fragmentMap, listFragment);
				fTrans.addToBackStack(null);
				fTrans.commit();
				
				findViewById(R.id.hint).setVisibility(View.GONE);
				miSettings.setVisible(false);
				miSetRadius.setVisible(false);
				setTitle(getString(R.string.absolute_all_maps));
				break;
				
			case MENU_ITEM_AGREEMENT:
				new AlertDialog.Builder(MapsShopActivity.this)
				.setMessage(Html.fromHtml(getString(R.string.shop_agreement_html)))
				.setPositiveButton("OK", null)
				.show();
				break;
				
			case MENU_ITEM_SET_RADIUS:
				EditText ed = new EditText(this);
				ed.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The dialog is prefilled with the stored radius, or 10 if none was saved.
				ed.setText(sp.getString("search_radius", "10"));
				
				final EditText ed_final = ed;
				new AlertDialog.Builder(this)
				.setNegativeButton(getString(R.string.cancel), null)
				.setMessage(getString(R.string.pref_search_radius_summary))
				.setView(ed)
				.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MapsShopActivity.this);
						
						// An empty entry is stored as 1, and values above 200 are capped with a
						// toast; for example, typing 350 saves "200". The number input type keeps
						// the text to digits.
						String radius = ed_final.getText().toString();
						if(radius.equals("")) radius = "1";
						
						if(Integer.valueOf(radius) > 200){
							radius = "200";
							Toast.makeText(MapsShopActivity.this, getString(R.string.max_radius), Toast.LENGTH_SHORT).show();
						}
						
						// The radius is saved as a string, the form the preference is read back
						// in, and is also written straight into the map fragment. The cast relies
						// on the map fragment being in the container, which holds because the
						// radius item is hidden while a list is shown.
						sp.edit().putString("search_radius", radius).commit();
						((FragmentMapShop) getSupportFragmentManager().findFragmentById(R.id.fragmentMap)).search_radius = Integer.valueOf(radius);
					}
				})
				.show();
				
				break;
				
			case MENU_ITEM_CAN_SELL_MAP:
				
				// Builds the sell-a-map form from feedback_dialog and prefills the email with the
				// last address used.
				LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inf.inflate(R.layout.feedback_dialog, null);
				
				((TextView) v.findViewById(R.id.edEmail)).setText(sp.getString("userEmail", ""));
				
				final TextView edEmail = (TextView) v.findViewById(R.id.edEmail);
				final TextView edEmailMessage = (TextView) v.findViewById(R.id.edEmailMessage);
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				AlertDialog dialog1 = adb.setMessage(getString(R.string.send_email_for_sell_map))
				.setView(v)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// An empty email or an empty message closes the dialog without sending
						// anything.
						if(edEmail.getText().toString().equals("") || edEmailMessage.getText().toString().equals("")){
							return;
						} else {
							// The email is saved for the next prefill; type "1" goes first to
							// SendFeedbackTask, which encodes it together with the address and the
							// message.
							sp.edit().putString("userEmail", edEmail.getText().toString()).commit();
							sendFeedbackTask = new SendFeedbackTask();
							sendFeedbackTask.execute("1", edEmail.getText().toString(), edEmailMessage.getText().toString());
						}
					}
				})
				.show();
				
				((TextView) dialog1.findViewById(android.R.id.message)).setTextSize(12);
				((TextView) dialog1.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL);
				
				break;
			
			// The cast expects the list fragment to be the one in the container when a sort item
			// is tapped.
			case MENU_ITEM_SORT_BY_PRICE:
				FragmentListMapsInShop fr1 = (FragmentListMapsInShop) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
				
				// For example, the first tap sorts with true and shows the ascending icon; the
				// flag then becomes false, so the second tap sorts descending and shows the
				// descending icon.
				fr1.SortByPrice(ascByPrice);
				if(ascByPrice) miSortByPrice.setIcon(getResources().getDrawable(R.drawable.sort_price_asc));
				else miSortByPrice.setIcon(getResources().getDrawable(R.drawable.sort_price_desc));
				ascByPrice = !ascByPrice;
				
				miSortByYear.setIcon(getResources().getDrawable(R.drawable.archive));
				ascByYear = true;
				
				break;
				
			case MENU_ITEM_SORT_BY_YEAR:
				FragmentListMapsInShop fr2 = (FragmentListMapsInShop) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
				
				// Mirrors the price case; the price icon is reset to its neutral form, so only one
				// column shows a direction.
				fr2.SortByYear(ascByYear);
				if(ascByYear) miSortByYear.setIcon(getResources().getDrawable(R.drawable.sort_year_asc));
				else miSortByYear.setIcon(getResources().getDrawable(R.drawable.sort_year_desc));
				ascByYear = !ascByYear;
				
				miSortByPrice.setIcon(getResources().getDrawable(R.drawable.sort_price));
				ascByPrice = true;
				
				break;
				
			case android.R.id.home:
				// Mirrors onBackPressed. On the map it clears the catalogue and the overlays and
				// finishes; over a list it pops the list and restores the map UI.
				if(getSupportFragmentManager().getBackStackEntryCount() == 0){
					mapsList.clear();
					
					if(FragmentMapShop.marker != null){
						FragmentMapShop.marker.remove();
						FragmentMapShop.marker = null;
					}
					
					if(FragmentMapShop.kontur != null){
						FragmentMapShop.kontur.remove();
						FragmentMapShop.kontur = null;
					}
					
					finish();
				} else {
					getSupportFragmentManager().popBackStack();
					findViewById(R.id.hint).setVisibility(View.VISIBLE);
					miSettings.setVisible(true);
					miSetRadius.setVisible(true);
					setTitle(getString(R.string.maps_shop));
				}
				break;
				
			default: break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A list on the back stack (the activity recreated while it was shown) keeps its sort items.
		boolean listShown = getSupportFragmentManager().getBackStackEntryCount() > 0;
		
		// Visibility is set from the back stack at creation time: the sort items show only over a
		// list, while the radius and settings items show only on the map.
		miSortByPrice = menu.add(0, MENU_ITEM_SORT_BY_PRICE, 0, R.string.sort_by_price);
		miSortByPrice.setIcon(R.drawable.sort_price).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		miSortByPrice.setVisible(listShown);
		
		miSortByYear = menu.add(0, MENU_ITEM_SORT_BY_YEAR, 0, R.string.sort_by_year);
		miSortByYear.setIcon(R.drawable.archive).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		miSortByYear.setVisible(listShown);
		
		miSetRadius = menu.add(0, MENU_ITEM_SET_RADIUS, 0, R.string.radius_search);
		miSetRadius.setIcon(R.drawable.set_radius).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		miSetRadius.setVisible(!listShown);
		
		miAllMaps = menu.add(0, MENU_ITEM_ALL_MAPS, 0, R.string.all_maps);
		miAllMaps.setIcon(R.drawable.external_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		miAllMaps.setVisible(false);
		
		miSettings = menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.settings);
		miSettings.setIcon(R.drawable.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		miSettings.setVisible(!listShown);
		
		// The agreement and the sell-a-map form stay in the overflow menu rather than on the bar.
		menu.add(0, MENU_ITEM_AGREEMENT, 0, R.string.menu_item_agreement).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_ITEM_CAN_SELL_MAP, 0, R.string.menu_item_can_sell_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	protected void onResume() {
		
		// An empty catalogue, at first start or after back or home cleared it, triggers a fresh
		// load. A filled list is reused, because mapsList is static and outlives the activity.
		if(mapsList.size() == 0) {
			
			getListMapsTask = new GetListMapsTask();
			getListMapsTask.execute();
			
		}
		
		findViewById(R.id.initText).setVisibility(View.VISIBLE);
		
		// A list still on the back stack means the screen was rebuilt over it, so the map-only
		// hint and title are replaced.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0){
			findViewById(R.id.hint).setVisibility(View.GONE);
			// After the activity is recreated the menu does not exist yet; onCreateOptionsMenu sets the items then.
			if (miSettings != null) {
				miSettings.setVisible(false);
				miSetRadius.setVisible(false);
			}
			setTitle(getString(R.string.absolute_all_maps));
		}

		super.onResume();
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Until the user agrees, the agreement is shown on every resume. Declining finishes the
		// activity, and dismissing it without choosing saves nothing, so it appears again next
		// time.
		if(sp.getBoolean("shop_agreement_accept", false) == false){
			new AlertDialog.Builder(MapsShopActivity.this)
			.setMessage(Html.fromHtml(getString(R.string.shop_agreement_html)))
			.setPositiveButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putBoolean("shop_agreement_accept", true).commit();
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MapsShopActivity.this.finish();
				}
			})
			.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Если пользователь нажал виде список карт.
	 * @param v
	 */
	public void goListMapsClick(View v){
		// Передаем в список список дополнительно точку, вокруг которой строим круг радиусом search_radius
		int search_radius = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("search_radius", "10"));
		
		// The radius string from preferences defaults to 10 and is passed with the centre point,
		// so the list can work with the same circle the search used.
		FragmentListMapsInShop listFragment = new FragmentListMapsInShop(maps, point, search_radius);
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		
		fTrans.add(R.id.fragmentMap, listFragment);
		fTrans.addToBackStack(null);
		fTrans.commit();
		
		// Hides the map hint and map-only items and sets the title for the found-maps list; back
		// or home restores them.
		findViewById(R.id.hint).setVisibility(View.GONE);
		miSettings.setVisible(false);
		miSetRadius.setVisible(false);
		setTitle(getString(R.string.list_finded_maps));
	}
	
	//если пользователь нажал на кнопку "Купить" или "Скачать" карту!
	public void btBuyOrDownloadClick(View v){
		
		// The button's tag decides the action: a DataForDownload fetches the map archive, and any
		// other tag is cast to DataForBuy and bought.
		if(v.getTag() instanceof DataForDownload){ //ЕСЛИ НАЖАЛИ НА КАРТУ СКАЧАТЬ БЕСПЛАТНУЮ
			
			// A fresh horizontal dialog replaces the shared one so AQuery can show download
			// progress in it; cancelling it aborts the download through waitDialogDownloadCancel.
			waitDialog = new ProgressDialog(MapsShopActivity.this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			waitDialog.setCanceledOnTouchOutside(true);
			waitDialog.setOnCancelListener(waitDialogDownloadCancel);
			waitDialog.setMessage(getString(R.string.geting_data));
			waitDialog.setProgress(0);
			
			// The archive always goes to the same tmp path that UnzipMapTask reads, so any old
			// file there is deleted first.
			File target = new File(MainActivity.homeDir + "tmp/external_map.zip");
			
			if(target.exists()) // удаляем существующую
				target.delete();
			
			currentDownload = (DataForDownload) v.getTag();
			
			// The request adds from=0 and keep_file, carrying the map guid passed through
			// Utils.LocalStr.
			String url = ((DataForDownload) v.getTag()).url  + "&from=0&keep_file=" + Utils.LocalStr(((DataForDownload) v.getTag()).map.guid);
			
			//TODO проверить "интернет ли вообще доступен"
			aq = new AQuery(this);
			ajaxCallback = new AjaxCallback<File>() {
				//если ошибка будет file=null
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					// AQuery hands the callback a null file both on failure and after an abort.
					if(file != null){
						
						//сетим время ожидания в 700 милисекунд что бы забыть диалог с сообщением об успешном скачени карт и начать расспаковку
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								unzipMapTask = new UnzipMapTask();
								unzipMapTask.execute();	
							}
						}, 700);
					
					} else {
						// The abort flag picks the message, so a cancelled download reads as
						// aborted rather than as an error.
						String s = abort == true ? getString(R.string.download_map_abarted) : getString(R.string.error_download_map);
						
						new AlertDialog.Builder(MapsShopActivity.this)
						.setPositiveButton("OK", null)
						.setMessage(s)
						.show();
					}
					// Reset after every result so the next download starts unflagged.
					abort = false;
				}
			};
			
			// AQuery shows this dialog and updates it while the file downloads.
			aq.progress(waitDialog).download(url, target, ajaxCallback);
		
		} else {	//если нажали на карту купить
			
			// mHelper stays null until billing setup succeeds after the catalogue loads, so a tap
			// before that, or after a failed setup, only shows the can_not_buy message.
			if (mHelper == null) { 
				
				new AlertDialog.Builder(MapsShopActivity.this)
				.setPositiveButton("OK", null)
				.setMessage(getString(R.string.can_not_buy)).show();
				
				return;
			}
			
			currentBuy = (DataForBuy) v.getTag();
			
			//TODO нужно что бы скрывочная строка пользователя не спортилась 
			String payload = "";
		
			// flagEndAsync clears IabHelper's in-progress flag so the purchase can launch even if
			// an earlier async operation did not report its end.
			mHelper.flagEndAsync(); 
			
			// Owners of the full app buy the map's not_free product id, and others the free one;
			// the purchase listener picks the matching price the same way.
			if(MainActivity.appIsByed)
				mHelper.launchPurchaseFlow(this, currentBuy.map.google_id_version_not_free, RC_REQUEST, mPurchaseFinishedListener, payload);
			else
				mHelper.launchPurchaseFlow(this, currentBuy.map.google_id_version_free, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}
	
	//если пользователь говорит что хочет нарисовать контур :D
	public void btKonturClick(final View v){
		
		// Pops the list and restores the map UI first. After 700 ms it looks up the map fragment,
		// which by then is back in the container.
		getSupportFragmentManager().popBackStack();
		findViewById(R.id.hint).setVisibility(View.VISIBLE);
		miSettings.setVisible(true);
		miSetRadius.setVisible(true);
		setTitle(getString(R.string.maps_shop));
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				FragmentMapShop fragment = (FragmentMapShop) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
				MapInShop m = (MapInShop) v.getTag();
				// The tapped map's polygons are drawn with its name in Russian when the device
				// language is ru and in English otherwise.
				fragment.ShowKontur(m.polygons, m.contour_accuracy, Locale.getDefault().getLanguage().equals("ru") ? m.name_ru : m.name_en);
				
			}
		}, 700);
		
		
	}
	
	//класс в котором происходит отправка отзыва
	class SendFeedbackTask extends AsyncTask<Object, Void, Void> {
		
		/**
		 * json and err are filled on the worker thread and read in onPostExecute; an empty err
		 * means the server accepted the message.
		 */
		JSONObject json;
		private String err = "";
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			if(!err.equals("")){
				new AlertDialog.Builder(MapsShopActivity.this)
				.setMessage(err)
				.setPositiveButton("OK", null)
				.show();
			} else {
				new AlertDialog.Builder(MapsShopActivity.this)
				.setMessage(getString(R.string.data_sended))
				.setPositiveButton("OK", null)
				.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Reuses the shared waitDialog with a sending message instead of creating a new
			// dialog.
			waitDialog.setMessage(getString(R.string.send_data));
			waitDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
			
				String type = (String) params[0];
				String email_from = (String) params[1];
				String text_message = (String) params[2];
				
				String data = Utils.getEncodedMessage(type, email_from, text_message);
				
				String uri = getString(R.string.server_base_url) + "/android/feedback.php";
				HttpPost httppost = new HttpPost(uri);
				HttpParams httpParameters = new BasicHttpParams();
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("data", data));
				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
				
				try {                   
					//запрос-ответ
					//TODO возможен случай когда адрес не вадиден - по-моему касится почти всех методов которые имеют дело с сетью
					HttpResponse response = client.execute(httppost);                  

					HttpEntity entity = response.getEntity();
					int status_response = response.getStatusLine().getStatusCode();
					
					if(status_response == HttpStatus.SC_OK){ // code 200
						
						InputStream instream = entity.getContent();
						
						// A task cancelled by this point skips reading the body, leaving err as it
						// was.
						if(!isCancelled()){//если задача не была отменена
							String responseString = Utils.convertStreamToString(instream);
							
							try{
								json = new JSONObject(responseString);
								
								// The server reports success with an empty err string; a body that
								// is not JSON, or has no err field, throws and is turned into
								// error_json_from_server.
								err = json.getString("err");
					  	 		
					  	 	}catch(Exception ex){
					  	 		err = getString(R.string.error_json_from_server);
					  	 		ex.printStackTrace();
					  	 	}
						}
					} else {
						// Any status other than 200 becomes an error naming the status, for
						// example the server error text followed by 500.
						err = getString(R.string.error_response_from_server) + " " + String.valueOf(response.getStatusLine().getStatusCode());	
					}
				} catch(Exception ex) {
					err = getString(R.string.can_not_connect_to_server);
					ex.printStackTrace(); 
				}
				// Frees the connection pool of this one-off client whether the request worked or
				// not.
				client.getConnectionManager().shutdown();
			} else {
				err = getString(R.string.no_network_connection);
			}
			return null;
		}
	 }  

	//в этом классе при каждом запуске активити получаем список карт
	class GetListMapsTask extends AsyncTask<Void, Void, Void> {
   		
   		/**
   		 * Holds the parsed response between doInBackground and onPostExecute; err stays empty on
   		 * success.
   		 */
   		JSONObject json;
		
		private String err = "";
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			if(waitDialog.isShowing())
				waitDialog.dismiss();
			 
			if(!err.equals("")){
				new AlertDialog.Builder(MapsShopActivity.this)
				.setMessage(err)
				.setPositiveButton("OK", null)
				.show();
				
			} else {
				
				// Cleared only after an error-free response, so a failed reload leaves the
				// previous list in place.
				mapsList.clear();
				
				try {
					JSONArray arr = json.getJSONArray("data");
					
					for (int i = 0; i < arr.length(); i++) {
						MapInShop m = new MapInShop();
						
						JSONObject ob = (JSONObject) arr.get(i);
						
						m.id = ob.getInt("id");
						m.google_id_version_free = ob.getString("google_id_version_free");
						m.google_id_version_not_free = ob.getString("google_id_version_not_free");
						m.price_version_free = ob.getString("price_version_free");
						m.price_version_not_free = ob.getString("price_version_not_free");
						
						// A price of "0" for either version marks the map as owned, so it counts
						// as bought without any purchase.
						if(m.price_version_free.equals("0") || m.price_version_not_free.equals("0"))
							m.isBuyed = true;
						
						m.name_ru = ob.getString("name_ru");
						m.name_en = ob.getString("name_en");
						m.area_ru = ob.getString("area_ru");
						m.area_en = ob.getString("area_en");
						m.creator_ru = ob.getString("creator_ru");
						m.creator_en = ob.getString("creator_en");
						m.quality_ru = ob.getString("quality_ru");
						m.quality_en = ob.getString("quality_en");
						m.quality_position_ru = ob.getString("quality_position_ru");
						m.quality_position_en = ob.getString("quality_position_en");
						m.year = ob.getString("year");
						m.center_latitude = ob.getDouble("center_latitude");
						m.center_longitude = ob.getDouble("center_longitude");
						m.polygons = ob.getString("polygons");
						m.size_in_megabyte = ob.getString("size_in_megabyte");
						m.url_for_download = ob.getString("url_for_download");
						m.example_image_url = ob.getString("example_image_url");
						m.guid = ob.getString("guid");
						m.annotation_ru = ob.getString("annotation_ru");
						m.annotation_en = ob.getString("annotation_en");
						// Only the exact string "1" sets contour_accuracy; any other value gives
						// false.
						m.contour_accuracy = ob.getString("contour_accuracy").equals("1") ? true : false;
						m.zoom_level = ob.getString("zoom_level");
						m.real_size = ob.getString("real_size");
						m.scale = ob.getString("scale");
						m.dir = ob.getString("dir");
						m.owner_email = ob.getString("owner_email");
						m.is_google_format = ob.getString("is_google_format");
						m.image_extention = ob.getString("image_extention");
						m.sym_z = ob.getString("sym_z");
						
						mapsList.add(m);
					}
					
					// Billing starts only after every entry parsed. A missing field throws
					// mid-loop, leaving the maps parsed so far in mapsList and billing not
					// started.
					billingInit(); /* Запуск инициализации billing'a для действий с In App Billing */
					
				} catch(Exception e) {
					new AlertDialog.Builder(MapsShopActivity.this)
					.setMessage(getString(R.string.error_json_parsing))
					.setPositiveButton("OK", null)
					.show();
					e.printStackTrace();
				}
			}
			
			//говорим что завершить можно getListMapsTask
			getListMapsTask = null;
		}

		@Override
		protected void onPreExecute() {
			// Shows the shared spinner; back or a touch outside it cancels this task through
			// waitDialogCancel.
			waitDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
			
				String uri = getString(R.string.server_base_url) + "/android/list_maps.php";
				
				HttpPost httppost = new HttpPost(uri);
				HttpParams httpParameters = new BasicHttpParams();
				
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				try {                   
					//запрос-ответ
					//TODO возможен случай когда адрес не вадиден - по-моему касится почти всех методов которые имеют дело с сетью
					HttpResponse response = httpclient.execute(httppost);                  

					HttpEntity entity = response.getEntity();
					int status_response = response.getStatusLine().getStatusCode();
					
					if(status_response == HttpStatus.SC_OK){ // code 200
						
						InputStream instream = entity.getContent();
						
						if(!isCancelled()){//если задача не была отменена
							String responseString = Utils.convertStreamToString(instream);
							
						 	try{
						 		json = new JSONObject(responseString);
						 		err = json.getString("err");
						 			
						 	} catch(Exception ex){
						 		err = getString(R.string.error_json_from_server);
						 		ex.printStackTrace();
						 	}
						}
					} else {
						
						err = getString(R.string.error_response_from_server) + " " + String.valueOf(response.getStatusLine().getStatusCode());
					}
						
				} catch(Exception ex) {
					 
					err = getString(R.string.can_not_connect_to_server);
					ex.printStackTrace(); 
				}
			
			} else {
				err = getString(R.string.no_network_connection);
			}
			return null;
		}
	}
	
	//этот класс нужен для раззипования map
	class UnzipMapTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Set only when extraction throws a ZipException; onPostExecute then shows the unzip error
		 * and writes nothing to the database.
		 */
		Boolean err = false;
		
		//предварительно подготавливаем диалог
		@Override
		protected void onPreExecute() {
			// Unlike the other dialogs, this one ignores touches outside it and can be cancelled
			// only with back, which cancels the task through waitDialogUnzipCancel.
			waitDialog = new ProgressDialog(MapsShopActivity.this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.setOnCancelListener(waitDialogUnzipCancel);
			waitDialog.setMessage(getString(R.string.unzip_map));
			waitDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			waitDialog.dismiss(); //убираем диалог
			
			if(err){
				new AlertDialog.Builder(MapsShopActivity.this)
				.setPositiveButton("OK", null)
				.setMessage(getString(R.string.error_unzip_map))
				.show();
			} else {//если ошибок не было 
				
				new AlertDialog.Builder(MapsShopActivity.this)
				.setPositiveButton("OK", null)
				.setMessage(getString(R.string.setup_map_success))
				.show();
				
				//обновляем строку в таблице с картами на девайсе
				DBHelper dbh = new DBHelper(MapsShopActivity.this);
				SQLiteDatabase db = dbh.getWritableDatabase();
				
				//проверяем есть ли такая карта
				Cursor c = db.rawQuery("select * from local_tile_maps where directory=?", new String[] { currentDownload.map.dir });
				
				//если нашли обновляем данные
				if(c.moveToFirst()){
					
					// The cursor only told whether a row exists, so it is closed before writing.
					c.close();
					db.execSQL("update local_tile_maps set is_google_format_tile=?,image_tile_extension=?, alias=?, z=? where directory=?",
							new String[] {
								currentDownload.map.is_google_format, 
								currentDownload.map.image_extention,
								currentDownload.map.dir,
								currentDownload.map.sym_z,
								currentDownload.map.dir});
					
				//если не нашли создаем новую запись 
				} else {
					c.close();
					
					ContentValues cv = new ContentValues();
					cv.put("directory", currentDownload.map.dir);
					cv.put("alias", currentDownload.map.dir);
					cv.put("image_tile_extension", currentDownload.map.image_extention);
					cv.put("z", currentDownload.map.sym_z);
					cv.put("is_google_format_tile", currentDownload.map.is_google_format);
					
					db.insert("local_tile_maps", null, cv);
				}
				
				// Both the database and the helper are closed after the single write.
				db.close();
				dbh.close();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String source = MainActivity.homeDir + "tmp/external_map.zip";
			String destination = MainActivity.homeDir + "custom_maps";
			
			try {
				ZipFile zipFile = new ZipFile(source);
				zipFile.extractAll(destination);
			} catch (ZipException e) {
				e.printStackTrace();
				err = true;
			}
			
			return null;
		}
	}
	
	//OnCancelListener для диалоговок в которых идет скачивание списка карт
	private DialogInterface.OnCancelListener waitDialogCancel = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Back or a touch outside the catalogue spinner cancels the load and clears the static
			// reference.
			if(getListMapsTask != null){
				getListMapsTask.cancel(true);
				getListMapsTask = null;
			}
		}
	};
	
	private DialogInterface.OnCancelListener waitDialogUnzipCancel = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the unzip dialog cancels the task, so its onPostExecute, and with it the
			// database write, does not run.
			if(unzipMapTask != null){
				unzipMapTask.cancel(true);
				unzipMapTask = null;
			}				
		}
	};
	
	private DialogInterface.OnCancelListener waitDialogDownloadCancel = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Sets abort before aborting, so the callback that then gets a null file shows the
			// aborted message. aq is set to null so onDestroy does not cancel a second time.
			if(aq != null){
				abort = true;
				ajaxCallback.abort();
				aq.ajaxCancel();
				aq.dismiss();
				aq = null;
			}
		}
	};
	
	/**
	 * Billing Initialization
	 */
	private void billingInit() {

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// A new helper is created each time the catalogue loads successfully.
		mHelper = new IabHelper(this, base64EncodedPublicKey); // Создание экземпляра класса IabHelper
		mHelper.enableDebugLogging(false); // Отключение режима вывода сообщений с тэгом "IabHelper" в LogCat

		/**
		 * Инициализация.
		 * Операция является асинхронной и
		 * может занять определённое количество времени. Слушатель будет вызван,
		 * когда инициализация закончиться.
		 */
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// A failed setup leaves mHelper null, which btBuyOrDownloadClick checks before any
				// purchase; on success the inventory query starts straight away.
				if (!result.isSuccess()){
					mHelper = null;
					return;
				}

				/**
				 * Обновление инвентаря (списка покупок) ЗДЕСЬ И СЕЙЧАС
				 */
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	/**
	 * Слушатель для IabHelper.QueryInventoryFinishedListener, который вызывается,
	 * когда запрос покупок завершён. IabResult - результат операции, Inventory - объект, 
	 * позволяющий получать информацию о покупках
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
			@Override
			public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
					// Marks each loaded map as bought when either its free or its full product id
					// has a purchase in the inventory. A failed query changes nothing, and no map
					// loses isBuyed here.
					if(result.isFailure())
						return;

					for(MapInShop map : mapsList){
						Purchase purchase_not_free = inventory.getPurchase(map.google_id_version_not_free);
						Purchase purchase_free = inventory.getPurchase(map.google_id_version_free);
						
						if(purchase_free != null || purchase_not_free != null){
							
							map.isBuyed = true;
						}
					}
	        }
	};
	
	/**
	 * Слушатель для IabHelper.OnIabPurchaseFinishedListener, 
     * который вызывается, когда покупка завершена.
	 * IabResult - результат покупки, Purchase – покупка.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				
				// On failure it shows the billing message and stops.
				if (result.isFailure()) {
					// Ошибка при покупке. При желании её можно обработать
					new AlertDialog.Builder(MapsShopActivity.this)
					.setMessage(result.getMessage())
					.setPositiveButton("OK", null)
					.show();
					return;
				}
		
				if (verifyDeveloperPayload(purchase)) {
				
					// The confirmation names the map in the device language, and its OK button
					// marks the list row at currentBuy.position as bought.
					new AlertDialog.Builder(MapsShopActivity.this)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//это нужно что бы поменялась надпись на кнопке с "Купить" на "Скачать"
							FragmentListMapsInShop fragment = (FragmentListMapsInShop) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
							 ((ShopMapsListAdapter) fragment.list.getAdapter()).data.get(currentBuy.position).isBuyed = true;
							 ((ShopMapsListAdapter) fragment.list.getAdapter()).notifyDataSetChanged();
						}
					})
					.setMessage(String.format(getString(R.string.map_is_buyed_success), 
							Locale.getDefault().getLanguage().equals("ru") ? currentBuy.map.name_ru : currentBuy.map.name_en ))
					.show();
					
					// Picks the price of the version that was bought, matching the product id
					// chosen in btBuyOrDownloadClick.
					String s = MainActivity.appIsByed ? currentBuy.map.price_version_not_free : currentBuy.map.price_version_free;
					
					// The owner's notice is fixed Russian text holding the Russian map name, the
					// price and the order id.
					String message = String.format("Ваша карта %s была продана за %s рублей\n" +
							"OrderID: %s", currentBuy.map.name_ru, s, purchase.getOrderId());
					
					// Type "3" and the owner's email go to the server along with the message; the
					// buyer's dialog does not wait for this task.
					NotificationMapIsBuyedTask t = new NotificationMapIsBuyedTask();
					t.execute("3",currentBuy.map.owner_email, message);
				}
			}
	};
	
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
		/**
		 * TODO: Вы должны сверить строку, возвращённую Google 2 этапа с payload (данные пользователя), 
		 * которая была сгенерирована тогда, когда покупка была запущена.
		 * Также желательно убедиться, что аккаунт пользователя, который осуществил покупку, 
		 * полностью подходит для текущего пользователя, который находится в системе.
		 */
	}
	
	//в этом классе отправляем владельцу карты уведомление о её продаже
	class NotificationMapIsBuyedTask extends AsyncTask<Object, Void, Void> {
   		
   		/**
   		 * It defines no onPostExecute, so the err it fills is never shown to the buyer.
   		 */
   		JSONObject json;
		
		private String err = "";

		@Override
		protected Void doInBackground(Object... params) {
			
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
			
				String type = (String) params[0];
				String email_to = (String) params[1];
				String text_message = (String) params[2];
	
				String data = Utils.getEncodedMessage(type, email_to, text_message);
				
				String uri = getString(R.string.server_base_url) + "/android/noti_map_is_buyed.php";
				HttpPost httppost = new HttpPost(uri);
				HttpParams httpParameters = new BasicHttpParams();
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("data", data));
				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
				
				try {                   
					//запрос-ответ
					HttpResponse response = client.execute(httppost);                  

					HttpEntity entity = response.getEntity();
					int status_response = response.getStatusLine().getStatusCode();
					
					if(status_response == HttpStatus.SC_OK){ // code 200
						
						InputStream instream = entity.getContent();
						
						// A task cancelled by this point skips reading the body.
						if(isCancelled() == false){//если задача не была отменена
							String responseString = Utils.convertStreamToString(instream);
							
							try{
								json = new JSONObject(responseString);
								err = json.getString("err");
					  	 		
					  	 	}catch(Exception ex){
					  	 		err = getString(R.string.error_json_from_server);
					  	 		ex.printStackTrace();
					  	 	}
						}
					} else {
						err = getString(R.string.error_response_from_server) + " " + String.valueOf(response.getStatusLine().getStatusCode());	
					}
		
				} catch(Exception ex) {
					err = getString(R.string.can_not_connect_to_server);
					ex.printStackTrace(); 
				}
			} else {
				err = getString(R.string.no_network_connection);
			}
			
			return null;
		}
	}
}
