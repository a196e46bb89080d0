package com.zalledor.ths;

/**
 * A mutable record of one local tile map's settings, where id -1 means no database row.
 */
public class LocalTileMap {

	public int id = -1;
	public String alias = "";
	public String directory = "";
	public String z = "Z";
	public Boolean googleFormat = false;
	public String tileExtension = "png";
	

}
