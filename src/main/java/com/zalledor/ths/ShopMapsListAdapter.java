package com.zalledor.ths;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the shop's maps: name, price, year and size, a Buy or Download button and the outline
 * button. A map that is free in the user's version, or bought, is downloaded; others are bought.
 */
public class ShopMapsListAdapter extends BaseAdapter {

	Context context;
	public ArrayList<MapInShop> data;

	public ShopMapsListAdapter(Context context, ArrayList<MapInShop> data) {
		this.context = context;
		this.data = data;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.shop_map_list_item, parent, false);
		}
		final MapInShop m = data.get(position);
		String price = MainActivity.appIsByed ? m.price_version_not_free : m.price_version_free;

		((TextView) row.findViewById(R.id.tvName)).setText(Locale.getDefault().getLanguage().equals("ru") ? m.name_ru : m.name_en);
		((TextView) row.findViewById(R.id.tvPrice)).setText(context.getString(R.string.map_shop_price) + " " + price + " " + context.getString(R.string.map_shop_currency));
		((TextView) row.findViewById(R.id.tvYear)).setText(context.getString(R.string.map_shop_year) + " " + m.year);
		((TextView) row.findViewById(R.id.tvSize)).setText(context.getString(R.string.map_size_mb) + " " + m.size_in_megabyte);

		Button bt = (Button) row.findViewById(R.id.btBuyOrDownload);
		if (m.isBuyed || price.equals("0")) {
			DataForDownload d = new DataForDownload();
			d.map = m;
			d.url = m.url_for_download;
			bt.setTag(d);
			bt.setText(context.getString(R.string.download));
		} else {
			DataForBuy b = new DataForBuy();
			b.map = m;
			b.position = position;
			bt.setTag(b);
			bt.setText(context.getString(R.string.map_shop_price) + " " + price);
		}
		row.findViewById(R.id.btKontur).setTag(m);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ShopMapDetailActivity.class);
				i.putExtra("map", m);
				context.startActivity(i);
			}
		});
		return row;
	}
}
