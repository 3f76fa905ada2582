/*
 * Lists offers from the latest_offer table in one of three modes, kept in currentProvider: A–Z, by
 * category, or text search. Every mode switch first closes the previous cursor through
 * disposeCurrentData, then runs a new raw query on the current mall database and sets a new
 * adapter on the list. The title bar's right button toggles between search and the segmented
 * control, and the segmented control picks A–Z or categories. Tapping an offer opens
 * OfferActivity. Tapping a category opens FilteredOfferListActivity with a ready-made SQL query
 * and the category name as its title.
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

public class OfferListActivity extends TitledActivity {
	
	/**
	 * Selects which query feeds the list and how a tapped row is handled.
	 */
	public enum DataProvider
	{
		DataProviderAZ,
		DataProviderCategories,
		DataProviderSearch,
	};
	
	// current view objects
	ListView lv;
	EditText searchText;
	SegmentedButton segControl;
	View searchBox;
	View segmentBox;
	// current data provider
	DataProvider currentProvider;
	// current cursor data
	Cursor currentData = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.offer_list);
		setTitlebar(getString(R.string.offers),"","",-1,R.drawable.ic_search);
		// hold search and segment box objects
		searchBox = findViewById(R.id.offerSearchBox);
		segmentBox = findViewById(R.id.offerSegmentBox);
		searchText = (EditText)findViewById(R.id.offerSearch);
		// The watcher re-queries only in search mode. The setText("") calls made while switching
		// to the other modes also fire it, but they are ignored because currentProvider has
		// already been changed by then.
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (currentProvider == DataProvider.DataProviderSearch)
				{
					setSearchDataProvider();
				}				
			}
		});
		
		segControl = (SegmentedButton)findViewById(R.id.offerSegmented);
		segControl.clearButtons();
		segControl.addButtons(getString(R.string.atoz),getString(R.string.by_category));
		// Segment 0 is A–Z and any other index is by category.
		segControl.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
			
			@Override
			public void onClick(int index) {
				if (index==0)
				{
					setAZDataProvider();
				}else
				{
					setCategoriesDataProvider();
				}
			}
		});
		lv = (ListView) findViewById(R.id.offerList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id is the row's _id column, which CursorAdapter uses as the item id. In A–Z and
				// search mode it is latest_offer.dbid, and in category mode it is
				// mall_category.dbid.
				switch (currentProvider) {
				case DataProviderAZ:
				case DataProviderSearch:
					Intent intent = new Intent(OfferListActivity.this,OfferActivity.class);
					intent.putExtra("offerDbid", id);
					startActivity(intent);
					break;
				case DataProviderCategories:
				{
					Intent filterIntent = new Intent(OfferListActivity.this,FilteredOfferListActivity.class);
					// The query picks offers whose store belongs to the tapped category.
					// mall_category appears in the from list with no join condition, so each match
					// repeats once per category row, and distinct collapses the repeats.
					String query = 	"select distinct latest_offer.dbid as _id, "
							+ "latest_offer.headline, "
							+ "latest_offer.image, "
							+ "latest_offer.start_time, "
							+ "latest_offer.end_time, "
							+ "latest_offer.store_name "
							
									
							+ "from mall_category,mall_store_categories,latest_offer "
							
							+ "where latest_offer.store_dbid=mall_store_categories.store_dbid and mall_store_categories.category_dbid="+id+" "
							
							+ "order by _id desc";

					filterIntent.putExtra("query", query);
					// The title is taken from the tapped row's own text view, which holds the
					// category name.
					TextView text = (TextView)view.findViewById(R.id.listItemText);
					filterIntent.putExtra("title", text.getText());
					startActivity(filterIntent);
				}
					break;
				default:
					break;
				}
				
			}
		});
		
		// The segment is marked pushed before the A–Z data is loaded, so the control and the list
		// start out matching.
		segControl.setPushedButtonIndex(0);
		// default select a-z
		setAZDataProvider();
	}
	
	/**
	 * stopManagingCursor runs before close so the activity does not later act on a closed cursor.
	 * Nulling the field makes a repeat call do nothing.
	 */
	private void disposeCurrentData()
	{
		if (currentData!=null)
		{
			stopManagingCursor(currentData);
			currentData.close();
			currentData = null;
		}
	}
	
	private void setCategoriesDataProvider()
	{
		disposeCurrentData();
		currentProvider = DataProvider.DataProviderCategories;
		searchText.setText("");
		searchBox.setVisibility(View.GONE);
		segmentBox.setVisibility(View.VISIBLE);
		// Lists only categories that have at least one offer, linked through
		// mall_store_categories. distinct removes duplicates that arise when a category has
		// several offers.
		currentData = TheMallApplication.getInstance().currentMallDb.rawQuery(
				
				"select distinct mall_category.dbid as _id, "
				+ "mall_category.name "
						
						+ "from mall_category,mall_store_categories,latest_offer "
						
				+ "where latest_offer.store_dbid=mall_store_categories.store_dbid and mall_store_categories.category_dbid=mall_category.dbid "
						
				+ "order by name asc",
				
				null);
		startManagingCursor(currentData);
		
		CategoryListAdaptor adapter = new CategoryListAdaptor(OfferListActivity.this, currentData);
		lv.setAdapter(adapter);
	}
	
	
	private void setAZDataProvider()
	{
		disposeCurrentData();
		// The provider is set before the text is cleared, so the watcher's afterTextChanged sees
		// A–Z and does not run a search.
		currentProvider = DataProvider.DataProviderAZ;
		searchText.setText("");
		searchBox.setVisibility(View.GONE);
		segmentBox.setVisibility(View.VISIBLE);
		currentData = TheMallApplication.getInstance().currentMallDb.rawQuery("select dbid as _id, headline, image, start_time, end_time, store_name from latest_offer order by _id desc",null);
		startManagingCursor(currentData);
		
		// create an adaptor for the list
		OfferListAdaptor adapter = new OfferListAdaptor(OfferListActivity.this, currentData);
		lv.setAdapter(adapter);
	}
	
	private void setSearchDataProvider()
	{
		disposeCurrentData();
		// The first call, from the right button, enters search mode and shows every offer
		// unfiltered. Later calls come from the watcher while already in search mode and filter
		// the list. disposeCurrentData runs in both cases.
		if (currentProvider!=DataProvider.DataProviderSearch)
		{
			currentProvider = DataProvider.DataProviderSearch;
			searchBox.setVisibility(View.VISIBLE);
			segmentBox.setVisibility(View.GONE);
			currentData = TheMallApplication.getInstance().currentMallDb.rawQuery("select dbid as _id, headline, image, start_time, end_time, store_name from latest_offer  order by _id desc",null);
			startManagingCursor(currentData);
			
			// create an adaptor for the list
			OfferListAdaptor adapter = new OfferListAdaptor(OfferListActivity.this, currentData);
			lv.setAdapter(adapter);
		}else
		{
			// Typing "shoe" gives the pattern "%shoe%", which is matched against tags, headline
			// and store_name.
			String search = searchText.getText().toString();
			String query = 	"select latest_offer.dbid as _id, "
					+ "latest_offer.headline, "
					+ "latest_offer.image, "
					+ "latest_offer.start_time, "
					+ "latest_offer.end_time, "
					+ "latest_offer.store_name "
					
							+ "from latest_offer "
							+ "where latest_offer.tags like ? or latest_offer.headline like ? or latest_offer.store_name like ? "
							
							+ "order by _id desc";

			// search text is bound as an argument, not concatenated into the SQL
			String pattern = "%" + search + "%";
			currentData = TheMallApplication.getInstance().currentMallDb.rawQuery(query,new String[] { pattern, pattern, pattern });
			startManagingCursor(currentData);
			OfferListAdaptor adapter = new OfferListAdaptor(OfferListActivity.this, currentData);
			lv.setAdapter(adapter);
		}	
	}
	
	private void showKbForSearchEditor()
	{
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
		mgr.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	protected void onRightButtonClicked(View view) {
		int newDataProviderButtonImage;
		// In search mode the button returns to A–Z and resets the segment to 0; otherwise it
		// enters search and focuses the field. The background then switches to the icon for the
		// other mode.
		if (currentProvider == DataProvider.DataProviderSearch)
		{
			segControl.setPushedButtonIndex(0);
			setAZDataProvider();
			newDataProviderButtonImage = R.drawable.ic_search;
		}else
		{
			setSearchDataProvider();
			searchText.requestFocus();
			showKbForSearchEditor();
			newDataProviderButtonImage = R.drawable.ic_segment;
		}
		Button but = (Button)view;
		but.setBackgroundResource(newDataProviderButtonImage);
	}
		
}
