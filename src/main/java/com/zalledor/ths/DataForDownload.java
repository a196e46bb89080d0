/*
 * Pairs a MapInShop with a URL string, starting as null and empty.
 */
package com.zalledor.ths;

public class DataForDownload
	{
		public MapInShop map = null;
		public String url="";
	}
