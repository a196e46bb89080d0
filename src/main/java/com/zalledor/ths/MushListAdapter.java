/*
 * MushListAdapter turns each Mush into a list row showing its icon, name and optional number and
 * text boxes. Tapping a box opens a choice dialog, and the pick is stored both on the Mush and in
 * the list_mush table. The data list is the same list given to ArrayAdapter, so the base remove()
 * and the add in insert act on one list. insert also renumbers order_id in the database after
 * drag-and-drop.
 */
package com.zalledor.ths;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class MushListAdapter extends ArrayAdapter<Mush> {


	MainActivity activity;
	Context context;
	public ArrayList<Mush> data = new ArrayList<Mush>();
	int layoutResourceId;
	/**
	 * Points to the most recently constructed adapter. It is set in the constructor.
	 */
	public static MushListAdapter sharedMushListAdapter;
	public Boolean isDragMode = false;


	
	public MushListAdapter(Context context, int layoutResourceId, ArrayList<Mush> data, MainActivity activity) {

		super(context, layoutResourceId, data);		
		sharedMushListAdapter = this;
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.activity = activity;

	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View finalRow;		
		View row = convertView;
		final Mush m = data.get(position);
		final int pos = position;
		
		if (row == null) {
			// Rows are recycled, so a new one is inflated only when no convertView is supplied.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		
		// Captured so the anonymous touch listener can hand the row to the activity.
		finalRow = row;

		row.findViewById(R.id.mushIcon).setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				// The activity is notified on the press itself, not on release. Returning true
				// consumes the gesture, so ACTION_UP also arrives here and resets the border.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.border_dashed_pressed);
					activity.onListViewClick(finalRow, pos);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {					
					v.setBackgroundResource(R.drawable.border_dashed);
				}
				return true;
			}
		});
		
		
		row.findViewById(R.id.numberAttributLayout).setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {													
					v.setBackgroundResource(R.drawable.border_dashed_pressed);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {										
					v.setBackgroundResource(R.drawable.border_dashed);					
				}
				// Returning false leaves the event to the click listener set below, so only the
				// border changes here.
				return false;
			}
		});
		
		
		row.findViewById(R.id.textAttributLayout).setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {					
					v.setBackgroundResource(R.drawable.border_dashed_pressed);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {					
					v.setBackgroundResource(R.drawable.border_dashed);					
				}
				return false;
			}
		});


		// Tapping a box lets the user choose its value: min..max, or one of the comma list.
		row.findViewById(R.id.numberAttributLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The range is inclusive. For min 2 and max 5 the length is 5-2+1 = 4, giving the
				// choices "2", "3", "4", "5".
				String[] values = new String[m.maxNumberAttribute - m.minNumberAttribute + 1];
				for (int k = 0; k < values.length; k++)
					values[k] = String.valueOf(m.minNumberAttribute + k);
				chooseAttribute(m, values, "lastNumberAttribute");
			}
		});
		row.findViewById(R.id.textAttributLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseAttribute(m, m.textAttribute.split(","), "lastTextAttribute");
			}
		});


		// Every property is reset on each bind, because a recycled row may still show another
		// item's boxes or state.
		row.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mush_row));
		row.findViewById(R.id.numberAttributLayout).setVisibility(View.GONE);
		row.findViewById(R.id.textAttributLayout).setVisibility(View.GONE);
		((TextView)row.findViewById(R.id.mushName)).setText(data.get(position).nameMush);
		row.findViewById(R.id.imageMush).setBackgroundColor(data.get(position).backgroundColor);


		int take_photo = data.get(position).take_photo;
		Bitmap mushBitmap;
		try {
			// If looking up or decoding the icon throws, the default mush0 image is used instead.
			mushBitmap  = BitmapFactory.decodeResource(context.getResources(), MainActivity.iconsResourceID.get(data.get(position).iconID));
		} catch (Exception e) {
			mushBitmap  = BitmapFactory.decodeResource(context.getResources(), R.drawable.mush0);
		}		

		// The photo variant layers the icon into layer_1 of the mush_with_photo drawable. It is
		// used only when take_photo is nonzero.
		LayerDrawable ld = (LayerDrawable)context.getResources().getDrawable(R.drawable.mush_with_photo);
		ld.setDrawableByLayerId(R.id.layer_1, new BitmapDrawable(null, mushBitmap));
		if(take_photo==0) {						
			((ImageView)row.findViewById(R.id.imageMush)).setImageDrawable(new BitmapDrawable(null, mushBitmap));
		} else {		
			((ImageView)row.findViewById(R.id.imageMush)).setImageDrawable(ld);					
		}


		// The minimum is shown as the default until a non-empty saved number exists.
		if(data.get(position).isNumberAttribute == 1) {
			row.findViewById(R.id.numberAttributLayout).setVisibility(View.VISIBLE);			
			((TextView)row.findViewById(R.id.numberAttribut)).setText(data.get(position).minNumberAttribute.toString());
			if(m.currentNumberAttribute == null || m.currentNumberAttribute.equals("")) {				
			} else {
				((TextView)row.findViewById(R.id.numberAttribut)).setText(m.currentNumberAttribute);
			}
		}

		if(data.get(position).isTextAttribute == 1) {

			row.findViewById(R.id.textAttributLayout).setVisibility(View.VISIBLE);
			// The first comma-separated entry is the default. A list of "a,b" shows "a" until a
			// choice is saved.
			String[] arr = data.get(position).textAttribute.split(",");

			((TextView)row.findViewById(R.id.textAttribut)).setText(arr[0]);
			if(m.currentTextAttribute == null || m.currentTextAttribute.equals("")) {
			}	else {
				((TextView)row.findViewById(R.id.textAttribut)).setText(m.currentTextAttribute);
			}
		}


		// drag handle is shown only in drag mode
		if(isDragMode) {
			row.findViewById(R.id.mushDrugImage).setVisibility(View.VISIBLE);
		}
		else {
			row.findViewById(R.id.mushDrugImage).setVisibility(View.GONE);
		}

		// The tag lets other code get the Mush back from a row view.
		row.setTag(m);

		return row;

	}
	
	/** Shows the chosen value on the row and remembers it in list_mush. */
	void chooseAttribute(final Mush m, final String[] values, final String column) {
		// The column name picks which Mush field is updated, then the same value is written to
		// that column of the list_mush row whose id is m.dbID. notifyDataSetChanged redraws the
		// row with the new value.
		new AlertDialog.Builder(context).setItems(values, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (column.equals("lastNumberAttribute"))
					m.currentNumberAttribute = values[which];
				else
					m.currentTextAttribute = values[which];
				ContentValues cv = new ContentValues();
				cv.put(column, values[which]);
				SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
				db.update("list_mush", cv, "id=?", new String[] { m.dbID.toString() });
				db.close();
				notifyDataSetChanged();
			}
		}).show();
	}

	@Override
	public Mush getItem(int position) {
		return data.get(position);
	}


	/**
	 * Adds the item, then rewrites order_id for every row and Mush to its list index, so the stored
	 * order matches the list. Moving an item from index 3 to 0 renumbers all rows 0..n-1, one update per
	 * row.
	 */
	@Override
	public void insert(Mush object, int index) {
		// The same list backs ArrayAdapter, so the item appears at the index the drop listener
		// asked for.
		data.add(index, object);
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		for (Mush item : data) { 

			ContentValues cv = new ContentValues();
			// indexOf finds the item's current position because Mush does not override equals, so
			// each object matches only itself.
			item.orderID = data.indexOf(item);
			cv.put("order_id", item.orderID);
			db.update("list_mush", cv, "id=?", new String[]{item.dbID.toString()});
		}
		db.close();
		// The list is fully rebuilt so every row rebinds after the renumbering.
		notifyDataSetInvalidated();
	}
}
