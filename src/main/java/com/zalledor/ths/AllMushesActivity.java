/*
 * Lists every saved find from the mush_tracks table and lets the user hide finds by type through a
 * bar of buttons, one per distinct icon and background colour pair. onResume reads the rows into
 * the list data, groups each row's text and number values by that pair, and rebuilds the bar. Each
 * bar button carries a MushForToolBar whose state is copied from and written back to the static
 * mushesFilters map, so choices outlive a rebuild. A tap on a bar button excludes or restores its
 * whole type, while a long press opens a shared panel of number "from"/"to" buttons and text-value
 * buttons for that type. Every change ends in FilterChanged, which sets each find's visible flag
 * and refreshes the adapter; tapping a find opens its photos or its map marker.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Serves as the list's item listener and as the click and long-click listener for the bar buttons
 * created in BuildFilterBar; the params panel buttons use the separate listener fields further
 * down.
 */
public class AllMushesActivity extends AbstractActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Filter state per type, keyed "iconId-color". Being static, it is kept across onResume
	 * rebuilds and across new instances of this activity within the same process, and
	 * BuildFilterBar restores button state from it.
	 */
	public static HashMap<String, MushFilter> mushesFilters = new HashMap<String, MushFilter>();
	private AdView adView = null;

	/**
	 * Ids of the two items of the context menu on text-value buttons; MENU_ITEM_SETTINGS is the
	 * options menu item.
	 */
	private final int MENU_ITEM_MARK_ALL = 9;
	private final int MENU_ITEM_UNMARK_ALL = 10;
	
	private final int MENU_ITEM_SETTINGS = 4;
	
	/**
	 * Finds in the order read from the database; the adapter is built over this list, and
	 * FilterChanged changes the visible flag of its items.
	 */
	ArrayList<Mush> data = new ArrayList<Mush>();
	AllMushesAdapter adapter;
	ListView list;
	/**
	 * Type of the bar button last long-pressed, that is, the type the params panel belongs to. The
	 * panel listeners and the context menu all work on it, so they must not run before a long
	 * press has set it.
	 */
	public MushForToolBar lastParamMushButtonClicked = null;
	
	/**
	 * View of that button, kept so onResume and onItemClick can close an open panel by repeating
	 * the long press on it.
	 */
	public View lastClickedButton = null;	
	
	
	/**
	 * For each "iconId-color" key, one MushParam per row of that type; refilled on each onResume
	 * and read when the bar and the params panel are built.
	 */
	HashMap<String, ArrayList<MushParam>> mushParamList = new HashMap<String, ArrayList<MushParam>>();	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_mushes);
		getSupportActionBar().setIcon(R.drawable.home_list);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);
		
		//если приложение не было куплено, то выводим рекламу
	  	if(!MainActivity.appIsByed){
	    		adView = new AdView(this);
	    		adView.setAdUnitId(getString(R.string.admob_3));
	    	    adView.setAdSize(AdSize.BANNER);
	    	    
	    	    LinearLayout layout = (LinearLayout)findViewById(R.id.admob);
	    	    layout.addView(adView);
	    	    
	    	    AdRequest adRequest = new AdRequest.Builder().build();
	    	    adView.loadAd(adRequest);
	    	    
		}
	}
	
	@Override
	protected void onResume() {
		// Collects one bar entry per type while rows are read; its key is the same "iconId-color"
		// string used by mushParamList and mushesFilters.
		HashMap<String, MushForToolBar> mushes = new HashMap<String, MushForToolBar>();	
		
		// The filter bar is rebuilt below with new buttons: an open params bar is closed first,
		// while its button is still on the bar.
		if((lastParamMushButtonClicked != null) && lastParamMushButtonClicked.paramsBarIsVisible){
			onLongClick(lastClickedButton);
		}
		
		// Every resume rereads the whole table, so changes made while the screen was away are
		// shown. Both collections are cleared first because they are refilled rather than
		// replaced.
		DBHelper dbh = new DBHelper(this);
		data.clear();
		mushParamList.clear();
		SQLiteDatabase db = dbh.getReadableDatabase();
		// Rows come highest id first.
		Cursor c = db.rawQuery("select * from mush_tracks order by id desc", null);		
		if(c.moveToFirst()){
			do{
				Mush m = new Mush();
				m.dbID = c.getLong(c.getColumnIndex("id"));
				m.nameMush = c.getString(c.getColumnIndex("nameMush"));
				m.iconID = c.getInt(c.getColumnIndex("icon_id"));
				m.backgroundColor = c.getInt(c.getColumnIndex("backgroundColor"));
				m.currentTextAttribute = c.getString(c.getColumnIndex("text_attribute"));
				// Kept as the decimal form of the column read as an int, while the MushParam below
				// stores the column's raw string.
				m.currentNumberAttribute = String.valueOf(c.getInt(c.getColumnIndex("number_attribute")));
				m.datetime = c.getLong(c.getColumnIndex("datetime"));
				m.latitude = c.getDouble(c.getColumnIndex("latitude"));
				m.longitude = c.getDouble(c.getColumnIndex("longitude"));
				m.is_custom = 0;
				m.notes = c.getString(c.getColumnIndex("notes"));
				// Null notes become "" so later code can use the string without a null check.
				m.notes = m.notes == null ? "" : m.notes;
				data.add(m);
				MushParam param = new MushParam();
				param.trackID = "-1";
				
				param.existsNumberParam = c.getString(c.getColumnIndex("number_attribute")).equals("") ? false : true;
				
				param.existsTextParam = c.getString(c.getColumnIndex("text_attribute")).equals("") ? false : true;
				
				param.numberParamValue = c.getString(c.getColumnIndex("number_attribute"));
				param.textParamValue = c.getString(c.getColumnIndex("text_attribute"));
				// The group key joins icon id and colour with a hyphen; icon 3 with opaque red
				// colour -65536 gives "3--65536". A new list is created the first time a key is
				// seen, and each later row of that type appends its MushParam to it.
				if(mushParamList.containsKey(String.valueOf(c.getInt(c.getColumnIndex("icon_id")))+"-"+String.valueOf(c.getInt(c.getColumnIndex("backgroundColor"))))){
					mushParamList.get(String.valueOf(c.getInt(c.getColumnIndex("icon_id")))+"-"+String.valueOf(c.getInt(c.getColumnIndex("backgroundColor")))).add(param);
				}else{
					ArrayList<MushParam> params = new ArrayList<MushParam>();
					mushParamList.put(String.valueOf(c.getInt(c.getColumnIndex("icon_id")))+"-"+String.valueOf(c.getInt(c.getColumnIndex("backgroundColor"))), params);
					mushParamList.get(String.valueOf(c.getInt(c.getColumnIndex("icon_id")))+"-"+String.valueOf(c.getInt(c.getColumnIndex("backgroundColor")))).add(param);
				}	
				MushForToolBar mb = new MushForToolBar();
				mb.mushName = m.nameMush;
				mb.color = m.backgroundColor;
				mb.icon_id = m.iconID;
				// Only the first row of a type creates its bar entry. With rows ordered highest id
				// first, the button takes its name from the newest find of that type.
				if(!mushes.containsKey(mb.icon_id.toString()+"-"+mb.color.toString())){
					mushes.put(mb.icon_id.toString()+"-"+mb.color.toString(), mb);
				}
			}while(c.moveToNext());
		}
		
		// The cursor, database and helper are closed before the UI is filled, since every value
		// needed is already copied into data and mushParamList.
		c.close();
		db.close();
		dbh.close();
		// A fresh adapter over the refilled data. FilterChanged, called from BuildFilterBar,
		// iterates this adapter's data, so the adapter must be set before the bar is built.
		adapter = new AllMushesAdapter(this, data);
		list.setAdapter(adapter);
		BuildFilterBar(mushes);
		super.onResume();
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		        case android.R.id.home:
		            finish();
		            break;		        
		        case MENU_ITEM_SETTINGS:
		        	startActivity(new Intent(this, MyPreference.class));
		        	break;
		}
		return super.onOptionsItemSelected(item);
	}			
		
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // The settings item is always shown on the action bar.
	    menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.settings).setIcon(R.drawable.settings).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);		
	    return true;
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if((lastParamMushButtonClicked != null) && lastParamMushButtonClicked.paramsBarIsVisible){
			onLongClick(lastClickedButton);
		}else{
			final Mush mush = ((Mush)view.getTag());
			
	    	// Photos of a find are the files in MainActivity.picturePath whose names start with
	    	// its database id and an underscore. For id 42, "42_1.jpg" matches but "420_1.jpg"
	    	// does not, because the underscore ends the prefix.
	    	final File photos[] = new File(MainActivity.picturePath).listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {	
				return pathname.getName().startsWith(mush.dbID+"_");
				}
			});
	    	
	    	// File.listFiles returns null when the folder does not exist or cannot be read. That
	    	// case is handled like having no photos, and the map opens directly.
	    	if(photos != null && photos.length > 0){
				AlertDialog.Builder d = new AlertDialog.Builder(this);
				d.setMessage(getString(R.string.look_mush_as)).
				
				setPositiveButton(getString(R.string.look_as_photo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String filesName[] = new String[photos.length];	
						// With a single photo no list is shown, and the image viewer opens on it
						// at once.
						if(photos.length != 1){					
						// Sorted like the names below, so a picked name opens its own file.
						Arrays.sort(photos);
						for(int i = 0;  i < photos.length; i++){
							filesName[i] = photos[i].getName();						
						}						
						
						Arrays.sort(filesName);
						
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(AllMushesActivity.this, android.R.layout.simple_list_item_1, filesName);							
						
						AlertDialog.Builder d = new AlertDialog.Builder(AllMushesActivity.this);
						d.setTitle(getString(R.string.view_image)).				
						setAdapter(adapter, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Each entry opens its file through an ACTION_VIEW intent with a
								// file URI and an image type.
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								Uri uri = Uri.parse("file://"+photos[which].getAbsolutePath());
								intent.setDataAndType(uri, "image/*");
								startActivity(intent);
							}
						}).show();
							
						}else{
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							Uri uri = Uri.parse("file://"+photos[0].getAbsolutePath());
							intent.setDataAndType(uri, "image/*");
							startActivity(intent);
						}
					}
				}).setNegativeButton(getString(R.string.look_on_map), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The find itself is passed as the "mush" extra for OneMarkerActivity to
						// show.
						Intent i = new Intent(AllMushesActivity.this, OneMarkerActivity.class);
				        i.putExtra("mush", mush);
				        startActivity(i);
					}
				}).show();
	    	}else{
	    		Intent i = new Intent(AllMushesActivity.this, OneMarkerActivity.class);
		        i.putExtra("mush", mush);
		        startActivity(i);
	    	}
		}
	}		
	
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v,
	      ContextMenu.ContextMenuInfo menuInfo) {
	    // Built for each view registered with registerForContextMenu, which here are the
	    // text-value buttons of the open params panel.
	    menu.add(0, MENU_ITEM_MARK_ALL, 1, getString(R.string.mark_all));
	    menu.add(0, MENU_ITEM_UNMARK_ALL, 1, getString(R.string.unmark_all));
	    super.onCreateContextMenu(menu, v, menuInfo);
	  } 
	  
	  @Override
	  public boolean onContextItemSelected(android.view.MenuItem item) {
		  // The stored filter of the type whose panel is open. The items below change both that
		  // filter's textParams list and the TextParamButton objects behind the shown buttons.
		  MushFilter mf = mushesFilters.get(lastParamMushButtonClicked.icon_id.toString()+"-"+lastParamMushButtonClicked.color.toString());
		  
		  switch(item.getItemId())
	      {		
		  	case MENU_ITEM_MARK_ALL:			  		  	
						  		  	
		  		// Marking every text value excludes all of them. A value is added to the stored
		  		// list only if it is not already there, so repeated marking adds no duplicates.
		  		for(String paramName: lastParamMushButtonClicked.textParams.keySet()){		  			
					TextParamButton btn = lastParamMushButtonClicked.textParams.get(paramName);
					// The empty value has no button (selfRef stays null), so it is not marked.
					if(btn.selfRef == null) continue;
					LayerDrawable ld = (LayerDrawable)((ImageView)btn.selfRef).getDrawable();
					ld.getDrawable(1).setAlpha(255);
					btn.isChecked = true;
					if(mf != null && mf.textParams.indexOf(paramName) == -1){
						mf.textParams.add(paramName);
					}
				}
		  		// Both calls refresh the bar's parameter marker and then the list's visibility
		  		// after the change.
		  		isParamsFilterPresent();
		  		FilterChanged();
				break;
				
		  	case MENU_ITEM_UNMARK_ALL:		  		
		  		// Unmarking clears the stored list in one step, then clears the check and marker
		  		// of every shown button.
		  		mf.textParams.clear();
		  		
		  		for(String paramName: lastParamMushButtonClicked.textParams.keySet()){		  			
					TextParamButton btn = lastParamMushButtonClicked.textParams.get(paramName);
					if(btn.selfRef == null) continue;
					LayerDrawable ld = (LayerDrawable)((ImageView)btn.selfRef).getDrawable();
					ld.getDrawable(1).setAlpha(0);
					btn.isChecked = false;
				}
		  		isParamsFilterPresent();
		  		FilterChanged();
				break;				
				
	      }
	      return super.onContextItemSelected(item);
	  }
	  
	  /**
	   * Rebuilds the bottom bar from the given types, restoring each button's state from
	   * mushesFilters and creating an empty filter for a type seen for the first time. For each
	   * type it builds the TextParamButton map of distinct text values and a layered icon tinted
	   * with the type's colour, then applies the filters to the list.
	   */
	  @SuppressLint("InflateParams") 
	  public void BuildFilterBar(HashMap<String, MushForToolBar> mushes){
			HashMap<String, MushForToolBar> allTypeMushes = new HashMap<String, MushForToolBar>();		
			
			((ViewGroup)findViewById(R.id.bottom_bar)).removeAllViews();
			
			for(String key: mushes.keySet()){
				MushForToolBar mush = mushes.get(key);
				
				if(!allTypeMushes.containsKey(mushes.get(key).icon_id.toString()+"-"+mushes.get(key).color.toString())){
					allTypeMushes.put(mushes.get(key).icon_id.toString()+"-"+mushes.get(key).color.toString(), mushes.get(key));
				}
				
				// Keys of mushes are built as "iconId-color", so the key used for put is the same
				// string as the one checked here.
				if(!mushesFilters.containsKey(mushes.get(key).icon_id.toString()+"-"+mushes.get(key).color.toString())){
					MushFilter mfilter = new MushFilter();
					mushesFilters.put(key, mfilter);
				}
				
				MushFilter mf = mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString());
				if(mf != null){
					mush.isMainFilter = mf.isMainFilter;
					// -1 in the stored filter means no bound is set, so the button keeps its own
					// default of -1.
					if(mf.maxNumber != -1){
						mush.numberParamTo = mf.maxNumber;						
					}
					if(mf.minNumber != -1){
						mush.numberParamFrom = mf.minNumber;
					}
					
					// Stored positions are indexes into the sorted distinct numbers of the type;
					// onLongClick uses them to mark and scroll to the chosen button.
					mush.numberParamFromButtonPosition = mf.numberParamFromButtonPosition;
					mush.numberParamToButtonPosition = mf.numberParamToButtonPosition;
					
				}	
				
				LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button_2, null);
				ImageView v = (ImageView)l.getChildAt(0);
				ArrayList<String> textParams = new ArrayList<String>();
				
				// Makes one TextParamButton per distinct text value of the type, the empty value
				// included, and checks a value again when the stored filter lists it. Each button
				// points to the bar button v, so its owning type can be found from it.
				for(MushParam m: mushParamList.get(mushes.get(key).icon_id.toString()+"-"+mushes.get(key).color.toString())){
					if(textParams.indexOf(m.textParamValue) == -1){
						textParams.add(m.textParamValue);
						TextParamButton t = new TextParamButton();
						if(mf != null){							
							if(mf.textParams.indexOf(m.textParamValue) >= 0){
								t.isChecked = true;
							}
						}else{
							t.isChecked = false;
						}
						t.paramValue = m.textParamValue;
						t.parentFilterButton = v;
						mush.textParams.put(m.textParamValue, t);
					}
				}
				
				
				Collections.sort(textParams);	
				int intColor = mushes.get(key).color;
				
				v.setTag(mushes.get(key));
				v.setId(Math.abs(mush.icon_id+ mush.color));
				v.setOnClickListener(this);
				v.setOnLongClickListener(this);
				// The image is taken out of the inflated wrapper because a view that has a parent
				// cannot be added to another ViewGroup.
				l.removeAllViews();
				// The layers set here are the type icon, an exclusion marker and a
				// parameter-filter marker, all tinted with the type's colour. Drawable 1 is shown
				// for an excluded type, and drawable 2 when any parameter filter is set.
				LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_toolbar_item_marker);
				int drawableResourceId = getResources().getIdentifier("mush"+mush.icon_id.toString()+"_toolbar", "drawable", getPackageName());
				Bitmap newBitmap = Utils.changeColor2(BitmapFactory.decodeResource(getResources(), drawableResourceId), intColor);																					
				ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(null, newBitmap));
				
				newBitmap = Utils.changeColor2(BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude), intColor);
				ld.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null, newBitmap));
				
				Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_param_filter_present_red);
				Utils.changeColor2(baseBitmap, intColor);
				ld.setDrawableByLayerId(R.id.layer_3, new BitmapDrawable(null, baseBitmap));
				
				if(isMainFilter(mush)){
					ld.getDrawable(1).setAlpha(255);
				}else{
					ld.getDrawable(1).setAlpha(0);
				}
				
				if(isPartialFilter(mush)){					
					ld.getDrawable(2).setAlpha(255);
				}else{
					ld.getDrawable(2).setAlpha(0);
				}
				
				v.setImageDrawable(ld);
				((ViewGroup)findViewById(R.id.bottom_bar)).addView(v);
			}
			
			// Applies the restored filters to the freshly loaded list.
			FilterChanged();
			
		}
	  
	    /**
	     * True when the stored filter of the type excludes the whole type; false when there is no
	     * stored filter.
	     */
	    public Boolean isMainFilter(MushForToolBar mush){
	    	Boolean res = false;
	    	MushFilter mf = mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString());
	    	if(mf != null){
	    		res = mf.isMainFilter;
	    	}
	    	return res;
	    }
	    
	    /**
	     * True when the stored filter of the type sets a lower bound, an upper bound or at least
	     * one text value; false when there is no stored filter.
	     */
	    public Boolean isPartialFilter(MushForToolBar mush){
	    	Boolean res = false;
	    	MushFilter mf = mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString());
	    	if(mf != null){
	    		res = (((mf.minNumber != -1) || (mf.maxNumber != -1) || (mf.textParams.size() != 0))) ? true : false; 
	    	}	    	
	    	return res;
	    }
		
		
		/**
		 * Opens or closes the shared params panel for the pressed type, rebuilding its number and
		 * text buttons from mushParamList and the type's current choices. An excluded type gets no
		 * panel: the method returns false and the press is not consumed. Pressing a different type
		 * while the panel is open marks the old type's panel closed, so the new type takes the
		 * opening branch and the panel is refilled with its buttons.
		 */
		@Override
		public boolean onLongClick(View v) {
			lastParamMushButtonClicked = (MushForToolBar)v.getTag();
			lastParamMushButtonClicked.buttonPosition = ((ViewGroup)v.getParent()).indexOfChild(v);
			if(!lastParamMushButtonClicked.isMainFilter){
				final MushForToolBar mush = lastParamMushButtonClicked; 
				if((lastClickedButton != null) && (!lastClickedButton.equals(v))){
					MushForToolBar last = ((MushForToolBar)lastClickedButton.getTag());
					if(last.paramsBarIsVisible){
						last.paramsBarIsVisible = false;
					}
				}
				((TextView)findViewById(R.id.texts_parameters)).setText(mush.mushName + " - "+getString(R.string.text_parameters));
				((TextView)findViewById(R.id.numbers_parameters)).setText(mush.mushName + " - "+getString(R.string.numbers_parameters));
				
				ArrayList<Integer> numberParams = new ArrayList<Integer>();
				ArrayList<String> textParams = new ArrayList<String>();
				
				HashMap<String, ArrayList<MushParam>> list = mushParamList;
				
				final View view = findViewById(R.id.bottom_bar_attributes_container);
				
				// Distinct non-empty text values and distinct numbers of the type are gathered
				// from all of its rows; a number stored as text is parsed with Integer.valueOf.
				for(MushParam m: list.get(mush.icon_id.toString()+"-"+mush.color.toString())){					
					if((textParams.indexOf(m.textParamValue) == -1) && (!m.textParamValue.equals(""))){
						textParams.add(m.textParamValue);
					}
					
					if(!m.numberParamValue.equals("")){
						if(numberParams.indexOf(Integer.valueOf(m.numberParamValue)) == -1){
							numberParams.add(Integer.valueOf(m.numberParamValue));
						}
					}																												
				}
				
				// Both lists are sorted ascending, so a saved button position points into the same
				// order each time, as long as the set of numbers of the type has not changed.
				Collections.sort(numberParams);
				Collections.sort(textParams);
				
				final LinearLayout n_from = (LinearLayout) findViewById(R.id.bottom_bar_number_attribute_from);
				final LinearLayout n_to = (LinearLayout) findViewById(R.id.bottom_bar_number_attribute_to);
				
				HorizontalScrollView scrollViewFrom = ((HorizontalScrollView)n_from.getParent());
				HorizontalScrollView scrollViewTo = ((HorizontalScrollView)n_to.getParent());
				
				LinearLayout t = (LinearLayout) findViewById(R.id.bottom_bar_text_attribute);
				
				// Buttons from the previous opening are removed before the new ones are added.
				n_from.removeAllViews();
				n_to.removeAllViews();
				t.removeAllViews();
				
				int i = 0;
				
				// Each number gets a button in the "from" row and one in the "to" row at the same
				// index. Numbers 3, 5 and 8 give indexes 0 to 2 in both rows, and a stored
				// from-position of 1 checks the "from 5" button.
				for(Integer nParam: numberParams){
					
					LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button_2, n_from, false);
					ImageView iv = (ImageView)l.getChildAt(0);								
					l.removeAllViews();
					
					// Each button shows its value drawn in the type's colour on an empty toolbar
					// bitmap; its exclusion layer stays visible only when the button is checked.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tool_bar_empty);
					bitmap = drawTextOnBitmap(bitmap, nParam.toString(), mush.color);
					LayerDrawable fromLayer = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_number_param);
					fromLayer.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(getResources(), bitmap));
					
					Bitmap fromBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude_small);
					fromLayer.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null, fromBaseBitmap));
					
					NumberParamButton fromParam = new NumberParamButton();
					fromParam.isChecked = i == mush.numberParamFromButtonPosition;
					fromParam.value = nParam;
					
					if(!fromParam.isChecked){
						fromLayer.getDrawable(1).setAlpha(0);
					}
					
					iv.setImageDrawable(fromLayer);
					// The tag carries the button's number and check state, which the click
					// listeners read and replace.
					iv.setTag(fromParam);
					iv.setOnClickListener(numberParamFromButtonClickListener);
					
					n_from.addView(iv);								
					
					LinearLayout toButtonLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button_2, n_to, false);
					ImageView toImageView = (ImageView)toButtonLayout.getChildAt(0);								
					toButtonLayout.removeAllViews();
					
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tool_bar_empty);
					bitmap = drawTextOnBitmap(bitmap, nParam.toString(), mush.color);								 		
					
					toImageView.setOnClickListener(numberParamToButtonClickListener);
					
					LayerDrawable toLayer = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_number_param);
					toLayer.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(getResources(), bitmap));

					Bitmap toBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude_small);								
					toLayer.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null, toBaseBitmap));
					
					NumberParamButton toParam = new NumberParamButton();								
					toParam.isChecked = i == mush.numberParamToButtonPosition;								
					toParam.value = nParam;
					
					if(!toParam.isChecked){
						toLayer.getDrawable(1).setAlpha(0);
					}
					
					toImageView.setImageDrawable(toLayer);
					toImageView.setTag(toParam);
					
					n_to.addView(toImageView);
					
					i++;								
				}
				
				// Text buttons are made from the keys of the type's TextParamButton map, skipping
				// the empty value, so a find with no text value never gets a button.
				for(final String tParam: mush.textParams.keySet()){
					if(!tParam.equals("")){
								LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button_2, t, false);
								ImageView iv = (ImageView)l.getChildAt(0);
								l.removeAllViews();
								
								Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tool_bar_empty);
								bitmap = drawTextOnBitmap(bitmap, tParam, mush.color);
								LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_text_param);
								ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(getResources(), bitmap));
								
								Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude_small);
								ld.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null, baseBitmap));
								
								// A long press on a text button opens the mark-all and unmark-all
								// menu.
								registerForContextMenu(iv);
								
								TextParamButton p = lastParamMushButtonClicked.textParams.get(tParam);
								// Links the model to its shown view so the context menu items can
								// change its marker.
								p.selfRef = iv;
								
									
								// The tag is the text value itself, which
								// textParamButtonClickListener uses as the key into the type's
								// map.
								iv.setTag(tParam);								
								if(!p.isChecked){
									ld.getDrawable(1).setAlpha(0);										
								}
								
								iv.setOnClickListener(textParamButtonClickListener);
								
								iv.setImageDrawable(ld);
								t.addView(iv);
					}			
				}
				
				// The panel toggles. If it was open for this type it slides away; otherwise each
				// section is shown or hidden by its content before the panel slides in.
				if(mush.paramsBarIsVisible){
					mush.paramsBarIsVisible = false;
					Animation anim = AnimationUtils.loadAnimation(AllMushesActivity.this, R.anim.text_attribute_hide);
					view.startAnimation(anim);	
				}else{
					mush.paramsBarIsVisible = true;
					
					// A number row with no buttons is hidden together with its label, and the
					// numbers header is hidden only when both rows are.
					if(n_from.getChildCount() == 0){
						scrollViewFrom.setVisibility(View.GONE);
					}else{
						scrollViewFrom.setVisibility(View.VISIBLE);
					}
					
					if(n_to.getChildCount() == 0){
						scrollViewTo.setVisibility(View.GONE);
					}else{
						scrollViewTo.setVisibility(View.VISIBLE);
					}
					
					if((scrollViewFrom.getVisibility() == View.GONE) && (scrollViewTo.getVisibility() == View.GONE)){
						findViewById(R.id.numbers_parameters).setVisibility(View.GONE);
					}else{
						findViewById(R.id.numbers_parameters).setVisibility(View.VISIBLE);
					}
					
					if(scrollViewFrom.getVisibility() == View.GONE){
						findViewById(R.id.lbGreaterOrEqual).setVisibility(View.GONE);
					}else{
						findViewById(R.id.lbGreaterOrEqual).setVisibility(View.VISIBLE);
					}
					
					if(scrollViewTo.getVisibility() == View.GONE){
						findViewById(R.id.lbLessOrEqual).setVisibility(View.GONE);
					}else{
						findViewById(R.id.lbLessOrEqual).setVisibility(View.VISIBLE);
					}
					
					if(t.getChildCount() == 0){						
						((ViewGroup)t.getParent()).setVisibility(View.GONE);
						findViewById(R.id.texts_parameters).setVisibility(View.GONE);					
					}else{
						((ViewGroup)t.getParent()).setVisibility(View.VISIBLE);
						findViewById(R.id.texts_parameters).setVisibility(View.VISIBLE);
					}
					
					// With neither text nor number buttons there is nothing to filter by, which
					// the toast tells the user; the panel still opens.
					if((findViewById(R.id.texts_parameters).getVisibility() == View.GONE) && (findViewById(R.id.numbers_parameters).getVisibility() == View.GONE)){
						Toast.makeText(this, getString(R.string.no_params_for_filter), Toast.LENGTH_SHORT).show();
					}
					
					if(mush.numberParamFromButtonPosition != -1){
						final int fromPosition = mush.numberParamFromButtonPosition;
						final LinearLayout fromLayout = n_from;
						final HorizontalScrollView fromScrollView = scrollViewFrom;				
						// The scroll to the checked "from" button is posted to run after this
						// method returns, when the newly added buttons can have their positions.
						// With no checked button, the row is scrolled back to the start.
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								View bt = fromLayout.getChildAt(fromPosition);
								// A saved position past the buttons (finds were deleted) leaves the scroll as it is.
								if(bt != null) fromScrollView.scrollTo(bt.getLeft(), 0);										
							}
						});
					}else{
						scrollViewFrom.scrollTo(0, 0);
					}
					
					// Same handling for the "to" row.
					if(mush.numberParamToButtonPosition != -1){
						final int toPosition = mush.numberParamToButtonPosition;
						final LinearLayout toLayout = n_to;
						final HorizontalScrollView toScrollView = scrollViewTo;				
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								View bt = toLayout.getChildAt(toPosition);
								if(bt != null) toScrollView.scrollTo(bt.getLeft(), 0);										
							}
						});
					}else{
						scrollViewTo.scrollTo(0, 0);
					}						
					
					Animation anim = AnimationUtils.loadAnimation(AllMushesActivity.this, R.anim.text_attribute_popup);
					view.startAnimation(anim);
				}			
				// Remembered so a later tap on the list or a resume can close this panel again.
				lastClickedButton = v;
				return true;
			}
			return false;
		}
	
		/**
		 * A tap on a bar button excludes its whole type or brings it back. If the type's panel is
		 * open when it becomes excluded, the panel is closed, since onLongClick refuses excluded
		 * types. The new state is stored in the type's filter before the list is refiltered.
		 */
		@Override
		public void onClick(View v) {			
			MushForToolBar mush = ((MushForToolBar)v.getTag());	
			mush.isMainFilter = !mush.isMainFilter;
			
			if(mush.equals(lastParamMushButtonClicked)){				
				if(mush.isMainFilter && mush.paramsBarIsVisible){
					mush.paramsBarIsVisible = false;
					View view = findViewById(R.id.bottom_bar_attributes_container);
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.text_attribute_hide);
					view.startAnimation(anim);	
				}
			}
			
			LayerDrawable ld = (LayerDrawable)((ImageView)v).getDrawable();
			((ImageView)v).setImageDrawable(ld);
			
			if(mush.isMainFilter){
				ld.getDrawable(1).setAlpha(255);
				
			}else{
				ld.getDrawable(1).setAlpha(0);
			}
			 
			MushFilter mf = mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString());
			if(mf != null){
				mf.isMainFilter = mush.isMainFilter;
				mushesFilters.put(mush.icon_id.toString()+" - "+mush.color.toString(), mf);
			}
			
			FilterChanged();
		}	
		
		/**
		 * Toggles one text value of the type whose panel is open; as FilterChanged shows, a
		 * checked value hides the finds with that text value. The check state and the stored
		 * filter's list are updated together, then the markers and the list.
		 */
		View.OnClickListener textParamButtonClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayerDrawable ld = (LayerDrawable)((ImageView)v).getDrawable();
				((ImageView)v).setImageDrawable(ld);
				
				// The map lookup uses the tag set in onLongClick.
				TextParamButton param = lastParamMushButtonClicked.textParams.get( (String) v.getTag());
				
				MushForToolBar parentButton = ((MushForToolBar) param.parentFilterButton.getTag());
				TextParamButton parentParam = parentButton.textParams.get(param.paramValue);
				
				TextParamButton newTextParam = new TextParamButton();
				newTextParam.isChecked = !parentParam.isChecked;
				newTextParam.paramValue = parentParam.paramValue;
				newTextParam.parentFilterButton = parentParam.parentFilterButton;
				
				parentParam = newTextParam;
				
				if(!param.isChecked){
					ld.getDrawable(1).setAlpha(255);
					param.isChecked = true;
				}else{
					param.isChecked = false;
					ld.getDrawable(1).setAlpha(0);
				}
				
				// A value is added when checked and removed when unchecked, so the stored list
				// follows the buttons' check state.
				MushFilter mf = mushesFilters.get(lastParamMushButtonClicked.icon_id.toString()+"-"+lastParamMushButtonClicked.color.toString());
				if(mf != null){
					if(param.isChecked){
						mf.textParams.add(parentParam.paramValue);
					}else{
						mf.textParams.remove(parentParam.paramValue);
					}
				}
				isParamsFilterPresent();
				FilterChanged();
				 
			}
		};
		
		/**
		 * Chooses the lower bound for the open type, with at most one "from" button checked.
		 * Tapping the checked button clears the bound to -1. Tapping another checks it and
		 * unchecks every other "from" button, and the choice is written to both the toolbar entry
		 * and the stored filter.
		 */
		View.OnClickListener numberParamFromButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				
				ViewGroup view = ((ViewGroup)findViewById(R.id.bottom_bar_number_attribute_from));
				int position = -1;
				// The button's index in its row is what is stored, so the panel can mark it again
				// when reopened.
				for(int i = 0; i < view.getChildCount(); i++){
					if(view.getChildAt(i).equals(v)){
						position = i;
						break;
					}
				}
				
				// Bound and position are set first and reset to -1 below if the tap unchecks the
				// button.
				NumberParamButton param = (NumberParamButton)v.getTag();
				lastParamMushButtonClicked.numberParamFrom = param.value;		
				lastParamMushButtonClicked.numberParamFromButtonPosition = position;
				
				NumberParamButton newParam = new NumberParamButton();
				newParam.isChecked = param.isChecked;
				newParam.value = param.value;
				
				if(newParam.isChecked){					
					newParam.isChecked = !newParam.isChecked;
					LayerDrawable ld = (LayerDrawable)((ImageView)v).getDrawable();					
					ld.getDrawable(1).setAlpha(0);
					lastParamMushButtonClicked.numberParamFrom = -1;
					lastParamMushButtonClicked.numberParamFromButtonPosition = -1;
					
				}else{					
					newParam.isChecked = !newParam.isChecked;
					LayerDrawable ld = (LayerDrawable)((ImageView)v).getDrawable();					
					ld.getDrawable(1).setAlpha(255);
					
					// Checking one button clears the check flag and marker of all the others in
					// the row.
					for(int i = 0; i < view.getChildCount(); i++){
						ImageView img = ((ImageView)view.getChildAt(i));
						if(!img.equals(v)){							
							NumberParamButton pr = (NumberParamButton)img.getTag();
							pr.isChecked = false;							
							LayerDrawable otherLayer = (LayerDrawable)((ImageView)view.getChildAt(i)).getDrawable();
							otherLayer.getDrawable(1).setAlpha(0);
						}
					}
				}
				
				
				// Example: with numbers 3, 5 and 8, tapping "from 5" stores minNumber 5 and
				// position 1; tapping it again stores -1 for both.
				MushFilter mf = mushesFilters.get(lastParamMushButtonClicked.icon_id.toString()+"-"+lastParamMushButtonClicked.color.toString());
				if(mf != null){
					if(newParam.isChecked){
						mf.minNumber = param.value;	
					  	mf.numberParamFromButtonPosition = position;
					}else{
						mf.minNumber = -1;	
					  	mf.numberParamFromButtonPosition = -1;
					}
				}
				
				// The tag is replaced by an object with the new state, so the next tap on this
				// button reads it.
				v.setTag(newParam);
				
				isParamsFilterPresent();
				FilterChanged();
			}
		};
		
		/**
		 * Same as the "from" listener, but for the upper bound, kept in numberParamTo, maxNumber
		 * and the "to" positions.
		 */
		View.OnClickListener numberParamToButtonClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ViewGroup view = ((ViewGroup)findViewById(R.id.bottom_bar_number_attribute_to));
				int position = -1;
				for(int i = 0; i < view.getChildCount(); i++){
					if(view.getChildAt(i).equals(v)){
						position = i;
						break;
					}
				}				
				
				lastParamMushButtonClicked.numberParamToButtonPosition = position;
				NumberParamButton param = (NumberParamButton)v.getTag();
				lastParamMushButtonClicked.numberParamTo = param.value;	
				
				NumberParamButton newParam = new NumberParamButton();
				newParam.isChecked = param.isChecked;
				newParam.value = param.value;
				
				if(newParam.isChecked){					
					newParam.isChecked = !newParam.isChecked;
					LayerDrawable ld = (LayerDrawable)((ImageView)v).getDrawable();					
					ld.getDrawable(1).setAlpha(0);
					lastParamMushButtonClicked.numberParamTo = -1;
					lastParamMushButtonClicked.numberParamToButtonPosition = -1;
					
				}else{					
					newParam.isChecked = !newParam.isChecked;
					LayerDrawable ld = (LayerDrawable)((ImageView)v).getDrawable();					
					ld.getDrawable(1).setAlpha(255);
					
					for(int i = 0; i < view.getChildCount(); i++){
						ImageView img = ((ImageView)view.getChildAt(i));
						if(!img.equals(v)){							
							NumberParamButton pr = (NumberParamButton)img.getTag();
							pr.isChecked = false;							
							LayerDrawable otherLayer = (LayerDrawable)((ImageView)view.getChildAt(i)).getDrawable();
							otherLayer.getDrawable(1).setAlpha(0);
						}
					}
				}	
				
				MushFilter mf = mushesFilters.get(lastParamMushButtonClicked.icon_id.toString()+"-"+lastParamMushButtonClicked.color.toString());
				if(mf != null){
					if(newParam.isChecked){
						mf.maxNumber = param.value;	
					  	mf.numberParamToButtonPosition = position;
					}else{
						mf.maxNumber = -1;	
					  	mf.numberParamToButtonPosition = -1;
					}
				}
				
				v.setTag(newParam);
				isParamsFilterPresent();
				FilterChanged();			
			}
		};
		
		/**
		 * Returns a copy of the bitmap with the text drawn centred on it in the given colour at
		 * 14dp; the original bitmap is not drawn on.
		 */
		public Bitmap drawTextOnBitmap(Bitmap originalBitmap, String text, int color){
			
			float scale = getResources().getDisplayMetrics().density;			
			// getConfig returns null for a config it cannot name, and ARGB_8888 is used for the
			// copy then.
			Bitmap.Config bitmapConfig = originalBitmap.getConfig();
			if(bitmapConfig == null){
				bitmapConfig = Bitmap.Config.ARGB_8888;
			}
		    
		    // The copy is made mutable because a Canvas can only draw on a mutable bitmap, and
		    // BitmapFactory decodes resources as immutable by default.
		    Bitmap bitmap = originalBitmap.copy(bitmapConfig, true);		    
		    Canvas canvas = new Canvas(bitmap);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    paint.setColor(color);
		    // 14 is scaled by the screen density, for example 28 pixels at density 2.
		    paint.setTextSize(14 * scale);		    
		    Rect rectText = new Rect();
		    paint.getTextBounds(text, 0, text.length(), rectText);
		    // The text box is centred with integer halves. On a 96-pixel-wide bitmap with
		    // 40-pixel-wide text, x is 48 - 20 = 28, and the baseline sits half the text height
		    // below the middle.
		    canvas.drawText(text, bitmap.getWidth()/2 - (rectText.width()/2), bitmap.getHeight()/2 + (rectText.height()/2), paint);
			
		    return bitmap;
		}
		
		/**
		 * Shows the parameter marker (drawable 2) on each bar button whose type has a checked text
		 * value or a number bound, and hides it otherwise. It reads the toolbar entries, not
		 * mushesFilters, so those must be up to date before it is called.
		 */
		public void isParamsFilterPresent(){
			ViewGroup view = (ViewGroup)findViewById(R.id.bottom_bar);
			for(int i = 0; i <view.getChildCount(); i++){
				ImageView img = (ImageView)view.getChildAt(i);
				MushForToolBar mush = (MushForToolBar) img.getTag();
				boolean fl = false;
				
				for(String paramName: mush.textParams.keySet()){
					TextParamButton param = mush.textParams.get(paramName);
					if(param.isChecked){
						fl = true;
						break;
					}
				}
				
				if(!fl){
					// Without a checked text value, either bound being set is enough.
					fl = ((mush.numberParamFrom == -1) && (mush.numberParamTo == -1)) ? false : true; 		
				}
				
				LayerDrawable ld = (LayerDrawable)(img).getDrawable();
						img.setImageDrawable(ld);
						
						if(fl){					
							ld.getDrawable(2).setAlpha(255);
						}else{
							ld.getDrawable(2).setAlpha(0);
						}
						
			}
		}
	    
	    /**
	     * Recomputes the visible flag of every non-custom find from the bar buttons and refreshes
	     * the list. A find of an excluded type gets 0. Otherwise it stays visible unless its text
	     * value is checked or its number lies outside the chosen bounds, both of which are
	     * inclusive.
	     */
	    public void FilterChanged(){
	    	ViewGroup view = (ViewGroup)findViewById(R.id.bottom_bar);
			
	    	for(Mush m : adapter.data){
	    		// Finds loaded in onResume all have is_custom 0, so each of them is filtered here.
	    		if(m.is_custom != 1){	    			
		    		for(int i = 0; i < view.getChildCount(); i++){
		    			ImageView img = ((ImageView)view.getChildAt(i));			
		    			MushForToolBar mush = ((MushForToolBar)img.getTag());		    				    				    				    			
		    			
		    			if(mush.isMainFilter){		    			
			    			// Each find is compared with every bar button by its "iconId-color"
			    			// key, and only the matching button sets its flag.
			    			if(((m.iconID.toString()+"-"+m.backgroundColor.toString())).equals((mush.icon_id.toString()+"-"+mush.color.toString()))){
			    				m.visible = 0;		    				
			    			}    			
		    			}else{
		    				if(((m.iconID.toString()+"-"+m.backgroundColor.toString())).equals((mush.icon_id.toString()+"-"+mush.color.toString()))){
				    			Boolean fl = false;
				    			String textParamName = m.currentTextAttribute;
				    			TextParamButton param = mush.textParams.get(textParamName);
				    			
				    			if(param != null){
				    				// A checked text value means exclusion; a value with no
				    				// TextParamButton leaves the find visible.
				    				fl = param.isChecked ? false : true;			    				
				    			}else{
				    				fl = true;
				    			}
				    			
				    			// Example: from 5 and to 8 keep a find with number 7 and hide one
				    			// with 9; with only from 5 set, 9 stays visible. A find whose text
				    			// value is checked stays hidden whatever its number.
				    			if((m.currentNumberAttribute != null) && (!m.currentNumberAttribute.equals(""))){
				    				Integer numberParam = Integer.valueOf(m.currentNumberAttribute);
				    				
				    				if((mush.numberParamFrom != -1) && (mush.numberParamTo != -1)){
					    				fl = ((numberParam >= mush.numberParamFrom) && (numberParam <= mush.numberParamTo)) && fl;	
					    			}
				    				
				    				if((mush.numberParamFrom != -1) && (mush.numberParamTo == -1)){
				    					fl = (numberParam >= mush.numberParamFrom) && fl;
				    				}
				    				
				    				if((mush.numberParamFrom == -1) && (mush.numberParamTo != -1)){
				    					fl = (numberParam <= mush.numberParamTo) && fl;
				    				}
				    			}		    			
				    			
				    			if(fl){
				    			 	m.visible = 1;
				    			}else{
				    				m.visible = 0;
				    			}
		    				}
		    			}		    			
		    		}
	    		}
	    	}	    	
		      // The adapter is told the data changed, so rows are redrawn with the new flags.
		      adapter.notifyDataSetChanged();
	    }
	    
	    /**
	     * State of one bar button: its type, whether the type is excluded, whether its params
	     * panel is open, its text-value buttons, and its number bounds with their button
	     * positions, where -1 means unset.
	     */
	    public class MushForToolBar{
	    	public String mushName;
	    	public Integer icon_id;
	    	public Integer color;
	    	/**
	    	 * Index of the bar button within the bar, set on each long press.
	    	 */
	    	public int buttonPosition = -1;
	    	public Boolean paramsBarIsVisible = false;
	    	public Boolean isMainFilter = false;	    	
	    	/**
	    	 * Keyed by text value, including the empty value, which gets no shown button.
	    	 */
	    	public HashMap<String, TextParamButton> textParams = new HashMap<String, TextParamButton>();
	    	public int numberParamFrom = -1;
	    	public int numberParamFromButtonPosition = -1;
	    	
	    	public int numberParamTo = -1;
	    	public int numberParamToButtonPosition = -1;
	    }
	    
	    /**
	     * Text and number values of one find, as read from its row; numberParamValue and
	     * textParamValue hold the raw column strings.
	     */
	    public class MushParam{
	    	public String trackID  = "";
	    	public Boolean existsNumberParam = false;
	    	public Boolean existsTextParam = false;
	    	public String numberParamValue = "";
	    	public String textParamValue = "";
	    	public Boolean ignoreNumberParam = true;
	    	public Boolean ignoreTextParam = true;
	    }
	    
	    /**
	     * Model behind one distinct text value of a type. parentFilterButton is the bar button of
	     * that type, and selfRef is the shown panel button, which stays null until the panel has
	     * been built. When isChecked is set, finds with this value are hidden.
	     */
	    public class TextParamButton{
	    	View parentFilterButton = null;
	    	View selfRef = null;	    	
	    	String paramValue = "";
	    	Boolean isChecked = false;	    
	    }
	    
	    /**
	     * Tag of a number button: its value and whether it is the chosen bound.
	     */
	    public class NumberParamButton{
	    	Integer value = -1;
	    	Boolean isChecked = false;
	    }
	    
}
