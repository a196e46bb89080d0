/*
 * Shows ExternalTileMap entries as rows in the preference dialog's ListView. It keeps a reference
 * to the caller's list rather than a copy, so the owner changes entries and calls
 * notifyDataSetChanged to refresh.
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

public class ExternalTileMapAdapter extends BaseAdapter {
    public ArrayList<ExternalTileMap> data = new ArrayList<>();
    private LayoutInflater inflater = null;

    public ExternalTileMapAdapter(Context context, ArrayList<ExternalTileMap> data)
    {
        this.data = data;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every row reports id 0; callers find entries by position.
        return 0;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call, and convertView is not reused.
        View v = inflater.inflate(R.layout.external_map_list_item, null);

        ExternalTileMap map_data = data.get(position);

        ((TextView) v.findViewById(R.id.lbAlias)).setText(map_data.alias);
        ((TextView) v.findViewById(R.id.lbImageExtension)).setText(map_data.tileExtension);
        ((TextView) v.findViewById(R.id.lbSymbolZ)).setText(map_data.z);

        // Google-format rows hide the z symbol container and show the checkbox; the other rows
        // hide the checkbox instead.
        if (!map_data.googleFormat) {
            v.findViewById(R.id.cbIsGoogleFormatTile).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.lbSymbolContainer).setVisibility(View.GONE);
        }

        return v;
    }
}
