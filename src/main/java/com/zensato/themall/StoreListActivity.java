/*
 * Shows the mall's stores in one list that can switch between four sources: all stores A to Z,
 * categories, favorites and a text search. The segmented control picks among the first three, and
 * the title bar's right button toggles search on and off. While search is active, typing in the
 * search box runs the query again. Each set*DataProvider method closes the previous cursor,
 * records the mode in currentProvider, swaps which header box is visible and installs a new
 * adaptor over a fresh query on the application's current mall database. Item taps read
 * currentProvider to open either a single store or a filtered list of one category's stores.
 */
package com.zensato.themall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensato.themall.widget.SegmentedButton;
import com.cyveto.ae.KhalidiyahMall.R;

public class StoreListActivity extends TitledActivity {
	
	
	
	/**
	 * Records which query fills the list; the item click handler and the text watcher both branch
	 * on it.
	 */
	public enum DataProvider {DataProviderAZ, DataProviderCategories, DataProviderFavorite, DataProviderSearch };

	/**
	 * Stays null until onCreate ends with setAZDataProvider. Each provider method sets it before
	 * clearing the search text, so the text-change callback that the clearing causes does not
	 * start a search.
	 */
	DataProvider currentProvider;
	
	/**
	 * The cursor behind the list's adaptor. The activity manages it, and it is released only
	 * through disposeCurrentData.
	 */
	Cursor currentData = null;
	
	EditText searchText;
	
	ListView lv;
	
	View searchBox, segmentBox;
	
	 SegmentedButton segControl;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_list);
		
		setTitlebar(getString(R.string.stores),"", "", -1, R.drawable.ic_search);
		
		searchBox = findViewById(R.id.storeSearchBox);
		segmentBox = findViewById(R.id.storeSegmentBox);
		
		searchText = (EditText) findViewById(R.id.storeSearch);
		searchText.addTextChangedListener(new TextWatcher() {

            // Queries again only in search mode. Clearing the text while switching to another mode
            // also lands here, and then nothing must happen.
            public void afterTextChanged(Editable s) {
            	if( currentProvider == DataProvider.DataProviderSearch )
            		setSearchDataProvider();
            }

            public void beforeTextChanged(CharSequence s, int start, 
                int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            	
            }
        });
		
		// set custom listener for our segmented button
		segControl = (SegmentedButton) findViewById(R.id.storeSegmented);
		segControl.clearButtons();
		segControl.addButtons(getString(R.string.atoz), getString(R.string.by_category), getString(R.string.favorite));
		segControl.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
			// Index 0 maps to the A to Z list, 1 to the category list and any other index to
			// favorites, matching the order in which the buttons were added.
			public void onClick(int index) {
				if( index == 0 )
					setAZDataProvider();
				else if( index == 1 )
					setCategoriesDataProvider();
				else
					setFavoriteDataProvider();
			}
		});
		
		// display the list
		lv = (ListView)findViewById(R.id.storeList);
		lv.setFastScrollEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// id is the row's _id column, so it is a store dbid in the store lists and a category
			// dbid in the category list.
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent;
				switch( currentProvider ) {
					case DataProviderAZ:
					case DataProviderFavorite:
					case DataProviderSearch:
						intent = new Intent(StoreListActivity.this, StoreActivity.class);
						intent.putExtra("storeDbid", id);
						startActivity(intent);
						break;
						
					case DataProviderCategories:
						intent = new Intent(StoreListActivity.this, FilteredStoreListActivity.class);
						// Joins stores to the category link table for the tapped category and
						// hands the whole SQL to the filtered list, with the row's text as its
						// title. For example, id 7 yields where
						// mall_store_categories.category_dbid=7.
						String query = "select mall_store.dbid as _id, mall_store.name, mall_store.image, mall_store.categories from mall_store, mall_store_categories " +
								"where mall_store_categories.category_dbid="+id+" and mall_store_categories.store_dbid=mall_store.dbid order by mall_store.name collate nocase asc";
						intent.putExtra("query", query);
						TextView tv = (TextView)view.findViewById(R.id.listItemText); 
						intent.putExtra("title", tv.getText());
						startActivity(intent);
						break;
					default: 
						break;
				}
			}
		});
		
		
		segControl.setPushedButtonIndex(0);
		
		setAZDataProvider();
	}
	
	private void disposeCurrentData() {
    	// Management is stopped before closing, so the activity does not later requery or
    	// deactivate a cursor that is already closed. When nothing is loaded, the method does
    	// nothing.
    	if( currentData != null ) {
    		stopManagingCursor(currentData);
    		currentData.close();
    		currentData = null;
    	}
    }

	private void setCategoriesDataProvider() {
    	disposeCurrentData();
		currentProvider = DataProvider.DataProviderCategories;
		searchText.setText("");
		searchBox.setVisibility(View.GONE);
		segmentBox.setVisibility(View.VISIBLE);
		currentData = TheMallApplication.getInstance().currentMallDb.rawQuery("select dbid as _id, name from mall_category order by name asc", null);
		startManagingCursor(currentData);
		lv.setAdapter(new CategoryListAdaptor(StoreListActivity.this, currentData));
	}
	
	private void setFavoriteDataProvider() {
    	disposeCurrentData();
		currentProvider = DataProvider.DataProviderFavorite;
		searchText.setText("");
		searchBox.setVisibility(View.GONE);
		segmentBox.setVisibility(View.VISIBLE);
		//search query with name order
		currentData = TheMallApplication.getInstance().currentMallDb.rawQuery("select mall_store.dbid as _id, mall_store.name, mall_store.image, mall_store.categories from mall_store, favorite_stores where mall_store.dbid=favorite_stores.store_dbid order by name collate nocase asc", null);
		startManagingCursor(currentData);
		lv.setAdapter(new StoreListAdaptor(StoreListActivity.this, currentData));
	}
	
	private void setAZDataProvider() {
    	disposeCurrentData();
		currentProvider = DataProvider.DataProviderAZ;
		searchText.setText("");
		searchBox.setVisibility(View.GONE);
		segmentBox.setVisibility(View.VISIBLE);
		//search query with name order
		currentData = TheMallApplication.getInstance().currentMallDb.rawQuery("select dbid as _id, name, image, categories from mall_store order by name collate nocase asc", null);
		startManagingCursor(currentData);
		lv.setAdapter(new StoreListAdaptor(StoreListActivity.this, currentData));
	}
	
	/**
	 * When called from another mode, it switches to search and lists every store. Later calls come
	 * from the text watcher and rebuild the list from the typed text.
	 */
	private void setSearchDataProvider() {
		disposeCurrentData();
		if( currentProvider != DataProvider.DataProviderSearch ) {
			currentProvider = DataProvider.DataProviderSearch;
			searchBox.setVisibility(View.VISIBLE);
			segmentBox.setVisibility(View.GONE);
			currentData = TheMallApplication.getInstance().currentMallDb.rawQuery("select dbid as _id, name, image, categories from mall_store order by name collate nocase asc", null);
			startManagingCursor(currentData);
			lv.setAdapter(new StoreListAdaptor(StoreListActivity.this, currentData));
		} else {
			String expression = searchText.getText().toString();
			// Wraps the typed text for a substring LIKE match and binds it to all four
			// placeholders. For example, typing cafe matches any store whose name, tags,
			// categories or brands contain cafe.
			String pattern = "%"+expression+"%";
		
			String query = "select dbid as _id, name, image, categories from mall_store where name like ? or " +
					"tags like ? or " +
					"categories like ? or " +
					"brands like ? order by name collate nocase asc";
		
			currentData = TheMallApplication.getInstance().currentMallDb.rawQuery(query, new String[] { pattern, pattern, pattern, pattern });
			startManagingCursor(currentData);
		
			lv.setAdapter(new StoreListAdaptor(StoreListActivity.this, currentData));
		}
	}
	
    private void showKbForSearchEditor() {
    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	mgr.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }

	
	@Override
	protected void onRightButtonClicked(View v) {
		// Toggles between search and the A to Z list, then sets the button's icon to the mode that
		// a further tap would enter.
		int newImageId;
		if( currentProvider == DataProvider.DataProviderSearch ) {
			// was search
			segControl.setPushedButtonIndex(0);
			setAZDataProvider();
			newImageId = R.drawable.ic_search;  // now search is possible
		} else {
			// was list
			setSearchDataProvider();
			// The edit box must have focus before the input method is asked to show the keyboard
			// for it.
			searchText.requestFocus();
			showKbForSearchEditor();
			newImageId = R.drawable.ic_segment;  // now list is possible
		}
		Button b = (Button) v;
		b.setBackgroundResource(newImageId);
	}
	
	

	


}
