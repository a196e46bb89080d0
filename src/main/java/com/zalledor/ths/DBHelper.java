/*
 * Creates and migrates the app's SQLite database "mss_db" at schema version 7. onCreate builds
 * every table for a fresh install. These are the mush type list, user and mush track points,
 * custom markers, trips, a one-row saved_state, and the online and local tile map tables.
 * onUpgrade brings an older file to the same layout through version-specific steps, several of
 * which can run in one call. The table and column names here, misspellings included, are the ones
 * the rest of the code must query.
 */
package com.zalledor.ths;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// класс по созданию и управлению БД
public class DBHelper extends SQLiteOpenHelper {
		
		
		/**
		 * The version passed here is what Android compares with the stored one. Raising it makes
		 * existing databases go through onUpgrade, which then needs a branch for the old number.
		 */
		public DBHelper(Context context) {
			
		      // конструктор суперкласса
			
		      super(context, "mss_db", null, 7);  
		    }

		    @Override
		    // создаем таблицы, выполняется один раз - при создании БД		    
		    
		    public void onCreate(SQLiteDatabase db) {
		      
		    	// Runs only when no database file exists yet. Its layout must equal what onUpgrade
		    	// produces from any older version, or installed and upgraded users end up with
		    	// different columns.
		    	Log.d(Utils.LOG_TAG, "--- onCreate database ---");
		      // создаем таблицу списка грибов
		      db.execSQL("create table list_mush ("
		          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "          
		          + "order_id int, "
		          + "nameMush text, "
		          + " backgroundColor int, "
		          + "isNumberAttribute bool, "
		          + "minNumberAttribute int, "
		          + "maxNumberAttribute int, "
		          + "isTextAttribute bool, "	
		          + "textAttrinbute text, icon_id int, "
		          + "take_photo int, "
		          + "lastTextAttribute text, "
		          + "lastNumberAttribute text)"
		          );		      
		    	
		      // создаем таблицу координат по времени
		      db.execSQL("create table user_tracks ("
			          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "          
			          + "trip_id int, "
			          + "latitude real, "
			          + "longitude real, "
			          + "datetime integer)"
		    		  );
		      // создаем таблицу координат по времени с грибами
		      db.execSQL("create table mush_tracks ("
			          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "          
			          + "trip_id int, "
			          + "latitude real, "
			          + "longitude real, "
			          + "icon_id int, "		
			          + " nameMush text,"
			          + " backgroundColor int,"
			          + "datetime integer, "			          
			          + "number_attribute int, "
			          + "text_attribute text, "
			          + "notes text)"
		    		  );
		      // создаем таблицу произвольных маркеров
		      db.execSQL("create table custom_markers ("
			          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				         
			          + "latitude real, "
			          + "longitude real, "
			          + "datetime integer, "
			          + "notes text)"
		    		  );  
		      // создаем таблицу треков
		      db.execSQL("create table list_trips ("
			          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "          
			          + "date_start integer, "
			          + "date_end integer, "
			          + "description text)"
		    		  );
		      // создаем таблицу состояния приложения
		      db.execSQL("create table saved_state ("
			          + "home_latitude real, " 
			          + "home_longitude real, "
			          + "is_process_run integer, "
			          + "currentTripID text, "
			          + "lastInsertedRowID integer, "			          
			          + "kml_files text)"
		    		  );
		      // Seeds the single saved_state row, in column order: home latitude and longitude 0,
		      // is_process_run 0, empty currentTripID, lastInsertedRowID -1 and empty kml_files.
		      db.execSQL("insert into saved_state values(0,0,0,'',-1,'')");
		      // создаем таблицу онлайн карт
		      db.execSQL("create table external_tile_maps ("
			          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
			          + "url text, "
			          + "z text, "
			          + "is_google_format_tile integer, "	
			          + "image_tile_extension text, "
			          + "alias text)"
		    		  );
		      // создаем таблицу локальных тайл карт
		      db.execSQL("create table local_tile_maps ("
			          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
			          + "directory text, "
			          + "z text, "
			          + "is_google_format_tile integer, "	
			          + "image_tile_extension text, "
			          + "alias text)"
		    		  );
		    }

		    /**
		     * Steps run in turn from the old version: 1 or 2 reach the version 3 layout, any
		     * version up to 3 then gets the tile map tables and description (the version 7 layout),
		     * 4 and 5 get what they lack, 6 is mended by the tolerant 6 to 7 step.
		     */
		    @Override
		    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		      
		    	Log.d(Utils.LOG_TAG, "--- onUpgrade database --- oldVer: "+String.valueOf(oldVersion)+" newVer: "+String.valueOf(newVersion));
		      
		    	
		    	
		    	// Version 1 has no saved_state table and no last* columns in list_mush, so all of
		    	// them are added, with the same seed row as a fresh install.
		    	if(oldVersion==1 && newVersion>=2 )
		    	{
		    		db.execSQL("create table saved_state ("
				          + "home_latitude real, " 
				          + "home_longitude real, "
				          + "is_process_run integer, "
				          + "currentTripID text, "
				          + "lastInsertedRowID integer, "			          
				          + "kml_files text)"
			    		  );
		    		db.execSQL("insert into saved_state values(0,0,0,'',-1,'')");
		    		db.execSQL("alter table list_mush add lastTextAttribute text");
		    		db.execSQL("alter table list_mush add lastNumberAttribute text");
		    	}
		    	
		    	// Version 2 already has saved_state but without its last two columns. The update
		    	// gives the existing rows the same -1 and empty defaults a fresh install gets.
		    	if(oldVersion==2 && newVersion>=3 )
		    	{
		    		db.execSQL("alter table saved_state add lastInsertedRowID integer");
		    		db.execSQL("alter table saved_state add kml_files text");	
		    		db.execSQL("update saved_state set lastInsertedRowID=-1, kml_files='' ");
		    		db.execSQL("alter table list_mush add lastTextAttribute text");
		    		db.execSQL("alter table list_mush add lastNumberAttribute text");		    		
		    	}
		    	// Also true for old versions 1 and 2, so in the same call a database from 1 or 2
		    	// first gets the steps above, then this one. Both tile tables are created here
		    	// with alias already in place.
		    	if(oldVersion<=3 && newVersion>=4)
		    	{		    		
		    		// создаем таблицу онлайн карт
				      db.execSQL("create table external_tile_maps ("
					          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
					          + "url text, "
					          + "z text, "
					          + "is_google_format_tile integer, "	
					          + "image_tile_extension text, "
					          + "alias text)"
				    		  );		    		
				    db.execSQL("alter table list_trips add description text");
				    // создаем таблицу локальных тайл карт
				      db.execSQL("create table local_tile_maps ("
					          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
					          + "directory text, "
					          + "z text, "
					          + "is_google_format_tile integer, "	
					          + "image_tile_extension text, "
					          + "alias text)"
				    		  );		
		    	}
		    	
		    	// Version 4 is taken to lack description and local_tile_maps. This branch creates
		    	// local_tile_maps without alias, which the 5 to 6 step adds later.
		    	if(oldVersion==4 && newVersion==5)
		    	{
		    		db.execSQL("alter table list_trips add description text");
		    		// создаем таблицу локальных тайл карт
				      db.execSQL("create table local_tile_maps ("
					          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
					          + "directory text, "
					          + "z text, "
					          + "is_google_format_tile integer, "	
					          + "image_tile_extension text)"
				    		  );		  
		    	}
		    	
		    	// Same as the 4 to 5 step, then the alias columns are added to both tile tables,
		    	// ending at the alias layout.
		    	if(oldVersion==4 && newVersion==6)
		    	{
		    		db.execSQL("alter table list_trips add description text");
		    		// создаем таблицу локальных тайл карт
				      db.execSQL("create table local_tile_maps ("
					          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
					          + "directory text, "
					          + "z text, "
					          + "is_google_format_tile integer, "	
					          + "image_tile_extension text)"
				    		  );		  
				      db.execSQL("alter table external_tile_maps add alias text");
				      db.execSQL("alter table local_tile_maps add alias text");
		    	}
		    	
		    	// Runs the same statements as the 4 to 6 step. A database that reached 4 through the
		    	// 3 to 4 step above already has all of them: then the first one fails and the rest
		    	// are skipped.
		    	if(oldVersion==4 && newVersion==7)
		    	{
		    		try
		    		{
		    		db.execSQL("alter table list_trips add description text");
		    		// создаем таблицу локальных тайл карт
				      db.execSQL("create table local_tile_maps ("
					          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
					          + "directory text, "
					          + "z text, "
					          + "is_google_format_tile integer, "	
					          + "image_tile_extension text)"
				    		  );		  
				      // The table is created without alias and alias is added afterwards, so it
				      // ends with the same columns as a fresh install.
				      db.execSQL("alter table external_tile_maps add alias text");
				      db.execSQL("alter table local_tile_maps add alias text");
		    		}
		    		catch(Exception ex)
		    		{}
		    	}
		    	
		    	
		    	// A version 5 database has both tile tables without alias, so only those two
		    	// columns are needed.
		    	if(oldVersion==5 && newVersion>=6)
		    	{
		    		db.execSQL("alter table external_tile_maps add alias text");
				    db.execSQL("alter table local_tile_maps add alias text");		    		
		    	}
		    	
		    	// Each statement has its own try, so one that fails because its column or table
		    	// already exists does not stop the rest. For example, with description present but
		    	// local_tile_maps missing, the first alter fails silently, the table is created
		    	// and both alias alters still run.
		    	if(oldVersion==6 && newVersion==7)
		    	{
		    		try
		    		{
		    		db.execSQL("alter table list_trips add description text");
		    		}
		    		catch(Exception ex)
		    		{}
		    		try
		    		{
		    		// создаем таблицу локальных тайл карт
				      db.execSQL("create table local_tile_maps ("
					          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "				          
					          + "directory text, "
					          + "z text, "
					          + "is_google_format_tile integer, "	
					          + "image_tile_extension text)");
		    		}
				      catch(Exception ex)
			    		{}
		    		try
		    		{
				      db.execSQL("alter table external_tile_maps add alias text");
		    		}
				      catch(Exception ex)
			    		{}
				      try
			    		{
				      db.execSQL("alter table local_tile_maps add alias text");
			    		}
					      catch(Exception ex)
				    		{}
		    		
		    	}
		    	
		    }
		  }
