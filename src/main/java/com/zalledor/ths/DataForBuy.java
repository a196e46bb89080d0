/*
 * Holds a MapInShop with an int position, starting as null and -1.
 */
package com.zalledor.ths;

class DataForBuy
{
	public MapInShop map=null;
	int position=-1;
}
