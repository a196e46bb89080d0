package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class MapActivity extends AbstractActivity implements View.OnClickListener, View.OnLongClickListener, LocationListener {
	
	static FragmentMapGoogle fragMapGoogle;
	private AlertDialog thsLoginDialog;
	ListView lvLastTrips;
	Dialog dialogListTrips;

	public void btSearchClick(View v)
	{
	    // An empty search text does nothing, and the results list keeps whatever it showed before.
	    String search = ((EditText)dialogListTrips.findViewById(R.id.edSearch)).getText().toString();
	    if (!search.equals("")) {
	    	
	    	DBHelper dbH=new DBHelper(this);
	    	SQLiteDatabase db=dbH.getReadableDatabase();
	    	Cursor c=db.query("list_trips", null, null, null, null, null, "id desc");
			
	    	ArrayList<String> ar=new ArrayList<String>();
			
			if (c.moveToFirst()) {				
			    do {
			    	// Only the description is searched, case-insensitively with the default
			    	// locale.
			    	if (c.getString(c.getColumnIndex("description")).toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()))) {
					    // date_start and date_end are stored as epoch milliseconds in text
					    // columns.
					    Date d1=new Date(Long.parseLong(c.getString(c.getColumnIndex("date_start"))));			    	
				    	Date d2 = null;
				    	// A trip without date_end gets a header that ends in "-" with no end time.
				    	if (c.getString(c.getColumnIndex("date_end"))!=null)
				    		d2 = new Date(Long.parseLong(c.getString(c.getColumnIndex("date_end"))));
			    	    // "kk" gives hours 1 to 24. The fixed German locale keeps the header
			    	    // format the same on every device, so headers built here match the
			    	    // lvLastTrips entries.
			    	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  kk:mm:ss", Locale.GERMAN);
			    	    SimpleDateFormat dateFormat2 = new SimpleDateFormat("kk:mm:ss", Locale.GERMAN);
			    	    String _to = "";
			    	    if (d2!=null)
			    	    	_to = dateFormat2.format(d2);
			    	    ar.add(dateFormat.format(d1)+"-"+_to+"\n"+c.getString(c.getColumnIndex("description")));
			    	}	
				} while (c.moveToNext());
			    
			    // Above API level 10 the list text uses cl6; on older versions it is white.
			    final Boolean os_flag = Build.VERSION.SDK_INT > 10; 
			    
		        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ar){
		              @Override
		              public View getView(int position, View convertView, ViewGroup parent) {
		                TextView textView = (TextView) super.getView(position, convertView, parent);
		                int g = 0;
		                if (os_flag)
		                	g = MapActivity.this.getResources().getColor(R.color.cl6);
		                else
                			g = MapActivity.this.getResources().getColor(R.color.white);
		                textView.setTextColor(g);
		                return textView;
		              }
		        };            
		        
		        final ArrayList<String> final_ar = ar;
		        
		        final ListView lv=(ListView) dialogListTrips.findViewById(R.id.list_search_result);
		        lv.setAdapter(adapter);
		        
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	int curpos = -1;
		            	for (int j = 0; j< lvLastTrips.getCount(); j++) {
				            lvLastTrips.setItemChecked(j, false);
		            	}
		            	// check every trip whose header line matches a search result
		            	for (String item : final_ar)
		            	{
				        	// Each result was built as "date range\ndescription", so the part
				        	// before the newline is the header text used to match entries in
				        	// lvLastTrips.
				        	item = item.substring(0, item.indexOf("\n"));
				        	for (int j = 0; j< lvLastTrips.getCount(); j++) 
				        	{
				        		String tripText = lvLastTrips.getItemAtPosition(j).toString();
				        		if (tripText.equals(item))
				        		{
				        			lvLastTrips.setItemChecked(j, true);
				        			// If several trips match, curpos ends at the last one, and
				        			// that one is scrolled to. With no match it stays -1.
				        			curpos = j;
				        		}
				        	}
		            	}		            	
		            	lvLastTrips.setSelection(curpos);
		        		btLastTripsClick(dialogListTrips.findViewById(R.id.btLastTrips));
		            }
		        });
			}
			else {
				// This branch runs only when list_trips has no rows at all. If there are rows but
				// none match, the branch above sets an adapter over an empty list instead.
				ListView lv=(ListView) dialogListTrips.findViewById(R.id.list_search_result);
				if (lv.getAdapter()!=null) {
			        ArrayAdapter<String> ad=(ArrayAdapter<String>)lv.getAdapter();
			        ad.clear();
			        ad.notifyDataSetChanged();
				}
				Toast.makeText(this, getString(R.string.tracks_not_found), Toast.LENGTH_SHORT).show();
			}
			db.close();
			dbH.close();			
	    }
	}
	
	
	
	private void ThsAutorization()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag and token are cleared before the dialog shows, so a cancel or failed login
		// leaves THS switched off.
		sp.edit().putBoolean("use_ths", false)
        .putString("ths-token", "")
        .commit();
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
	  		
		thsLoginDialog = adb
	    .setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MapActivity.this);
		    	sp.edit().putBoolean("use_ths", false)
		             .putString("ths-token", "")
		             .commit();
		    }
		})
	    .setIcon(R.drawable.ths_post)
	  	.setTitle(getString(R.string.autorization))
	    .setPositiveButton(getString(R.string.signin), new android.content.DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String login = ((TextView)thsLoginDialog.findViewById(R.id.edLogin)).getText().toString();
		    	String password = ((TextView)thsLoginDialog.findViewById(R.id.edPassword)).getText().toString();
		    	// With an empty login or password the dialog just closes and no request is sent.
		    	if (!login.equals("") && !password.equals("")) {
					LoginToThsTask t = new LoginToThsTask();
					t.execute(login, password);			
		    	}
		    }
		})
		.setView(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login_ths_site, null))
	    .show();
	}
	
	
	private void PostTHS()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// lastClickedMarker must have an entry in mushData, because md is used without a null
		// check.
		final MushData md = fragMapGoogle.mushData.get(fragMapGoogle.lastClickedMarker);
		// Photos of custom markers start with "c_" plus the id; other photos start with the id
		// plus "_". For id 42 the prefixes are "c_42" and "42_".
		final String markerPrefix = md.isCustomMarker ? "c_" : "";
		
		File[] files = new File(MainActivity.picturePath).listFiles(new FileFilter() {
		    @Override
		    public boolean accept(File pathname) {
		    	String name = pathname.getName();
		    	String fileStart = markerPrefix + md.id.toString() + (markerPrefix.equals("") ? "_" : "");
		        return name.startsWith(fileStart);
		    }
		});

		if (files != null && files.length>0)
		{
			String numPar = (md.numberParametr==null) ? "" : getString(R.string.number_parametr)+": "+ md.numberParametr;
			String txtPar = (md.textParametr==null) ? "" : getString(R.string.text_parametr)+": "+ md.textParametr;
			// Lines are separated by CRLF. A missing parameter leaves an empty line rather than
			// dropping it.
			String snippet = numPar + "\r\n" + txtPar + "\r\n" + md.notes;
			String title =  md.isCustomMarker ? getString(R.string.custom_marker) : md.mushName;
			String message = title+"\r\n"+ snippet;
			PostToThsTask t = new PostToThsTask();
			// Only the first file from listFiles is posted.
			t.execute(sp.getString("ths-token", ""), message, files[0].getAbsolutePath());
		}
		else
			Toast.makeText(MapActivity.this, getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show();
	}
	

	
    /**
     * Checks the stored token given in params[0]. Then it shows any error, asks for a new login
     * when the status is "0", or otherwise posts the selected marker's photo.
     */
    class CheckTokenTask extends AsyncTask<Object, Void, Void>{
    	private String err = "";
    	private String status = "";
		ProgressDialog dlg = new ProgressDialog(MapActivity.this);
        JSONObject json;

        @Override
        protected void onPreExecute() {
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage(getString(R.string.publish_process));
            dlg.show();
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                dlg.dismiss();
                
				if (!err.equals("")) {
					new AlertDialog.Builder(MapActivity.this)
					.setPositiveButton("OK", null)
					.setMessage(err)
					.show();
				}
				else {
					// status "0" means the token is no longer valid
					if (status.equals("0")) {
			    		// The follow-up dialog or post starts 400 ms after the progress dialog is
			    		// dismissed.
			    		new Handler().postDelayed(new Runnable() {
			    		    @Override
			    		    public void run() {
			    		    	ThsAutorization();
			    		    }
			    		}, 400);
					}
					else {
			    		new Handler().postDelayed(new Runnable() {
			    		    @Override
			    		    public void run() {
							    PostTHS();
			    		    }
			    		}, 400);
					}
				}		
				
            } catch (Exception ex) {
            }
    	}
    	@Override
    	protected Void doInBackground(Object... params) {
    		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	    if (networkInfo != null && networkInfo.isConnected()) {
    	    	
    	    	// The token travels in the query string; the POST has no body.
    	    	String uri = getString(R.string.server_base_url) + "/android/check_token.php?token=" + params[0].toString();
 	    	    HttpPost httppost = new HttpPost(uri);
    	    	
    	    	HttpParams httpParameters = new BasicHttpParams();
	    	    // 5 s to connect and 10 s between reads; a timeout lands in the outer catch as a
	    	    // request error.
	    	    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	    	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	    
	    	    try {
	    	        HttpResponse response = httpclient.execute(httppost);
	    	        HttpEntity entity = response.getEntity();
	    	        if(response.getStatusLine().getStatusCode()==200) {
			    	        InputStream instream = entity.getContent();
			    	        // A cancelled task skips parsing and leaves err and status empty.
			    	        if(!isCancelled()) {
				    	    	String responseString = Utils.convertStreamToString(instream);
								try {
									json = new JSONObject(responseString);
									err = json.getString("err");
									status = json.getString("status");
								} catch (Exception ex) {
					    	        err = getString(R.string.error_parse_responce);
									ex.printStackTrace();
								}
			    	        }
	    	        } else {
	    	        	// Any status other than 200 is reported with its code appended, and the
	    	        	// body is not read.
	    	        	err = getString(R.string.error_http_response) + String.valueOf(response.getStatusLine().getStatusCode());
	    	        }	
	    	        
	    	    } catch (Exception ex) {
	    	        err = getString(R.string.error_request);
	    	        ex.printStackTrace();
	    	    }
    	    }else {
    	        err = getString(R.string.no_network_connection);
    	        
    	    }  	    	
    		return null; 
        }  
    }
	
    
    /**
     * Tile coordinates are kept as strings because they are only used to build paths.
     */
    class TileData
    {
    	public String x = "";
    	public String y = "";
    	public String zoom = "";
    }
    
	/**
	 * The labels show 10 and 14 before any slider moves. If min ends up above max, no zoom level
	 * is collected.
	 */
	@SuppressLint("InflateParams")
	private void DownloadTilesOfExternalMap(final ExternalTileMap mapData)
	{
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_min_max_zoom, null);
		final SeekBar sbMin = (SeekBar) v.findViewById(R.id.sbMin);
		final SeekBar sbMax = (SeekBar) v.findViewById(R.id.sbMax);
		((TextView)v.findViewById(R.id.lbMinZoom)).setText(getString(R.string.min) + ": "+10);
		((TextView)v.findViewById(R.id.lbMaxZoom)).setText(getString(R.string.max) + ": "+14);
		
		final TextView lbMinZoom = (TextView) v.findViewById(R.id.lbMinZoom);
		final TextView lbMaxZoom = (TextView) v.findViewById(R.id.lbMaxZoom);

		((SeekBar) v.findViewById(R.id.sbMin)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lbMinZoom.setText(getString(R.string.min) + ": " + String.valueOf(progress));
	        }
	    });

		((SeekBar) v.findViewById(R.id.sbMax)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lbMaxZoom.setText(getString(R.string.max) + ": " + String.valueOf(progress));
	        }
	    });
		
		new AlertDialog.Builder(this)
		.setView(v)
		.setTitle(getString(R.string.zoomMinMax))
		.setNegativeButton(getString(R.string.cancel), null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	downloadTiles(mapData, sbMin.getProgress(), sbMax.getProgress());
	        }
		})
		.show();
	}
	

	private void downloadTiles(ExternalTileMap mapData, int minZoom, int maxZoom)
	{
		if (!mapData.alias.equals("")) {
			ArrayList<TileData> tiles = new ArrayList<TileData>();
			final VisibleRegion region =  fragMapGoogle.map.getProjection().getVisibleRegion();
			final LatLng farLeft = new LatLng(region.farLeft.latitude, region.farLeft.longitude);
			final LatLng farRight = new LatLng(region.farRight.latitude, region.farRight.longitude);
			final LatLng nearLeft = new LatLng(region.nearLeft.latitude, region.nearLeft.longitude);
			final LatLng nearRight = new LatLng(region.nearRight.latitude, region.nearRight.longitude);
	
			for (int zoom=minZoom;zoom<=maxZoom;zoom++) {
				
				// Index 1 of the "/"-separated tile number is used as x and index 2 as y. For
				// "12/2200/1343", x is 2200 and y is 1343.
				int x_farLeft = Integer.valueOf(Utils.getTileNumber(farLeft.latitude, farLeft.longitude, zoom).split("/")[1]);
				int y_farLeft = Integer.valueOf(Utils.getTileNumber(farLeft.latitude, farLeft.longitude, zoom).split("/")[2]);
				
				int x_farRight = Integer.valueOf(Utils.getTileNumber(farRight.latitude, farRight.longitude, zoom).split("/")[1]);
				int y_farRight = Integer.valueOf(Utils.getTileNumber(farRight.latitude, farRight.longitude, zoom).split("/")[2]);
				
				int x_nearLeft = Integer.valueOf(Utils.getTileNumber(nearLeft.latitude, nearLeft.longitude, zoom).split("/")[1]);
				int y_nearLeft = Integer.valueOf(Utils.getTileNumber(nearLeft.latitude, nearLeft.longitude, zoom).split("/")[2]);
				
				int x_nearRight = Integer.valueOf(Utils.getTileNumber(nearRight.latitude, nearRight.longitude, zoom).split("/")[1]);
				int y_nearRight = Integer.valueOf(Utils.getTileNumber(nearRight.latitude, nearRight.longitude, zoom).split("/")[2]);
				
				// corner tiles of the visible region
				TileData td = new TileData();
				td.zoom = String.valueOf(zoom);
				td.x = String.valueOf(x_farLeft);
				td.y = String.valueOf(y_farLeft);
				tiles.add(td);
				
				TileData td1 = new TileData();
				td1.zoom = String.valueOf(zoom);
				td1.x = String.valueOf(x_farRight);
				td1.y = String.valueOf(y_farRight);
				tiles.add(td1);
				
				TileData td2 = new TileData();
				td2.zoom = String.valueOf(zoom);
				td2.x = String.valueOf(x_nearLeft);
				td2.y = String.valueOf(y_nearLeft);
				tiles.add(td2);
				
				TileData td3 = new TileData();
				td3.zoom = String.valueOf(zoom);
				td3.x = String.valueOf(x_nearRight);
				td3.y = String.valueOf(y_nearRight);
				tiles.add(td3);
				
				// tiles between the corners
				for (int x=x_farLeft+1;x<x_farRight;x++) {
					for (int y=y_farLeft;y<=y_nearLeft;y++) {
						TileData td4 = new TileData();
						td4.zoom = String.valueOf(zoom);
						td4.x = String.valueOf(x);
						td4.y = String.valueOf(y);
						tiles.add(td4);
					}					
				}
				
				for (int y=y_farLeft+1;y<y_nearLeft;y++) {
					for (int x=x_farLeft;x<=x_farRight;x++) {
						TileData td4 = new TileData();
						td4.zoom = String.valueOf(zoom);
						td4.x = String.valueOf(x);
						td4.y = String.valueOf(y);
						tiles.add(td4);
					}					
				}
			}
			
			ArrayList<String> dirs = new ArrayList<String>();
			ArrayList<String> fileNames = new ArrayList<String>();
			// The limit covers all zoom levels together and is checked before anything is fetched.
			// Each extra zoom level roughly quadruples the count.
			if (tiles.size()>10000) {
				Toast.makeText(this, getString(R.string.download_tile_limit), Toast.LENGTH_LONG).show();
				return;
			}
			for (TileData td : tiles) {
				// In Google format the path is /zoom/x/y.ext. Otherwise it is /<z><zoom>/y/x.ext.
				// For zoom 12, x 2200, y 1343 and png, the Google form is "/12/2200/" plus
				// "1343.png".
				if (mapData.googleFormat) {
					dirs.add("/"+td.zoom+"/"+td.x+"/");
					fileNames.add(td.y+"."+mapData.tileExtension);
				} else {
					dirs.add("/"+mapData.z+td.zoom+"/"+td.y+"/");
					fileNames.add(td.x+"."+mapData.tileExtension);
				}
			}
			DownloadTilesTask t = new DownloadTilesTask();
			// fileNames and dirs are parallel lists: entry i of each describes the same tile.
			t.execute(fileNames, dirs, mapData.url, mapData.alias, mapData);
		}
		else {
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.no_map_name))
			.setPositiveButton("OK", null)
			.show();
		}
	}
	
	/**
	 * Files that already exist are skipped, so running it again only fetches missing tiles.
	 * Failures and non-200 responses write nothing and are not reported.
	 */
	private void downloadFile(String serverUrl, String dir, String fileName, String mapName)
	{
		File destination_dir = new File(MainActivity.homeDir+"/custom_maps/"+mapName+dir);
		String filePath = destination_dir.getAbsolutePath()+"/"+fileName;
		if (!new File(filePath).exists()) {
		    try {
	    	    String uri = serverUrl;
	    	    HttpGet httpget = new HttpGet(uri);
	    	    HttpParams httpParameters = new BasicHttpParams();
	    	    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	    	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);

	    	    HttpResponse response = httpclient.execute(httpget);
	    	    HttpEntity entity = response.getEntity();
	    	    if(response.getStatusLine().getStatusCode()==200) {
		    	    	InputStream instream = entity.getContent();
		    	        
		    	        // The whole response is read into memory before the file is opened. A read
		    	        // error therefore leaves no partial tile on disk.
		    	        BufferedInputStream bis = new BufferedInputStream(instream);
		    	         // 50 is only the initial capacity; the buffer grows as bytes are
		    	         // appended.
		    	         ByteArrayBuffer baf = new ByteArrayBuffer(50);
		    	         int current = 0;
		    	         while ((current = bis.read()) != -1) {
		    	            baf.append((byte) current);
		    	         }		        	          
		
		    	         // Directories are created only after a successful read, so failed
		    	         // requests leave no empty folders.
		    	         if(!destination_dir.exists()) {
		    	        	 (destination_dir).mkdirs();
		    	         }
		    	         
		    	         FileOutputStream fos = new FileOutputStream(new File(filePath));     
		    	         fos.write(baf.toByteArray());
		    	         fos.close();
	    	         } else {
	    	        	 String t = uri+String.valueOf(response.getStatusLine().getStatusCode());
	    	         }
	
		    } catch (Exception ex) {
		    	String s = (ex.getMessage()==null)?ex.toString() : ex.getMessage(); 
		    }		
		}
	}
	
}
