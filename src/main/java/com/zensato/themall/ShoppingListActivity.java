/*
 * Keeps a shopping list in a local SQLite table and shows it in a ListView through a
 * CursorAdapter. onCreate opens the database and runs one query that puts unfinished items first
 * and newest first within each group. That cursor, held in rows, is shared by the adapter and the
 * toggle code. Every change writes to the table, then requeries rows and notifies the adapter, so
 * the list updates at once: adding an item, tapping one to flip its Completed flag, or deleting
 * one or all completed items from the context menu.
 */
package com.zensato.themall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;

public class ShoppingListActivity extends TitledActivity {
	
	/**
	 * The cursor behind the list; toggleCompleted relies on its row positions matching the list
	 * positions, which holds because the adapter reads straight from it.
	 */
	Cursor rows;
	public SQLiteDatabase shoppingListDb = null;
	public ShoppingListAdaptor adaptor = null;
	public EditText editor = null;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_list);
		setTitlebar(getString(R.string.shopping_list));
		String dbName = "ShoppingList.db";
		// Version 1; on the first open the helper's onCreate creates the table.
		ShoppingListDbHelper dbHelper = new ShoppingListDbHelper(this, dbName, null, 1);
		shoppingListDb = dbHelper.getWritableDatabase();
		editor = (EditText)findViewById(R.id.shoppingEdit);		
		Button addButton = (Button)findViewById(R.id.shoppingAdd);
		addButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String text = editor.getText().toString();
				// Empty input is ignored, and the field is cleared only after the insert has been
				// issued.
				if (text.length() > 0){
					addShoppingItem(text);
					editor.setText("");					
				}
			}});
		ListView lv = (ListView)findViewById(R.id.shoppingList);		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// id is the row's _id as supplied by the CursorAdapter; position is used to read
				// the current flag from rows.
				toggleCompleted(id, position);				
			}});
		
		// Completed asc puts 0 before 1, and _id desc puts newer rows first. For example, A(id 1,
		// 0), B(id 2, 1) and C(id 3, 0) list as C, A, B. The column must be named _id for
		// CursorAdapter.
		rows = shoppingListDb.rawQuery("select _id, Completed, Text from shopping_list order by Completed asc, _id desc", null);		
		adaptor = new ShoppingListAdaptor(this, rows);
		lv.setAdapter(adaptor);
		startManagingCursor(rows);
		// Long-pressing a row opens the menu built in onCreateContextMenu; onContextItemSelected
		// then receives the row's _id.
		registerForContextMenu(lv);	
	}

	@Override
	protected void onDestroy() {
		// The managed cursor is closed by the activity first, then the database it came from.
		super.onDestroy();
		shoppingListDb.close();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)	{
		super.onCreateContextMenu(menu, v, menuInfo); 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shoppinglist_context_menu, menu); 
		menu.setHeaderTitle(R.string.shopping_list);
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
		// info.id is the _id of the long-pressed row, so delete targets the database row and not a
		// list position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
		boolean rc;
		switch (item.getItemId()) {
		case R.id.deleteShoppingItem: 
			deleteShoppingItem(info.id); 
			rc = true;
			break; 
		case R.id.deleteCompletedShoppingItem:
			deleteCompleted();	
			rc = true;
			break;
		default: 
			rc = super.onContextItemSelected(item);
		}
		return rc;
	}		
	
	private void addShoppingItem(String text){
		ContentValues newValues = new ContentValues();
		// New items start unchecked (0), so they appear at the top of the unfinished group.
		newValues.put("Completed", 0);						
		newValues.put("Text", text);
		shoppingListDb.insert("shopping_list", null, newValues);
		
		// The cursor holds the result of the last query; without requery the new row would not
		// appear.
		rows.requery();		
		adaptor.notifyDataSetChanged();
	}
	
	private void toggleCompleted(long id, int pos){
		// The cursor must be moved to pos before it is read. A 0 becomes 1 and any other value
		// becomes 0, so a stored 1 flips to 0.
		rows.moveToPosition(pos);
		int checked =  rows.getInt(rows.getColumnIndex("Completed"));
		checked = checked == 0 ? 1 : 0;
		ContentValues newValues = new ContentValues();
		newValues.put("Completed", checked);
		String where = "_id=" + id;
		shoppingListDb.update("shopping_list", newValues, where, null);
		rows.requery();		
		adaptor.notifyDataSetChanged();
	}

	private void deleteShoppingItem(long id){
		String where = "_id=" + id;
		shoppingListDb.delete("shopping_list", where, null);
		rows.requery();		
		adaptor.notifyDataSetChanged();		
	}
	
	private void deleteCompleted(){
		// Only rows whose flag is exactly 1 are removed; toggleCompleted and addShoppingItem only
		// ever write 0 or 1.
		String where = "Completed=1";
		shoppingListDb.delete("shopping_list", where, null);
		rows.requery();		
		adaptor.notifyDataSetChanged();		
	}
	
	/**
	 * Binds each row's Text and Completed columns to a checkbox list item.
	 */
	public class ShoppingListAdaptor extends CursorAdapter {
        private final LayoutInflater mInflater;

        public ShoppingListAdaptor(Context context, Cursor c) {
            // The third argument asks the adapter to requery when the cursor reports a content
            // change.
            super(context, c, true);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView t = (TextView)view.findViewById(R.id.listItemChecktext);
        	t.setText(cursor.getString(cursor.getColumnIndex("Text")));
        	CheckBox ch = (CheckBox)view.findViewById(R.id.listItemCheckbox);
        	// Any nonzero value shows as checked.
        	int checked = cursor.getInt(cursor.getColumnIndex("Completed"));
        	if(checked == 0)
        		ch.setChecked(false);
        	else
        		ch.setChecked(true);
            
        	// The strike-through flag is set or cleared explicitly on every bind because row views
        	// are reused and may still carry the previous row's flag.
        	if(checked == 0)
        		t.setPaintFlags(t.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        	else
        		t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return mInflater.inflate(R.layout.checkbox_list_item, parent, false);
        }

	}	
	
	static class ShoppingListDbHelper extends SQLiteOpenHelper{

        public ShoppingListDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase aDb) {
			// AUTOINCREMENT keeps _id values from being reused, so _id desc in the list query
			// still means newest first; Text must be non-null.
			String sqlSchema =
			        "CREATE TABLE IF NOT EXISTS shopping_list (" +
			        "_id integer PRIMARY KEY AUTOINCREMENT," +
			        "Completed integer," +
			        "Text text NOT NULL);";
			aDb.execSQL(sqlSchema);
		}

		@Override
		public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
			
		}
	}	
}
