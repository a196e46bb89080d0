/*
 * A plain data holder for one shop map entry, made Parcelable so it can be passed between Android
 * components. writeToParcel and the private Parcel constructor must handle the fields in exactly
 * the same order and with matching types, because a Parcel carries no field names. Booleans travel
 * as the ints 1 and 0. The framework rebuilds instances through the static CREATOR field.
 */
package com.zalledor.ths;

import android.os.Parcel;
import android.os.Parcelable;

public class MapInShop implements Parcelable {
	
	/**
	 * Boxed type: writeInt unboxes it, so id must be set before parceling or a
	 * NullPointerException is thrown.
	 */
	public Integer id;
	public String google_id_version_free = "";
	public String google_id_version_not_free = "";
	public String price_version_free = "";
	public String price_version_not_free = "";
	public String name_ru = "";
	public String name_en = "";
	public String area_ru = "";
	public String area_en = "";
	public String creator_ru = "";
	public String creator_en = "";
	public String quality_ru = "";
	public String quality_en = "";
	public String quality_position_ru = "";
	public String quality_position_en = "";
	public String year = "";
	/**
	 * The coordinates are boxed Doubles that are unboxed when written, so they must not be null.
	 */
	public Double center_latitude = 0.0;
	public Double center_longitude = 0.0;
	public String polygons = "";
	public String size_in_megabyte = "";
	public String url_for_download = "";
	public String example_image_url = "";
	public String guid = "";
	public String annotation_ru = "";
	public String annotation_en = "";
	/**
	 * The Boolean fields are also unboxed when written, so each must be non-null before parceling.
	 */
	public Boolean isTapPointHit = false;
	public Boolean contour_accuracy = false;
	public String zoom_level = "";
	public Boolean isBuyed = false;
	public String real_size = "";
	public String scale = "";
	public String dir = "";
	public String owner_email = "";
	/**
	 * Kept as a String here, unlike the Boolean googleFormat in LocalTileMap.
	 */
	public String is_google_format = "";
	public String image_extention = "";
	public String sym_z = "";
	
	public MapInShop() {
	}
	   
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The write order here defines the parcel layout that the Parcel constructor reads back.
    	dest.writeInt(this.id);
    	dest.writeString(this.google_id_version_free);
    	dest.writeString(this.google_id_version_not_free);
    	dest.writeString(this.price_version_free);
    	dest.writeString(this.price_version_not_free);
    	dest.writeString(this.name_ru);
    	dest.writeString(this.name_en);
    	dest.writeString(this.area_ru);
    	dest.writeString(this.area_en);
    	dest.writeString(this.creator_ru);
    	dest.writeString(this.creator_en);
    	dest.writeString(this.quality_ru);
    	dest.writeString(this.quality_en);
    	dest.writeString(this.quality_position_ru);
    	dest.writeString(this.quality_position_en);
    	dest.writeString(this.year);
    	// The two doubles sit between strings, so readers must call readDouble at exactly this
    	// point.
    	dest.writeDouble(this.center_latitude);
    	dest.writeDouble(this.center_longitude);
    	dest.writeString(this.polygons);
    	dest.writeString(this.size_in_megabyte);
    	dest.writeString(this.url_for_download);
    	dest.writeString(this.example_image_url);
    	dest.writeString(this.guid);
    	dest.writeString(this.annotation_ru);
    	dest.writeString(this.annotation_en);
    	// Each boolean is encoded as 1 for true and 0 for false.
    	dest.writeInt(this.isTapPointHit ? 1 : 0);
    	dest.writeInt(this.contour_accuracy ? 1 : 0);
    	dest.writeString(this.zoom_level);
    	dest.writeInt(this.isBuyed ? 1 : 0);
    	dest.writeString(this.real_size);
    	dest.writeString(this.scale);
    	dest.writeString(this.dir);
    	dest.writeString(this.owner_email);
    	dest.writeString(this.is_google_format);
    	dest.writeString(this.image_extention);
    	dest.writeString(this.sym_z);
    }

    /**
     * Private constructor, so instances are rebuilt from a parcel only through CREATOR.
     */
    private MapInShop(Parcel in) {
    	// The reads follow the write order exactly. Moving any one of them shifts every later
    	// field onto the wrong data.
    	this.id = in.readInt();
    	this.google_id_version_free = in.readString();
    	this.google_id_version_not_free = in.readString();
    	this.price_version_free = in.readString();
    	this.price_version_not_free = in.readString();
    	this.name_ru = in.readString();
    	this.name_en = in.readString();
    	this.area_ru = in.readString();
    	this.area_en = in.readString();
    	this.creator_ru = in.readString();
    	this.creator_en = in.readString();
    	this.quality_ru = in.readString();
    	this.quality_en = in.readString();
    	this.quality_position_ru = in.readString();
    	this.quality_position_en = in.readString();
    	this.year = in.readString();
    	this.center_latitude = in.readDouble();
    	this.center_longitude = in.readDouble();
    	this.polygons = in.readString();
    	this.size_in_megabyte = in.readString();
    	this.url_for_download = in.readString();
    	this.example_image_url = in.readString();
    	this.guid = in.readString();
    	this.annotation_ru = in.readString();
    	this.annotation_en = in.readString();
    	// Any value other than 1 reads back as false.
    	this.isTapPointHit = in.readInt() == 1;
    	this.contour_accuracy = in.readInt() == 1;
    	this.zoom_level = in.readString();
    	this.isBuyed = in.readInt() == 1;
    	this.real_size = in.readString();
    	this.scale = in.readString();
    	this.dir = in.readString();
    	this.owner_email = in.readString();
    	this.is_google_format = in.readString();
    	this.image_extention = in.readString();
    	this.sym_z = in.readString();
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a public static field with exactly the name CREATOR in order to unparcel
     * instances.
     */
    public static final Parcelable.Creator<MapInShop> CREATOR
            = new Parcelable.Creator<MapInShop>() {
        public MapInShop createFromParcel(Parcel in) {
            return new MapInShop(in);
        }

        public MapInShop[] newArray(int size) {
            // The new array's elements are all null until the framework fills them.
            return new MapInShop[size];
        }
    };
}
