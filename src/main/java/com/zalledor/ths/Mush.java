/*
 * Mush is one list entry, with its name, colour, icon, optional number range, optional
 * comma-separated text choices, and the values last picked for each. It travels between components
 * as a Parcelable. The private Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them. Some fields, such as datetime, latitude and notes, have defaults but
 * are carried through the parcel too.
 */
package com.zalledor.ths;

import android.os.Parcel;
import android.os.Parcelable;

public class Mush implements Parcelable{

	public Long dbID = 0L;
	public Integer orderID = -1;
	public String nameMush = "";
	public Integer backgroundColor = 0;
	public Integer isNumberAttribute = 0;
	/**
	 * When isNumberAttribute is 1, the list adapter offers every integer from minNumberAttribute
	 * to maxNumberAttribute, both ends included.
	 */
	public Integer minNumberAttribute = 1;
	public Integer maxNumberAttribute = 1;
	public Integer isTextAttribute = 0;
	/**
	 * Comma-separated choices. The first one is shown until currentTextAttribute holds a pick.
	 */
	public String textAttribute = "";
	public String currentTextAttribute = "";
	public String currentNumberAttribute = "";
	public Integer iconID = 0;
	public Integer take_photo = 0;
	public Long datetime = 0L;	
	public Double latitude = 0.0;
	public Double longitude = 0.0;	
	public Integer visible = 1;	
	public String notes = "";
	public Integer is_custom = 0;
	

	
	/**
	 * The Android framework calls this to rebuild Mush objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Mush> CREATOR = new Parcelable.Creator<Mush>() {
            public Mush createFromParcel(Parcel in) {
                return new Mush(in);
            }
 
            public Mush[] newArray(int size) {
                return new Mush[size];
            }
        };
	
	public Mush() { }
	
	/**
	 * Reads the fields in the same sequence writeToParcel writes them. Reordering either side
	 * alone would shift every later field, for example reading is_custom into
	 * currentTextAttribute.
	 */
	private Mush(Parcel parsel) {
		dbID = parsel.readLong();
		orderID = parsel.readInt();
		nameMush = parsel.readString();
		backgroundColor = parsel.readInt();
		isNumberAttribute = parsel.readInt();
		minNumberAttribute = parsel.readInt();
		maxNumberAttribute = parsel.readInt();		
		isTextAttribute = parsel.readInt();
		textAttribute = parsel.readString();
		iconID = parsel.readInt();
		take_photo = parsel.readInt();
		datetime = parsel.readLong();
		latitude = parsel.readDouble();
		longitude = parsel.readDouble();		
		visible = parsel.readInt();
		notes =parsel.readString();
		is_custom = parsel.readInt();
		currentTextAttribute = parsel.readString();
		currentNumberAttribute = parsel.readString();		
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boxed field is unboxed here, so a null Long, Integer or Double field throws a
		// NullPointerException.
		dest.writeLong(dbID);
		dest.writeInt(orderID);
		dest.writeString(nameMush);
		dest.writeInt(backgroundColor);
		dest.writeInt(isNumberAttribute);
		dest.writeInt(minNumberAttribute);
		dest.writeInt(maxNumberAttribute);
		dest.writeInt(isTextAttribute);
		dest.writeString(textAttribute);
		dest.writeInt(iconID);
		dest.writeInt(take_photo);
		dest.writeLong(datetime);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);		
		dest.writeInt(visible);
		dest.writeString(notes);
		dest.writeInt(is_custom);
		dest.writeString(currentTextAttribute);
		dest.writeString(currentNumberAttribute);		
	}

}
