package com.zalledor.ths;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationListener;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class MapActivity extends AbstractActivity implements View.OnClickListener, View.OnLongClickListener, LocationListener{

	/** Mushrooms **/
	public ImageView btFilter;
	static FragmentMapGoogle fragMapGoogle;
	
	
	/**
	 * Per-text-value state. isChecked controls the exclusion mark, and selfRef is the button last
	 * built for the value.
	 */
	public class TextParamButton {
		View parentFilterButton = null;
		View selfRef = null;
		String paramValue= "";
		Boolean isChecked = false;
	}
	
	/**
	 * Per-number-value button state. A value of -1 means unset.
	 */
	public class NumberParamButton{
		Integer value = -1;
		Boolean isChecked = false;
	}
	
	public static Boolean filterIsPresent = false;
	
	public Boolean isPartialFilter(FragmentMapGoogle.MushForToolBar mush){
		// True only when a filter entry exists for this mush and it has a lower or upper number
		// bound (-1 means unset) or at least one text parameter.
		Boolean res =( 
			(
				MainActivity.mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString()) != null
				&&
				(
					MainActivity.mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString()).minNumber != -1
					||
					MainActivity.mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString()).maxNumber != -1
					||
					MainActivity.mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString()).textParams.size() != 0
				)
			)
		);
		
		return res;
	}
	
	View.OnClickListener textParamButtonClickListener;
	
	View.OnClickListener numberParamFromButtonClickListener;
	
	View.OnClickListener numberParamToButtonClickListener;
	
	
	Dialog dialogListTrips;
	
	public FragmentMapGoogle.MushForToolBar lastParamMushButtonClicked;
	public View lastClickedButton;
	
	Fragment currMapFragment;
	
	@Override
	public boolean onLongClick(View v) {
		
		
		lastParamMushButtonClicked =  (FragmentMapGoogle.MushForToolBar) v.getTag();
		// Remember where the long-pressed button sits in its parent toolbar.
		lastParamMushButtonClicked.buttonPosition = ((ViewGroup)v.getParent()).indexOfChild(v);
		// Long-press only opens the parameter bar for mushes that are not a main filter. Returning
		// false leaves the event unconsumed.
		if (!lastParamMushButtonClicked.isMainFilter) {
		
			FragmentMapGoogle.MushForToolBar mush = lastParamMushButtonClicked;
			if (lastClickedButton != null && !lastClickedButton.equals(v)){
				FragmentMapGoogle.MushForToolBar last = (FragmentMapGoogle.MushForToolBar) v.getTag();
				if (last.paramsBarIsVisible){
					last.paramsBarIsVisible = false;
				} 
			}
			((TextView) findViewById(R.id.texts_parameters)).setText(mush.mushName+" - "+getString(R.string.text_parameters));
			((TextView) findViewById(R.id.numbers_parameters)).setText(mush.mushName+" - "+getString(R.string.numbers_parameters));
		
					
			ArrayList<Integer> numberParams = new ArrayList<Integer>();
			ArrayList<String> textParams= new ArrayList<String>();
			ArrayList<String> trackIds = new ArrayList<String>();
						
			String[] arr;
			arr = MainActivity.trackIds.split(",");
			for (int i = 0; i < arr.length; i++) {
				trackIds.add(arr[i]);
			}
			

			HashMap<String, ArrayList<FragmentMapGoogle.MushParam>> list = null;
			
			if (currMapFragment instanceof FragmentMapGoogle){			
				 list = fragMapGoogle.getListParams();
			}		 
			

			FragmentMapGoogle.MushParam m;
			View view;
			view = (View) findViewById(R.id.bottom_bar_attributes_container);

			Iterator<FragmentMapGoogle.MushParam> ts = (Iterator<FragmentMapGoogle.MushParam>) list.get(mush.icon_id.toString()+"-"+mush.color).iterator();
			while(ts.hasNext()){

				m = ts.next();
				if( (textParams.indexOf(m.textParamValue) == -1) && !m.textParamValue.equals("") ) {
					textParams.add(m.textParamValue);
				}
				// Empty number values are skipped, and duplicates are dropped before sorting. A
				// non-empty value that is not an integer makes Integer.valueOf throw
				// NumberFormatException.
				if( !m.numberParamValue.equals("") && ( (numberParams.indexOf(Integer.valueOf(m.numberParamValue))) == -1 )  ) {
					numberParams.add(Integer.valueOf(m.numberParamValue));
				}
			}

			// Sorting is numeric, so 10 comes after 9.
			Collections.sort(numberParams);
			Collections.sort(textParams);
			LinearLayout n_from = (LinearLayout) findViewById(R.id.bottom_bar_number_attribute_from);
			LinearLayout n_to = (LinearLayout) findViewById(R.id.bottom_bar_number_attribute_to);
			HorizontalScrollView scrollViewFrom  = (HorizontalScrollView) n_from.getParent(); 
			HorizontalScrollView scrollViewTo =  (HorizontalScrollView) n_to.getParent();
			LinearLayout t = (LinearLayout) findViewById(R.id.bottom_bar_text_attribute);
						
			n_from.removeAllViews();
			n_to.removeAllViews();
			
			t.removeAllViews();

			LayerDrawable ld ;
			
			int i = 0;
			
				for (Integer np : numberParams){
					// Each value gets two separate buttons, one in the "from" row and one in the
					// "to" row. A view can have only one parent.
					LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button, n_from, false);
		    		ImageView iv = (ImageView) l.getChildAt(0);
		    		// Detach the inflated ImageView from its template layout. Adding a view that
		    		// still has a parent throws IllegalStateException.
		    		l.removeAllViews();
		    	
		    		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.tool_bar_empty);
		    		image = drawTextOnBitmap(image, np.toString(),mush.color);
		    		
		    		
		    		ld = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_number_param);
		    		ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(getResources(), image));
		    		Bitmap obj = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude_small);
		    		ld.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null,obj));
		    		NumberParamButton pr = new NumberParamButton();
		    		// The index i counts positions in the sorted, de-duplicated value list, so the
		    		// stored from/to positions are indexes into that list. For values 5, 2, 5, 9
		    		// the list is [2, 5, 9], and a position of 1 marks value 5.
		    		pr.isChecked = (i==(mush.numberParamFromButtonPosition));
		    		pr.value = np;
		    		if (!pr.isChecked){
		    			// Layer 1 is the exclusion mark. Alpha 0 hides it while the value is
		    			// unselected.
		    			ld.getDrawable(1).setAlpha(0);
		    		}
		    		
		    		iv.setImageDrawable(ld);
		    		iv.setTag(pr);
		    		iv.setOnClickListener(numberParamFromButtonClickListener);
		    		n_from.addView(iv);
		    		
		    		l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button, n_to, false);
		    		iv = (ImageView) l.getChildAt(0);
		    		l.removeAllViews();
			
		    		image = BitmapFactory.decodeResource(getResources(), R.drawable.tool_bar_empty);
		    		image = drawTextOnBitmap(image, np.toString(),mush.color);

		    		iv.setOnClickListener(numberParamToButtonClickListener);
			
		    		ld = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_number_param);
		    		ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(getResources(), image));
		    		obj = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude_small);
		    		ld.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null,obj));
		    		pr = new NumberParamButton();
		    		pr.isChecked = (i==(mush.numberParamToButtonPosition));
		    		pr.value = np;
		    		if (!pr.isChecked){
		    			ld.getDrawable(1).setAlpha(0);
		    		}
		    		iv.setImageDrawable(ld);
		    		iv.setTag(pr);
		    		n_to.addView(iv);
		    		
		    		i++;
				} 
			
				Iterator it = mush.textParams.keySet().iterator();
				while (it.hasNext()){
					String tParam = (String) it.next();
					// Empty text values get no button.
					if (!tParam.equals("")){
					LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button, t, false);
					ImageView iv = (ImageView) l.getChildAt(0);
					l.removeAllViews();
		    	
					Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.tool_bar_empty);
					image = drawTextOnBitmap(image, tParam,mush.color);		

					ld = (LayerDrawable) getResources().getDrawable(R.drawable.bottom_text_param);
					ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(getResources(), image));
					Bitmap obj = BitmapFactory.decodeResource(getResources(), R.drawable.marker_exclude_small);
					ld.setDrawableByLayerId(R.id.layer_2, new BitmapDrawable(null,obj));

					
					registerForContextMenu(iv);
		    		// Text buttons are built from this mush's own textParams keys, so the lookup
		    		// matches an existing key. Their tag is the text value, while number buttons
		    		// carry a NumberParamButton.
		    		TextParamButton p = lastParamMushButtonClicked.textParams.get(tParam);
		    		p.selfRef = iv;
		    		iv.setTag(tParam);
					if (!p.isChecked){
						ld.getDrawable(1).setAlpha(0);
					}

		    		iv.setOnClickListener(textParamButtonClickListener);
					iv.setImageDrawable(ld);
					t.addView(iv);
					}
				}
							
		
				
			// A long-press toggles the bar: it hides if open and shows if closed. The rows are
			// rebuilt either way.
			if (mush.paramsBarIsVisible){
				mush.paramsBarIsVisible = false;
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.text_attribute_hide);
				view.startAnimation(anim);

			} else {
				mush.paramsBarIsVisible = true;
				// Each empty row is hidden together with its label. If both number rows are empty,
				// the numbers header goes too.
				if (n_from.getChildCount() == 0){
					scrollViewFrom.setVisibility(View.GONE);
				} else 	scrollViewFrom.setVisibility(View.VISIBLE);
				if (n_to.getChildCount() == 0){
					scrollViewTo.setVisibility(View.GONE);
				} else 	scrollViewTo.setVisibility(View.VISIBLE);
				
				if (scrollViewFrom.getVisibility() == View.GONE && scrollViewTo.getVisibility() == View.GONE){
					findViewById(R.id.numbers_parameters).setVisibility(View.GONE);
				} else {
					findViewById(R.id.numbers_parameters).setVisibility(View.VISIBLE);
				}
				
				if (scrollViewFrom.getVisibility() == View.GONE){
					findViewById(R.id.lbGreaterOrEqual).setVisibility(View.GONE);
				} else 	findViewById(R.id.lbGreaterOrEqual).setVisibility(View.VISIBLE);
				if (scrollViewTo .getVisibility() == View.GONE){
					findViewById(R.id.lbLessOrEqual).setVisibility(View.GONE);
				} else 	findViewById(R.id.lbLessOrEqual).setVisibility(View.VISIBLE);
				if (t.getChildCount() == 0){
					((ViewGroup) t.getParent()).setVisibility(View.GONE);
					findViewById(R.id.texts_parameters).setVisibility(View.GONE);
				} else {
					((ViewGroup) t.getParent()).setVisibility(View.VISIBLE);	
					findViewById(R.id.texts_parameters).setVisibility(View.VISIBLE);
				}
				// A toast tells the user when this mush has no number or text parameters at all.
				if (findViewById(R.id.texts_parameters).getVisibility() == View.GONE && findViewById(R.id.numbers_parameters).getVisibility() == View.GONE) {
					Toast.makeText(this, getString(R.string.no_params_for_filter), Toast.LENGTH_SHORT).show();
				}
				// A position of -1 means no bound is selected, so the row scrolls back to its
				// start.
				if (mush.numberParamFromButtonPosition != -1){
					int _from = mush.numberParamFromButtonPosition;
					LinearLayout _n_from = n_from;
					HorizontalScrollView _scrollViewFrom = scrollViewFrom;
					
					// scroll after layout so the selected button has its position
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							View bt = _n_from.getChildAt(_from);
							_scrollViewFrom.scrollTo(bt.getLeft(),0);
						}
					});
					
				} else scrollViewFrom.scrollTo(0, 0);
				if (mush.numberParamToButtonPosition != -1){
					int _to = mush.numberParamToButtonPosition;
					LinearLayout _n_to = n_to;
					HorizontalScrollView _scrollViewTo =  scrollViewTo;
					
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							View bt = _n_to.getChildAt(_to);
							_scrollViewTo.scrollTo(bt.getLeft(),0);
						}
					});
					
				} else scrollViewTo.scrollTo(0, 0);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.text_attribute_popup);
				view.startAnimation(anim);
			}
			// Recorded only for non-main-filter long-presses, after the bar has been built.
			lastClickedButton = v;
			return true;
		} 
		return false;
	}

	
	@Override
	public void onClick(View v) {
		

		
		FragmentMapGoogle.MushForToolBar mush = (FragmentMapGoogle.MushForToolBar) v.getTag();
		// A tap toggles the main filter flag.
		mush.isMainFilter = !mush.isMainFilter;
			
		// A mush that has just become a main filter closes its open parameter bar, because
		// long-press does not serve main filters.
		if (mush.equals(lastParamMushButtonClicked) && mush.isMainFilter && mush.paramsBarIsVisible)	{
				mush.paramsBarIsVisible = false;
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.text_attribute_hide);
				findViewById(R.id.bottom_bar_attributes_container).startAnimation(anim);
		}
		boolean state = mush.isMainFilter;
		LayerDrawable ld = (LayerDrawable) ((ImageView) v).getDrawable();
		((ImageView) v).setImageDrawable(ld);
		
		// Layer 1 of the toolbar button marks the main filter state.
		if (state) {
			ld.getDrawable(1).setAlpha(255);
		} else 
			ld.getDrawable(1).setAlpha(0);

						
		MushFilter mf = MainActivity.mushesFilters.get(mush.icon_id.toString()+"-"+mush.color.toString());
		// Mushes without an entry in the shared filter map only have their button updated here.
		if (mf != null){
			mf.isMainFilter = mush.isMainFilter;
			MainActivity.mushesFilters.put(mush.icon_id.toString()+"-"+mush.color.toString() , mf);
		}
				
		
		if(currMapFragment instanceof FragmentMapGoogle){
			fragMapGoogle.OnMushesFilterChanged((ViewGroup) findViewById(R.id.bottom_bar));
		}
		
		// Recomputed over every entry: any main filter, any number bound or any text parameter
		// turns on the mark on the filter button.
		filterIsPresent = false;
		Iterator<MushFilter> ts = MainActivity.mushesFilters.values().iterator();
		while (ts.hasNext()){
			MushFilter mushFilter = ts.next();
			if (mushFilter.isMainFilter)
				filterIsPresent = true;
			if (mushFilter.maxNumber != -1 || mushFilter.minNumber != -1 || mushFilter.textParams.size() > 0)
				filterIsPresent = true;
		}
		
		ld = (LayerDrawable) btFilter.getDrawable();
		if (filterIsPresent == true) {
			ld.getDrawable(1).setAlpha(255);
		} else 
			ld.getDrawable(1).setAlpha(0);
		
	}
	
	public Bitmap drawTextOnBitmap(Bitmap originalBitmap, String text,int color){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The font size preference is stored as a string with "14" as the default. A value that is
		// not a number throws NumberFormatException. Sizes are in dp, so 14 at density 2.0 gives
		// 28px.
		int filter_font_size = Integer.valueOf(sharedPrefs.getString("filter_font_size", "14"));
		float scale = getResources().getDisplayMetrics().density;
		Bitmap.Config bitmapConfig = originalBitmap.getConfig();
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// Resource bitmaps come back immutable and a Canvas needs a mutable one, so the text is
		// drawn on a copy. A null config falls back to ARGB_8888.
		Bitmap bitmap = originalBitmap.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);

		paint.setTextSize(filter_font_size*scale);
		Rect rectText = new Rect();
		paint.getTextBounds(text, 0, text.length(), rectText);
		// The text is centred using integer halves. On a 48x48 bitmap with 20x10 text bounds, x =
		// 24 - 10 = 14 and the baseline y = 24 + 5 = 29.
		canvas.drawText(text, bitmap.getWidth()/2 - rectText.width()/2,
				(bitmap.getHeight()/2 + rectText.height()/2), paint);

		return bitmap;
	}


	
	/**
	 * Refreshes the parameter mark (layer 2) on every bottom-bar button and the global filter
	 * mark. Every child of bottom_bar must be an ImageView tagged with a MushForToolBar.
	 */
	public void isParamsFilterPresent(){
		ViewGroup view = (ViewGroup) findViewById(R.id.bottom_bar); 

		filterIsPresent = false;
				
		for(int i=0; i<view.getChildCount(); i++){
			ImageView img = (ImageView) view.getChildAt(i);
			FragmentMapGoogle.MushForToolBar mush = (FragmentMapGoogle.MushForToolBar) img.getTag();
			TextParamButton param;
			
			boolean fl = false;
			Iterator it =  mush.textParams.keySet().iterator();
			
			while (it.hasNext()){
				param = mush.textParams.get((String) it.next());
				if (param.isChecked){
					fl = true;
					break;
				}
			}
			
			// With no checked text parameter, a set "from" or "to" number bound still counts as a
			// parameter filter.
			if (!fl){
				if (mush.numberParamFrom == -1 && mush.numberParamTo == -1)
					fl = false;
				else 
					fl = true;
			}

			LayerDrawable ld = (LayerDrawable)img.getDrawable();
			img.setImageDrawable(ld);
			
			// A main filter alone sets the global flag but not this button's parameter mark.
			if (mush.isMainFilter) {
				filterIsPresent = true;
			}
			if (fl){
				filterIsPresent =  true;
				ld.getDrawable(2).setAlpha(255);
			} else 
				ld.getDrawable(2).setAlpha(0);
			
		
		}
		LayerDrawable ld = (LayerDrawable) btFilter.getDrawable();
		if (filterIsPresent == true) {
			ld.getDrawable(1).setAlpha(255);
		} else 
			ld.getDrawable(1).setAlpha(0);

	}
	
	public void btFindTripClick(View v){
		View bt;
		ViewGroup parent = (ViewGroup) v.getParent();
		// activeTab values are 1 for last trips, 2 for archive and 3 for find.
		MainActivity.activeTab = 3;
		dialogListTrips.findViewById(R.id.find_trips_container).setVisibility(View.VISIBLE);
		dialogListTrips.findViewById(R.id.list_last_trips).setVisibility(View.GONE);
		dialogListTrips.findViewById(R.id.select_range_trips).setVisibility(View.GONE);
		
		bt = parent.findViewById(R.id.btArchive);
		bt.setBackgroundResource(R.drawable.tab_button);
		parent.findViewById(R.id.btLastTrips).setBackgroundResource(R.drawable.tab_button);	
		parent.findViewById(R.id.btFind).setBackgroundResource(R.drawable.tab_button_active);	

		// The find tab shows the search button in place of OK. The other two tabs do the reverse.
		dialogListTrips.findViewById(R.id.dialog_select_trips_ok).setVisibility(View.GONE);
		dialogListTrips.findViewById(R.id.btSearch).setVisibility(View.VISIBLE);

	}
	
	public void btLastTripsClick (View v){
		ViewGroup parent = (ViewGroup) v.getParent();

		dialogListTrips.findViewById(R.id.select_range_trips).setVisibility(View.GONE);
		dialogListTrips.findViewById(R.id.find_trips_container).setVisibility(View.GONE);
		dialogListTrips.findViewById(R.id.list_last_trips).setVisibility(View.VISIBLE);
		MainActivity.activeTab = 1;
		
		View bt = parent.findViewById(R.id.btArchive);
		bt.setBackgroundResource(R.drawable.tab_button);
		parent.findViewById(R.id.btFind).setBackgroundResource(R.drawable.tab_button);	
		parent.findViewById(R.id.btLastTrips).setBackgroundResource(R.drawable.tab_button_active);
		
		dialogListTrips.findViewById(R.id.dialog_select_trips_ok).setVisibility(View.VISIBLE);
		dialogListTrips.findViewById(R.id.btSearch).setVisibility(View.GONE);

	}
	
	public void btArchiveClick (View v){
		ViewGroup parent = (ViewGroup) v.getParent();
		dialogListTrips.findViewById(R.id.select_range_trips).setVisibility(View.VISIBLE);
		dialogListTrips.findViewById(R.id.list_last_trips).setVisibility(View.GONE);
		dialogListTrips.findViewById(R.id.find_trips_container).setVisibility(View.GONE);
		MainActivity.activeTab = 2;
		
		parent.findViewById(R.id.btArchive).setBackgroundResource(R.drawable.tab_button_active);
		parent.findViewById(R.id.btLastTrips).setBackgroundResource(R.drawable.tab_button);	
		parent.findViewById(R.id.btFind).setBackgroundResource(R.drawable.tab_button);
		
		dialogListTrips.findViewById(R.id.dialog_select_trips_ok).setVisibility(View.VISIBLE);
		dialogListTrips.findViewById(R.id.btSearch).setVisibility(View.GONE);
		
	}
	
	
}
