/*
 * Shows shop maps in a list: either the whole MapsShopActivity.mapsList, or only the entries at
 * the indices passed in from a location search. The index list, search point and radius are static
 * fields set by the three-argument constructor, so a fragment built with the empty constructor
 * shows whatever the last search set. SortByPrice and SortByYear reorder the adapter's list in
 * place and put maps whose current price is zero at the end. The attach and detach callbacks show
 * and hide the host's sort menu items and reset their icons and sort directions.
 */
package com.zalledor.ths;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentListMapsInShop extends Fragment {
    /**
     * Indices into MapsShopActivity.mapsList; null means the full list is shown.
     */
    private static ArrayList<Integer> maps = null;
    private static LatLng point = null;
    private static int search_radius = 0;
    public ListView list = null;
    /**
     * Created in onCreateView, so the sort methods can run only after the view exists.
     */
    ShopMapsListAdapter adapter = null;

    public FragmentListMapsInShop(){
    }

    public FragmentListMapsInShop(ArrayList<Integer> maps, LatLng point, int search_radius){
        FragmentListMapsInShop.maps = maps;
        FragmentListMapsInShop.point = point;
        FragmentListMapsInShop.search_radius = search_radius;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("search_radius", search_radius);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {

        View v = inflater.inflate(R.layout.fragment_list_maps_in_shop, container, false);

        ArrayList<MapInShop> data;

        if (maps == null) {
            // With no index list, the activity's list is handed to the adapter as it is.
            data = MapsShopActivity.mapsList;
        } else {
            data = new ArrayList<>();

            // Each index picks one map from mapsList; an index outside its range throws.
            for (Integer index : maps) {
                data.add(MapsShopActivity.mapsList.get(index));
            }
        }

        adapter = new ShopMapsListAdapter(getActivity(), data);

        list = v.findViewById(R.id.list);
        list.setAdapter(adapter);

        TextView summary = v.findViewById(R.id.list_maps_summary);

        if (maps == null) {
            summary.setVisibility(View.GONE);
        } else {
            summary.setVisibility(View.VISIBLE);
            // Locale.ENGLISH fixes the number format of the radius and coordinates whatever the
            // device locale is.
            summary.setText(String.format(Locale.ENGLISH, getString(R.string.map_shop_finded_summaty), search_radius, point.latitude, point.longitude));
        }

        return v;
    }

    /**
     * Copies the rows into an array and runs one swap pass for each paid slot. It then rebuilds
     * the adapter list as the reordered paid maps followed by the free ones, in the order they
     * were met.
     */
    public void SortByPrice(Boolean asc) {
        MapInShop[] sort_data = new MapInShop[adapter.data.size()];
        ArrayList<MapInShop> free_map = new ArrayList<MapInShop>();

        int i = 0;

        for(MapInShop m : adapter.data){
            sort_data[i] = m;
            i++;
        }

        i = 0;
        while (i < sort_data.length){
            String price;

            // appIsByed picks which price column is compared, both here and inside the inner
            // loops.
            if(MainActivity.appIsByed){
                price = sort_data[i].price_version_not_free;
            } else {
                price = sort_data[i].price_version_free;
            }

            // Integer.valueOf throws NumberFormatException if a price string is not a whole
            // number.
            if(Integer.valueOf(price) == 0){
                free_map.add(sort_data[i]);
            }  else {
                if(asc){
                    // This is a selection pass that swaps each new smaller paid price into slot i.
                    // Example: paid prices 5,3,8 at i=0 give swaps at y=0 (5<MAX_VALUE) and y=1 (3<5),
                    // producing 3,5,8.
                    int min = Integer.MAX_VALUE;
                    Integer pr;

                    for (int y = i; y < sort_data.length; y++) {
                        pr = Integer.valueOf(MainActivity.appIsByed ? sort_data[y].price_version_not_free : sort_data[y].price_version_free);

                        // Free maps are skipped, so they are never picked for slot i and stay
                        // where they are.
                        if (pr == 0) continue;

                        if (pr < min) {
                            min = pr;
                            MapInShop tmp = sort_data[i];
                            sort_data[i] = sort_data[y];
                            sort_data[y] = tmp;
                        }
                    }
                } else {
                    // Any paid price above -1 beats this starting value, so the first one seen is
                    // swapped into slot i.
                    int max = -1;
                    Integer pr;

                    for(int y=i; y<sort_data.length; y++) {
                        pr = Integer.valueOf(MainActivity.appIsByed ? sort_data[y].price_version_not_free : sort_data[y].price_version_free);

                        if (pr == 0) continue;

                        if (pr > max) {
                            max = pr;
                            MapInShop tmp = sort_data[i];
                            sort_data[i] = sort_data[y];
                            sort_data[y] = tmp;
                        }
                    }
                }
            }

            i++;
        }

        adapter.data.clear();

        for(i=0; i<sort_data.length; i++){
            // Free maps were collected as they were met; they are filtered out here so they appear
            // once, after the paid maps.
            if(!free_map.contains(sort_data[i])) {
                adapter.data.add(sort_data[i]);
            }
        }

        adapter.data.addAll(free_map);
        adapter.notifyDataSetChanged();
    }


    /**
     * Runs the same passes as SortByPrice, but paid maps are compared by the year field; free maps
     * still go last and are never ordered by year.
     */
    public void SortByYear(Boolean asc) {
        MapInShop[] sort_data = new MapInShop[adapter.data.size()];
        ArrayList<MapInShop> free_map = new ArrayList<MapInShop>();

        int i = 0;

        for(MapInShop m : adapter.data){
            sort_data[i] = m;
            i++;
        }

        i = 0;
        while (i < sort_data.length){
            String price;

            if(MainActivity.appIsByed){
                price = sort_data[i].price_version_not_free;
            } else {
                price = sort_data[i].price_version_free;
            }

            if(Integer.valueOf(price) == 0){
                free_map.add(sort_data[i]);
            }  else {
                if(asc){
                    // Only a year below 9999 can replace slot i in this pass.
                    int min = 9999;
                    Integer pr;

                    for (int y = i; y < sort_data.length; y++) {
                        pr = Integer.valueOf(MainActivity.appIsByed ? sort_data[y].price_version_not_free : sort_data[y].price_version_free);

                        if (pr == 0) continue;

                        // year must parse as an integer, or this throws.
                        Integer year = Integer.valueOf(sort_data[y].year);

                        if (year < min) {
                            min = year;
                            MapInShop tmp = sort_data[i];
                            sort_data[i] = sort_data[y];
                            sort_data[y] = tmp;
                        }
                    }
                } else {
                    int max = -1;
                    Integer pr;

                    for(int y=i; y<sort_data.length; y++) {
                        pr = Integer.valueOf(MainActivity.appIsByed ? sort_data[y].price_version_not_free : sort_data[y].price_version_free);

                        if (pr == 0) continue;
                        Integer year = Integer.valueOf(sort_data[y].year);

                        if (year > max) {
                            max = year;
                            MapInShop tmp = sort_data[i];
                            sort_data[i] = sort_data[y];
                            sort_data[y] = tmp;
                        }
                    }
                }
            }

            i++;
        }

        adapter.data.clear();

        for(i=0; i<sort_data.length; i++){
            if(!free_map.contains(sort_data[i])) {
                adapter.data.add(sort_data[i]);
            }
        }

        adapter.data.addAll(free_map);
        adapter.notifyDataSetChanged();
    }

    /**
     * The host must be MapsShopActivity. The sort menu items are visible only while this list is
     * attached. A list restored with a recreated activity is attached before the menu exists, and
     * MapsShopActivity.onCreateOptionsMenu shows the items then.
     */
    @Override
    public void onAttach(Activity activity) {
        if (((MapsShopActivity) getActivity()).miSortByPrice != null) {
            ((MapsShopActivity) getActivity()).miSortByPrice.setVisible(true);
            ((MapsShopActivity) getActivity()).miSortByYear.setVisible(true);
        }
        super.onAttach(activity);
    }


    /**
     * Hides the sort items and restores their default icons and ascending flags, so the next list
     * starts from the same state.
     */
    @Override
    public void onDetach() {
        ((MapsShopActivity) getActivity()).miSortByPrice.setVisible(false);
        ((MapsShopActivity) getActivity()).miSortByYear.setVisible(false);

        ((MapsShopActivity) getActivity()).miSortByPrice.setIcon(getResources().getDrawable(R.drawable.sort_price));
        ((MapsShopActivity) getActivity()).miSortByYear.setIcon(getResources().getDrawable(R.drawable.archive));

        ((MapsShopActivity) getActivity()).ascByYear = true;
        ((MapsShopActivity) getActivity()).ascByPrice = true;

        super.onDetach();
    }
}
