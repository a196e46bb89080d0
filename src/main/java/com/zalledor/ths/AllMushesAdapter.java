/*
 * Turns each Mush in the list into a list row. Entries whose visible flag is not 1 become empty
 * plain Views, so hidden items take no space. A visible row shows the icon from
 * MainActivity.iconsResourceID on the mush's background colour, plus coordinates, date and
 * attributes. When MainActivity.picturePath holds a file named with the mush's dbID and an
 * underscore, the icon is shown inside a layered drawable instead. Every returned view carries its
 * Mush as the tag.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AllMushesAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * getCount, getItem and getView index straight into this list, so adapter positions are list
	 * positions.
	 */
	public ArrayList<Mush> data;
	
	
	
	public AllMushesAdapter(Context context,ArrayList<Mush> data)
	{
		this.context=context;
		this.data=data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	} 
		
	
	
	
	@Override
	public int getCount() {
		
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		
		return data.get(position);
		
	}

	@Override
	public long getItemId(int position) {
	
		// Rows carry no distinct ids: every position returns 0.
		return 0;
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View v = convertView;
	 
	        // Final because the FileFilter below reads its dbID.
	        final Mush  mush = data.get(position);
	        
	        // Only entries with visible equal to 1 get the full row; any other value falls through
	        // to an empty View.
	        if(mush.visible==1)
	        {
	        	
	        
	        
		      if (v == null) {           
		          v = inflater.inflate(R.layout.all_mushes_list_item, null);
		      }
		      // a recycled placeholder view has no item layout, inflate a fresh one
		      if (v.findViewById(R.id.mushIcon)==null)
			   {
			       v = inflater.inflate(R.layout.all_mushes_list_item, null);
			   }
		        v.findViewById(R.id.mushIcon).setBackgroundColor(mush.backgroundColor);
		        
		         ((TextView) v.findViewById(R.id.mushName)).setText(mush.nameMush);
	            
	           
	            
	            
	            Bitmap mushBitmap = null;
	   	       
		        // The icon lookup by iconID can throw, for example when the index is past the end
		        // of the list, and then the mush0 drawable is used instead.
		        try
			    {
		       
		        mushBitmap = BitmapFactory.decodeResource(this.context.getResources(),
		        		MainActivity.iconsResourceID.get(data.get(position).iconID)
		                                                            );
			    }
			    catch(Exception ex)
				{
			    	mushBitmap = BitmapFactory.decodeResource(this.context.getResources(),
			                 R.drawable.mush0);
				}
	           
	           // This layered drawable is built for every visible row, with layer_1 replaced by
	           // the icon bitmap, but it is only shown when a photo file exists.
	           LayerDrawable ld = (LayerDrawable) context.getResources()
	    		        .getDrawable(R.drawable.mush_with_photo);
	           ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(null,mushBitmap));
	   	       
	           // Matches on the prefix dbID plus "_". For dbID 12, "12_a.jpg" matches but
	           // "123_a.jpg" does not.
	           File []picFile = new File(MainActivity.picturePath).listFiles(
	        		   new FileFilter() {
						
						@Override
						public boolean accept(File pathname) {
							
							return pathname.getName().startsWith(String.valueOf(mush.dbID)+"_");
							
						}
					});
	           
	           if(picFile.length==0)
	           ((ImageView) v.findViewById(R.id.mushIcon)).setImageDrawable
		              (new BitmapDrawable(null,mushBitmap));
	           else
	           ((ImageView) v.findViewById(R.id.mushIcon)).setImageDrawable(ld);
	       
	           
	            
	  
	            
	            ((TextView) v.findViewById(R.id.lbLatitude)).setText(String.format(Locale.GERMAN,"Lt %f",mush.latitude));
	            ((TextView) v.findViewById(R.id.lbLongitude)).setText(String.format(Locale.GERMAN,"Lg %f",mush.longitude));
	            

	            
	            // The kk pattern counts hours 1 to 24, so midnight appears as 24:00.
	            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  kk:mm", Locale.GERMAN);
	            ((TextView) v.findViewById(R.id.lbDateTime)).setText(sdf.format(mush.datetime));
	            
	            // A number attribute of "0" is shown as blank; only the label changes, not the Mush.
	            String number = mush.currentNumberAttribute.equals("0")?"":mush.currentNumberAttribute;
	            // With text "big" and number "3" the label reads the params string, then "big 3".
	            // When both parts are empty the whole label is cleared.
	            String params = this.context.getString(R.string.params)+" "+ 
	            mush.currentTextAttribute+" "+ number;
	            
	            if(number.equals("") && mush.currentTextAttribute.equals(""))
	            	params = "";
	            ((TextView) v.findViewById(R.id.lbParams)).setText(params);
	            
        }
	        else
	        {
	        	// Hidden entries get a bare View with no child widgets.
	        	v = new View(this.context);
	        }
		        
		       v.setTag(mush);
				
		 
		     
		      return v;
	}
	

	

}
