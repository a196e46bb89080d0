/*
 * MushFilter holds filter settings: a number range, its selected button positions, and the
 * accepted text values.
 */
package com.zalledor.ths;

import java.util.ArrayList;

public class MushFilter {

	Boolean isMainFilter = false;
	public int numberParamFromButtonPosition = -1;
	public int numberParamToButtonPosition = -1;
	public int minNumber = -1;
	public int maxNumber = -1;
	public ArrayList<String> textParams = new ArrayList<String>();
}
