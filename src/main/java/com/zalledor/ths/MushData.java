/*
 * MushData holds display values for one found item, mostly as strings, including coordinates,
 * date, notes and a marker bitmap.
 */
package com.zalledor.ths;

import android.graphics.Bitmap;

public class MushData {

	public String trip_id = "";
	public String mushName;
	public String numberParametr;
	public String textParametr;
	public String dateFind;
	public String notes;
	public Integer id = -1;
	public String latitude = "";
	public String longitude = "";	
	public Bitmap originalMarkerIcon;	
	public Integer icon_id;
	Boolean isCustomMarker = false;
	public Integer color;
}
