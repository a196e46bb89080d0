/*
 * Edits one Mush type received as the parcelable extra "mush". The "new" extra chooses between
 * inserting and updating its list_mush row. The "isDialogTheme" extra picks either a dialog layout
 * with Save and Cancel buttons or a titled layout with an action bar Save item. Icon and colour
 * changes live only on the in-memory mush until btSaveClick runs. That method validates the form,
 * writes the row through DBHelper, resets the current attribute values and returns the updated
 * mush with RESULT_OK. Cancel, back and the home button all close without writing.
 */
package com.zalledor.ths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.chiralcode.colorpicker.ColorPickerDialog;

public class EditMushMainActivity extends SherlockActivity {

	/**
	 * Menu item id of the Save action in the titled layout.
	 */
	final int MENU_ITEM_SAVE=1;
	private Mush mush;
	/**
	 * True when the caller asked for a new row; it decides insert or update in btSaveClick and is
	 * sent back in the result.
	 */
	private Boolean isNew;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to true, so the dialog layout is used unless the caller passes false.
		Boolean isDialogTheme=getIntent().getBooleanExtra("isDialogTheme", true);
		
		if(isDialogTheme==false)
		{
			// Set before setContentView so the layout is inflated with the titled theme.
			super.setTheme(R.style.MyThemeWithTitle);
			setContentView(R.layout.activity_edit_mush_main);
			getSupportActionBar().setIcon(R.drawable.home_list);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.editing));
		}
		else
		{
			// The dialog layout's buttons are wired here. btSaveClick ignores its View argument,
			// so passing null is fine.
			setContentView(R.layout.activity_edit_mush_main_dialog);	
			((Button) this.findViewById(R.id.btSave)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 btSaveClick(null);
					
				}
			});
			((Button)this.findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 finish();
					
				}
			});
		}
		
		// The extra must be present, since its colour is read on the next lines.
		mush = getIntent().getParcelableExtra("mush");
		
		isNew = getIntent().getBooleanExtra("new", false);
		
		findViewById(R.id.mashColorView).setBackgroundColor(mush.backgroundColor);
		
		// For a new mush the form keeps the layout's defaults; only its colour and icon come from
		// the passed object.
		if(isNew==false)
		{
		((TextView) this.findViewById(R.id.mashName)).setText(mush.nameMush);
		((CheckBox) this.findViewById(R.id.isNumberAttribute)).setChecked(mush.isNumberAttribute==1?true:false);
		((CheckBox) this.findViewById(R.id.isTextAttribute)).setChecked(mush.isTextAttribute==1?true:false);
		((CheckBox) this.findViewById(R.id.takePhoto)).setChecked(mush.take_photo==1?true:false);
		((TextView) this.findViewById(R.id.mushNumberAttributMin)).setText(mush.minNumberAttribute.toString());
		((TextView) this.findViewById(R.id.mushNumberAttributMax)).setText(mush.maxNumberAttribute.toString());
		((TextView) this.findViewById(R.id.mushTextAttributeValue)).setText(mush.textAttribute);
		}
		this.findViewById(R.id.mushIcon).setBackgroundColor(mush.backgroundColor);
		// An iconID with no entry in the icon list makes the lookup throw, and the mush0 image is
		// shown instead.
		try
		{
		((ImageView) this.findViewById(R.id.mushIcon)).setImageResource
		   (MainActivity.iconsResourceID.get(mush.iconID));
		}
		catch(Exception ex)
		{
			((ImageView) this.findViewById(R.id.mushIcon)).setImageResource(R.drawable.mush0);
		}
	}	
	
	
	/**
	 * Moves to the next icon and wraps to 0 past the last one. With 5 icons, index 4 becomes 0,
	 * and an out-of-range 9 becomes 10 and then 0.
	 */
	public void changeIconClick(View v)
	 {
		mush.iconID++;
		if(mush.iconID>=MainActivity.iconsResourceID.size())
		  mush.iconID=0;
		 ((ImageView) this.findViewById(R.id.mushIcon)).setImageResource
		   (MainActivity.iconsResourceID.get(mush.iconID));
		 
	 }

	/**
	 * Checks run in order: a non-empty text attribute list if that box is ticked, then min
	 * present, max present, and max not below min. Each failure shows an OK dialog and returns
	 * before anything is written. For example, min "5" and max "3" stops at the max_less_min
	 * message.
	 */
	public void btSaveClick(View v)
	 {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		 adb.setPositiveButton("OK", null);
		 String minNumberAttribute = ((TextView) this.findViewById(R.id.mushNumberAttributMin)).getText().toString();
		 String maxNumberAttribute = ((TextView) this.findViewById(R.id.mushNumberAttributMax)).getText().toString();
		 if(((CheckBox) this.findViewById(R.id.isTextAttribute)).isChecked())
		 {
			 if(((TextView) this.findViewById(R.id.mushTextAttributeValue)).getText().toString().equals(""))
			 {
				 adb.setMessage(this.getString(R.string.define_text_attributes)); adb.show(); 
				 return;
			 }
		 }
		 if(((CheckBox) this.findViewById(R.id.isNumberAttribute)).isChecked())
		 {        
		     
			 if(minNumberAttribute.equals(""))
			 {
				adb.setMessage(this.getString(R.string.define_min_number_attributes));
				adb.show();
				return;
			 }
			 if(maxNumberAttribute.equals(""))
			 {
				adb.setMessage(this.getString(R.string.define_max_number_attributes)); 
				adb.show();
				return;
			 }		
			 
			 // The min and max values are only parsed and compared when the number attribute box
			 // is ticked.
			 Integer minAttr = Integer.parseInt(minNumberAttribute);
			 Integer maxAttr = Integer.parseInt(maxNumberAttribute);			 
			 
			 if(maxAttr<minAttr)
			 {
				adb.setMessage(this.getString(R.string.max_less_min)); 
				adb.show();
				return;
			 }			 
			 
		 }
		
		 
		  
		 // The database is opened only after every check has passed.
		 DBHelper dbHelper = new DBHelper(this);
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		 ContentValues cv = new ContentValues();	        
	     
		 cv.put("nameMush", ((TextView) this.findViewById(R.id.mashName)).getText().toString());
		 mush.nameMush = ((TextView) this.findViewById(R.id.mashName)).getText().toString();
		 
		 cv.put("backgroundColor",mush.backgroundColor);
		 
		 cv.put("isNumberAttribute", ((CheckBox) this.findViewById(R.id.isNumberAttribute)).isChecked());
		 mush.isNumberAttribute = ((CheckBox) this.findViewById(R.id.isNumberAttribute)).isChecked()?1:0;
		 
		 
		 // The database gets the raw field text while the in-memory value maps empty to 0. An
		 // empty min field stores "" in the row but leaves minNumberAttribute at 0.
		 cv.put("minNumberAttribute", ((TextView) this.findViewById(R.id.mushNumberAttributMin)).getText().toString());
		 String min = ((TextView) this.findViewById(R.id.mushNumberAttributMin)).getText().toString();
		 if(min.equals(""))
			 min="0";
		 mush.minNumberAttribute = Integer.valueOf(min);
		 
		 
		 cv.put("maxNumberAttribute", ((TextView) this.findViewById(R.id.mushNumberAttributMax)).getText().toString());
		 String max = ((TextView) this.findViewById(R.id.mushNumberAttributMax)).getText().toString();
		 if(max.equals(""))
			 max="0";
		 mush.maxNumberAttribute = Integer.valueOf(max);
		 
		 
		 
		 cv.put("isTextAttribute", ((CheckBox) this.findViewById(R.id.isTextAttribute)).isChecked());
		 mush.isTextAttribute = ((CheckBox) this.findViewById(R.id.isTextAttribute)).isChecked()?1:0;
		 
		 cv.put("take_photo", ((CheckBox) this.findViewById(R.id.takePhoto)).isChecked());
		 mush.take_photo = ((CheckBox) this.findViewById(R.id.takePhoto)).isChecked()?1:0;
		 
		 // The column name keeps the spelling used in DBHelper's create statement and must stay in
		 // step with it.
		 cv.put("textAttrinbute", ((TextView) this.findViewById(R.id.mushTextAttributeValue)).getText().toString());
		 // Saving clears the remembered attribute values both in the row and on the object. The
		 // object's current values are refilled from the definition below.
		 cv.put("lastTextAttribute", "");
		 cv.put("lastNumberAttribute", "");
		 mush.currentTextAttribute="";
		 mush.currentNumberAttribute="";
		 mush.textAttribute = ((TextView) this.findViewById(R.id.mushTextAttributeValue)).getText().toString();
	     
		 cv.put("icon_id", mush.iconID);
		 
		 
		 // An existing row is updated by its id and keeps its orderID.
		 if(isNew==false)
		 {
			 cv.put("order_id", mush.orderID); 			 
			 db.update("list_mush", cv, "id=?", new String[]{mush.dbID.toString()});
		 }
		 else
		 {
			 
			 
			 // A new mush is placed after all existing ones: with 4 entries in the shared list
			 // adapter it gets orderID 4. This relies on MushListAdapter.sharedMushListAdapter
			 // being set.
			 mush.orderID = MushListAdapter.sharedMushListAdapter.data.size();
			 cv.put("order_id", mush.orderID);
			 db.insert("list_mush", null, cv);
			 
			 
			 // узнаем id последнего добавленного mush
		        Cursor cursor = db.query("sqlite_sequence", 
		        		 new String[] { "seq" }, "name = ?", 
		        		 new String[] { "list_mush" }, null, null, null, null);
		 
		        // sqlite_sequence holds the last AUTOINCREMENT id handed out for list_mush, which
		        // is the row just inserted. If no row is found, dbID keeps the value it came with.
		        if (cursor.moveToFirst()) 
		            mush.dbID = cursor.getLong(cursor.getColumnIndex("seq"));		 
		 
		        cursor.close();
		 }
		 
		 db.close();
		 
		 // The current text attribute defaults to the first comma-separated entry, so "small,big"
		 // gives "small". The empty check always holds here because the value was just cleared.
		 if(mush.isTextAttribute==1 &&mush.currentTextAttribute.equals(""))
		 {
			 String attr = ((TextView) this.findViewById(R.id.mushTextAttributeValue)).getText().toString();
			 if(!(attr.equals("")))			 	
			 mush.currentTextAttribute=attr.split(",")[0];
		 }
		 
		 // The current number defaults to the minimum; with a range of 2 to 10 it becomes "2".
		 if(mush.isNumberAttribute==1 && mush.currentNumberAttribute.equals(""))
		 {			  
			 mush.currentNumberAttribute=mush.minNumberAttribute.toString();
		 }
		 
		 
		 // The caller gets both the updated mush and the new flag, so it can tell an insert from
		 // an edit.
		 Intent intent = new Intent();
		 intent.putExtra("mush",mush);
		 intent.putExtra("new",isNew);
		 setResult(Activity.RESULT_OK, intent);
		 finish();
		
		 
		 
		 
	 }
	
	
	/**
	 * Closes with RESULT_CANCELED and writes nothing.
	 */
	public void btCancelClick(View v)
	 {
		   setResult(Activity.RESULT_CANCELED, null);
		   finish();
		 
	 }
	
	
	/**
	 * Hides the soft keyboard for each of the four text fields, since any of them may hold focus.
	 */
	public void ClickOnActivity (View v) {
	    
		
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    if (imm != null) {
	    	imm.hideSoftInputFromWindow((findViewById(R.id.mashName)).getWindowToken(), 0);
	    	imm.hideSoftInputFromWindow((findViewById(R.id.mushNumberAttributMin)).getWindowToken(), 0);
	    	imm.hideSoftInputFromWindow((findViewById(R.id.mushNumberAttributMax)).getWindowToken(), 0);
	    	imm.hideSoftInputFromWindow((findViewById(R.id.mushTextAttributeValue)).getWindowToken(), 0);
	    }
	  }
	
	@Override
    public void onBackPressed() {
		// Set before super.onBackPressed finishes the activity, so the caller sees a cancel.
		setResult(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
     
    }
	
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Добавляем пункты меню
	    menu.add(0, MENU_ITEM_SAVE, 0, R.string.save).setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	   	    
	    return super.onCreateOptionsMenu(menu);
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Save goes through the same checks as the dialog button and finishes only when they pass.
	    // Home finishes with no result set, which Android reports to the caller as
	    // RESULT_CANCELED.
	    switch (item.getItemId()) {
	     
	    case MENU_ITEM_SAVE:
	    	btSaveClick(null);
	      break;
	    case android.R.id.home:
           this.finish();
               break;
	    }

	    return super.onOptionsItemSelected(item);
	  }
	  
	  /**
	   * The picked colour goes onto the mush and both colour views at once, and reaches the
	   * database only when Save succeeds.
	   */
	  public void setMashColor(View v)
	  {
		  int initialColor =  mush.backgroundColor;
		  ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, initialColor,
		          new ColorPickerDialog.OnColorSelectedListener() {
		              @Override
		              public void onColorSelected(int color) {
		            	  mush.backgroundColor = color;
		            	  findViewById(R.id.mashColorView).setBackgroundColor(color);
		      			  findViewById(R.id.mushIcon).setBackgroundColor(mush.backgroundColor);
		              }
		          });
		  colorPickerDialog.show();
	  }
}
