package com.zalledor.ths;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapActivity extends AbstractActivity implements View.OnClickListener, View.OnLongClickListener, LocationListener {

	static FragmentMapGoogle fragMapGoogle;
	
	static ProgressDialog pg = null;
	SendSosTask sendSosTask;
	
	/*
	 * Message shown by the progress dialog for the current operation
	 */
	String currentProgressDialogMessage;

	/*
	 * Location manager
	 */
	LocationManager locationManager;
	
	static Boolean showHomeLine =false;
	 
	public static int count_sos_tick=0;
	final Handler sosMessageHandler;
	final Runnable updateSosMessageRunnable;
	Timer timer_sos;
	public static AlertDialog sosDialog = null;
	
	public void TakePhoto(String customMarkersDbID)
	{
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri fileUri = Uri.fromFile(new File(MainActivity.picturePath+"/c_"+customMarkersDbID+".jpg"));
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// Request code 2 identifies this capture in onActivityResult. The photo is written to
		// picturePath as c_<id>.jpg.
		startActivityForResult(cameraIntent, 2);
	}
	
	/*
	 * Converts an RGB color to the KML form AABBGGRR (fully opaque)
	 */
	public static String getHexColorForKML(int intColor)
	{
		String res = String.format("%06X", (0xFFFFFF & intColor));
		
		// Reorders the RGB digits into KML's AABBGGRR. For 0x12AB34, res is "12AB34" and the
		// result is "FF34AB12"; the mask drops any alpha and %06X pads small values with zeros.
		return "FF"+res.substring(4, 6)+res.substring(2, 4)+res.substring(0, 2);
	}
	
	
	
	public static File getFileToExportKML()
	{
		String filename = "/ths.kml";
		
		String path = MainActivity.homeDir;
		
		File f = new File(path);
		if (!f.exists()){
			f.mkdirs();
		}
			
		// Only the folder is created. The returned file may not exist yet.
		File mainKmlFile = new File(path, filename);
		
		return mainKmlFile;
	}
	
	public static void setInfoData(Activity activity) {
		
		// Returns silently until the map and its camera exist.
		if (activity == null || fragMapGoogle == null) return;
		
		if (fragMapGoogle.map==null || fragMapGoogle.map.getCameraPosition()==null) return;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		
		Double length_trip = fragMapGoogle.getTripLength();
		Double[] area = fragMapGoogle.getMushesArea();
		float zoom = fragMapGoogle.map.getCameraPosition().zoom;
		
		String info = "";
		
		if(sp.getString("system_types", "1").equals("2")) {
			area[0] = area[0] / (0.3048);
			area[1] = area[1] / (0.3048);
		}
		// Each format below wraps the text built so far, so the order of steps 4, 5 and 6 sets the
		// panel layout.
		if(area[1]!=0) {
			info +=String.format(Locale.ENGLISH, activity.getString(R.string.info_string_4), length_trip, area[2], zoom)+"  ";
		}
		else {
			info +=String.format(Locale.ENGLISH, activity.getString(R.string.info_string_4), length_trip, area[2], zoom)+"  ";
		}
		
		Double l = fragMapGoogle.getLengthToHome(activity);
		// A length of 0 leaves the distance-to-home part out.
		if (l != 0) {
			info = String.format(Locale.ENGLISH, activity.getString(R.string.info_string_5), info, l);
		}
		
		if (GPSTracker.location != null) {
			info = String.format(Locale.ENGLISH, activity.getString(R.string.info_string_6), info, GPSTracker.location.getAccuracy());
		}		

		TextView mapInfoPanel = (TextView) activity.findViewById(R.id.mapInfoPanel);
		mapInfoPanel.setText(info);
	}

    public void ShowSosDialog(Boolean clearData) {
    	final Boolean cl = clearData;
    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// A non-numeric sos_timer value throws NumberFormatException here.
    	count_sos_tick = Integer.valueOf(sp.getString("sos_timer", "10"));
    	timer_sos = new Timer();
    	// The first tick runs at once, so with the default "10" the SOS goes out on the tenth
    	// tick, about 9 seconds after the dialog opens. The count only fires on reaching exactly
    	// 0, so sos_timer must be at least 1.
    	timer_sos.schedule(new TimerTask () {
	      @Override
	      public void run() {
	    	  // This runs on the Timer thread. The message update is posted through
	    	  // sosMessageHandler.
	    	  count_sos_tick--;
	    	  if (count_sos_tick == 0) {
	    		  timer_sos.cancel();
	    		  timer_sos = null;
	    		  sosDialog.dismiss();
	    		  sosDialog = null;
	    		  sendSOS(cl);
	    	  } else {
	    		  sosMessageHandler.post(updateSosMessageRunnable);
	    	  }
	      }
	    }, 0, 1000);
    	
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		currentProgressDialogMessage = getString(R.string.sos_sended);
		// The progress dialog is shown under the confirmation. Only "No" dismisses it here.
		pg.setMessage(getString(R.string.sos_sending));
		pg.show();
	    
		sosDialog = adb.setTitle(getString(R.string.is_send_sos)).setMessage(" ").setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Every way out of the dialog cancels the timer so the countdown cannot send a
					// second SOS after the user has chosen.
					timer_sos.cancel();
		    		timer_sos = null;
		    		sendSOS(cl);
				}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pg != null && pg.isShowing()) pg.dismiss();
				timer_sos.cancel();
	    		timer_sos = null;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				timer_sos.cancel();
	    		timer_sos = null;
			}
		}).show();
		
		//we take the id of the title divider (border) to change its color
		int titleDividerId = getResources().getIdentifier( "titleDivider", "id", "android" );
		View titleDivider = sosDialog.getWindow().getDecorView().findViewById(titleDividerId);
		titleDivider.setBackgroundColor(getResources().getColor(R.color.cl6));
		TextView t = (TextView) sosDialog.getWindow().getDecorView().findViewById(android.R.id.message);
        t.setTextColor(getResources().getColor(R.color.cl6));
    }
    
    public void sendSOS(Boolean clearData) {
    	sendSosTask = new SendSosTask();
		sendSosTask.execute(clearData);
		
		// The task is started before homeDir is deleted and the shared list is cleared.
		if(clearData){
			Utils.DeleteRecursive(this, new File(MainActivity.homeDir));
			MushListAdapter.sharedMushListAdapter.data.clear();
			MushListAdapter.sharedMushListAdapter.notifyDataSetInvalidated();
		}
    }
	
	public void ReloadActivity()
	{
		Intent intent = getIntent();
        // Both overrides and the flag make the restart with the same intent appear without a
        // transition animation.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
	}
	
	public void btHomeClick() {
		
		// The static flag is shared by every instance and is read by onLocationChanged.
		showHomeLine=!showHomeLine;
		
		fragMapGoogle.showHomeLine(showHomeLine,false, this);
		setInfoData(this);
	}
	
	public void btHomeLongClick() {
		
		currentProgressDialogMessage = getString(R.string.get_currenct_location);
		pg.setMessage(getString(R.string.get_currenct_location));
		pg.show();
		
		//Show confirm dialog when longClik
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.set_home_confirm))
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (pg != null && pg.isShowing()) pg.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//If we click OK, then we clean old location and take the current one
					MainActivity.setHomeLocation(null, MapActivity.this);
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						if (pg != null && pg.isShowing()) pg.dismiss();
						Utils ut = new Utils(MapActivity.this);
						Location loc = ut.getGpsLocation(MapActivity.this);
						if (loc == null) {
							Toast.makeText(MapActivity.this, getString(R.string.location_not_find), Toast.LENGTH_LONG).show();
						}
						else {
							MainActivity.setHomeLocation(loc, MapActivity.this);
							fragMapGoogle.setUpHomeMarker(MapActivity.this);
							Toast.makeText(MapActivity.this, getString(R.string.home_fixed), Toast.LENGTH_LONG).show();
						}
					}
					else { //gps provider is turn off - we show message
						if (pg != null && pg.isShowing()) pg.dismiss();
						// With GPS off, OK opens the system location settings.
						new AlertDialog.Builder(MapActivity.this)
								.setMessage(getString(R.string.gps_not_active))
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									}
								})
								.show();
					}	
				}
			}).show();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		setInfoData(this);
		if (showHomeLine) {
			// Passing true redraws the home line from the new position.
			fragMapGoogle.showHomeLine(showHomeLine, true, this);
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	/*
	 * Unpacks a kmz file from custom_maps into tmp and puts its ground overlays on the map
	 */
	public void extractKmzFile(String fileName) {
		String kmlFileName = "";
		String outputPath = MainActivity.homeDir+"tmp/";
		String kmz_path = MainActivity.homeDir+"/custom_maps/";
		
		File f = new File(outputPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		try {
			File kmz = new File(kmz_path+fileName);
			FileInputStream fin = new FileInputStream(kmz);
			ZipInputStream zin = new ZipInputStream(fin);
			// The trailing separator keeps the prefix check below strict, so a sibling folder such
			// as "tmp2" does not count as inside "tmp".
			String outputRoot = new File(outputPath).getCanonicalPath()+File.separator;
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				//entries that would land outside the output folder are skipped
				if (!new File(outputPath, ze.getName()).getCanonicalPath().startsWith(outputRoot)) {
					zin.closeEntry();
					continue;
				}
				if (ze.getName().contains("/")) {
					dirChecker(outputPath+ze.getName().substring(0, ze.getName().lastIndexOf("/")));
				}
				// When the archive holds several .kml entries, the last one extracted is the one
				// parsed.
				if (ze.getName().toLowerCase(Locale.ENGLISH).contains(".kml")) {
					kmlFileName = outputPath+ze.getName();
				}
				FileOutputStream fout = new FileOutputStream(outputPath+ze.getName());
				byte[] buffer = new byte[1024];
				int length;
				while ((length = zin.read(buffer)) > 0) {
					fout.write(buffer, 0, length);
				}
				zin.closeEntry();
				fout.close();
			}
			zin.close();
			
			// An archive without a .kml entry is extracted but puts nothing on the map and shows
			// no error.
			if (!kmlFileName.equals("")) {
				JSONObject xmlJSONObj = XML.toJSONObject(readFileAsText(new File(kmlFileName)));
				JSONObject kmlJSONObj = xmlJSONObj.getJSONObject("kml");
				if (kmlJSONObj.get("GroundOverlay") != null) {
					// A single GroundOverlay element converts to a JSONObject and several convert
					// to a JSONArray, so both shapes are handled.
					if (kmlJSONObj.get("GroundOverlay") instanceof JSONObject) {
						JSONObject groundOverlay = kmlJSONObj.getJSONObject("GroundOverlay");
						fragMapGoogle.putGroundOverlayOnTheMap(groundOverlay, fileName, 75, 1, true, true, 0);
						return;
					}
					JSONArray groundOverlay = kmlJSONObj.getJSONArray("GroundOverlay");
					for (int i = 0; i < groundOverlay.length(); i++) {
						JSONObject element = groundOverlay.getJSONObject(i);
						fragMapGoogle.putGroundOverlayOnTheMap(element, fileName, 75, 1, true, true, 0);
					}
				}
			}
		} catch (Exception ex) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.parse_kmz_error)).setPositiveButton("OK", null).show();
			ex.printStackTrace();
		}
	}
	
	public static void dirChecker(String dir) {
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
	
	 public static String readFileAsText(File file) {
		    StringBuilder text = new StringBuilder();
		    
		    try {
		        BufferedReader br = new BufferedReader(new FileReader(file));
		        String line;
		        // Each line gets a '\n', the last one included. On an IOException the text read so
		        // far is returned, possibly empty.
		        while ((line = br.readLine()) != null) {
		            text.append(line);
		            text.append('\n');
		        }
		        br.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    return text.toString();
	 }
	
	/*
	 * This method puts markers on the map for the placemarks of a kml file
	 */
	 public static	void OpenKML(Context context, String fileName, Boolean moveCamera){
			
		 try{
	      	InputSource inputSrc = new InputSource(new FileReader(fileName));
	     	inputSrc.setEncoding("utf-8");
	     	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	     	dbf.setNamespaceAware(true);
	     	dbf.setExpandEntityReferences(false);
	     	Document doc = dbf.newDocumentBuilder().parse(inputSrc);
	     	XPathFactory factory = XPathFactory.newInstance();
	     	XPath xpath = factory.newXPath();
	     	// Matching by local-name() finds placemarks whatever namespace or prefix the file
	     	// declares.
	     	String expression = "//*[local-name()='Placemark']";
	     	NodeList nodes = (NodeList) (xpath.evaluate(expression, doc, XPathConstants.NODESET));
	     
	     			
	     	ArrayList<LatLng> points = new ArrayList<LatLng>();
	     	ArrayList<String> desc = new ArrayList<String>();
	     	ArrayList<String> names = new ArrayList<String>();

			for(int i = 0; i<nodes.getLength(); ++i) {
				Node item = nodes.item(i);
				// Only the first Point of each Placemark is read. A Placemark without one makes
				// this null, and the whole file then fails with the toast and no markers are
				// added.
				String cs = ((Node)xpath.evaluate("./*[local-name()='Point']/*[local-name()='coordinates']", item, XPathConstants.NODE)).getTextContent();
				String[] c = cs.split(",");
				Node descr = ((Node)xpath.evaluate("./*[local-name()='description']", item, XPathConstants.NODE));
				desc.add((descr==null)?"":descr.getTextContent());
				
				Node name = ((Node)xpath.evaluate("./*[local-name()='name']", item, XPathConstants.NODE));
				names.add((name==null)?"":name.getTextContent());
				
				// KML writes coordinates as longitude,latitude[,altitude], so the pair is swapped
				// here: "24.75,59.43,0" gives LatLng(59.43, 24.75).
				points.add(new LatLng(Double.valueOf(c[1]),Double.valueOf(c[0])));
			}
			fragMapGoogle.putKmlMarker(points, desc, names, moveCamera);
	    }catch (Exception ex) {
			Toast.makeText(context, context.getString(R.string.parse_file_error)+" "+fileName, Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
	    } 
	}
	
	 /*
	  * This method opened AlertDialog for select kml files for view on map
	  */
	 public void selectKmlFile()
	 {
		 String path=MainActivity.homeDir;

		 File f = new File(path);
		 final File[] listFiles = f.listFiles();	
		 ArrayList<String> kml_name = new ArrayList<String>();
		 
		 if(listFiles != null)
		 for(int i=0; i<listFiles.length; i++)
		 {
			 // Only files directly in homeDir count, and only with an all-lower or all-upper
			 // extension.
			 if (listFiles[i].getName().endsWith(".kml") || listFiles[i].getName().endsWith(".KML"))
			 	kml_name.add(listFiles[i].getName());
		 }
		 
		 Collections.sort(kml_name);
		
		 String files_on_the_map = "";
		 DBHelper dbH = new DBHelper(this);
		 SQLiteDatabase db = dbH.getReadableDatabase();
		 Cursor c = db.rawQuery("select kml_files from saved_state",null);
		 if (c.moveToFirst()) {
			 files_on_the_map = c.getString(0);
			 c.close();
		 }
		 db.close();
		 dbH.close();
		 ArrayList<String> fl = new ArrayList<String>();
		 // saved_state.kml_files holds comma-joined names, so a file name containing a comma does
		 // not round-trip. An empty value splits to [""], which matches no file.
		 String[] arr = files_on_the_map.split(",");
		 for(int i=0; i<arr.length; i++){
			 fl.add(arr[i]);
		 }
		 
		 Boolean isItems = false;
		 String items[] = new String[kml_name.size()];
		 
		 final boolean checkedItems[] = new boolean[kml_name.size()];
		 int i = 0;
		 for (String kml: kml_name) {
			 checkedItems[i]=false;
			 isItems = true;
			 items[i]=kml;
			 if (fl.indexOf(kml) != -1) {
				 checkedItems[i]=true;
			 }
			 i+=1;
		 }
		 
		 final String[] final_items = items;
		 
		 if (!isItems) {
			 new AlertDialog.Builder(MapActivity.this)
				.setMessage(getString(R.string.kml_files_not_found)+" "+MainActivity.homeDir)
				.setPositiveButton("OK", null).show();
			 return;
		 }
		 
		 new AlertDialog.Builder(MapActivity.this)
		.setTitle(getString(R.string.visible_kml_file))
		.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}})
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// All KML markers are removed first so that only the checked files are shown
				// afterwards.
				for(Marker m:FragmentMapGoogle.kmlMarkers) {
					m.remove();
				}
				FragmentMapGoogle.kmlMarkers.clear();
				// The array holds every position the list tracks, checked or not, so valueAt
				// filters for checked ones.
				SparseBooleanArray arr = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
				String kml_files = "";
				for(int j=0; j<arr.size(); j++)
				{
				    int index = arr.keyAt(j);
				    
				    boolean checked = arr.valueAt(j);
				    if (checked)
				    {
				    	kml_files+=final_items[index]+",";
				    	OpenKML(MapActivity.this, MainActivity.homeDir+final_items[index], true);     	
					}
				}
				
				if (!kml_files.equals("")) {
					// Drops the trailing comma: "a.kml,b.kml," becomes "a.kml,b.kml".
					kml_files = kml_files.substring(0,kml_files.length()-1);
				}
				
				DBHelper dbH = new DBHelper(MapActivity.this);
				SQLiteDatabase db = dbH.getWritableDatabase();
				// No WHERE clause, so every row of saved_state gets the new list.
				db.execSQL("update saved_state set kml_files=?", new Object[]{kml_files});
				db.close();
				dbH.close();
			}
		}).show();
	 }
}
