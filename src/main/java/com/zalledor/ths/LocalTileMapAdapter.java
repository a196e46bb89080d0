/*
 * A list adapter that renders LocalTileMap entries from a list it shares with its creator, so
 * edits to that list appear after notifyDataSetChanged. Each row is inflated fresh and shows the
 * alias, the extension and the z symbol.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LocalTileMapAdapter extends BaseAdapter {

	public ArrayList<LocalTileMap> data = new ArrayList<LocalTileMap>();
	private LayoutInflater inflater = null;
	
	public LocalTileMapAdapter(Context con, ArrayList<LocalTileMap> data) {
		this.data = data;
		inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every item reports id 0, so callers must use positions, not ids.
		return 0;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is never reused; each call inflates a new row.
		View v = inflater.inflate(R.layout.external_map_list_item, null);
		
		LocalTileMap map_data = data.get(position);
		((TextView)v.findViewById(R.id.lbAlias)).setText(map_data.alias);
		((TextView)v.findViewById(R.id.lbImageExtension)).setText(map_data.tileExtension);
		((TextView)v.findViewById(R.id.lbSymbolZ)).setText(map_data.z);		
		// Rows for non-Google layouts hide the checkbox. Rows for Google layouts hide the z-symbol
		// container.
		if (!map_data.googleFormat)
			v.findViewById(R.id.cbIsGoogleFormatTile).setVisibility(View.GONE);
		else
			v.findViewById(R.id.lbSymbolContainer).setVisibility(View.GONE);
		
		return v;
	}

}
