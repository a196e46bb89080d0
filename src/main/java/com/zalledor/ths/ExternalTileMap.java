/*
 * Holds one external tile map entry; the defaults apply until fields are filled.
 */
package com.zalledor.ths;

public class ExternalTileMap {
    public int id = -1;
    public String alias = "";
    public String url = "";
    public String z = "Z";
    public Boolean googleFormat = false;
    public String tileExtension = "png";
}
