/*
 * Dining screen with a two-segment control that switches the list between food-deal offers and
 * dining stores, both limited to category 2. Each switch closes the previous cursor, runs a new
 * query and sets a new adapter. currentProvider records which list is shown so that an item tap
 * opens OfferActivity or StoreActivity with that row's id. The screen starts on offers.
 */
package com.zensato.themall;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensato.themall.widget.SegmentedButton;
import com.cyveto.ae.KhalidiyahMall.R;

public class DiningActivity extends TitledActivity {

	/**
	 * Tells the item click handler which table the row ids came from.
	 */
	public enum DataProvider {
		DataProviderOffer,
		DataProviderStore
	};

	View segmentBox;
	SegmentedButton segControl;
	ListView lv;
	Cursor currentData = null;
	DataProvider currentProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dining_list);
		setTitlebar(getString(R.string.dining), "", "", -1, -1);

		segmentBox = findViewById(R.id.diningSegmentBox);
		segControl = (SegmentedButton) findViewById(R.id.diningSegmented);
		segControl.clearButtons();
		segControl.addButtons(getString(R.string.food_deals), getString(R.string.dining_options));

		segControl.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
			public void onClick(int index) {
				// Index 0 is the first button added, food deals; any other index shows dining
				// options.
				if (index == 0) {
					setOfferDataProvider();
				} else {
					setStoreDataProvider();
				}
			}
		});

		lv = (ListView) findViewById(R.id.diningList);
		lv.setFastScrollEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id is the row's _id: an offer dbid or a store dbid, depending on which list is
				// shown.
				switch(currentProvider) {
					case DataProviderOffer:
						{
							Intent intent = new Intent(DiningActivity.this, OfferActivity.class);
							intent.putExtra("offerDbid", id);
							startActivity(intent);
						} break;
					case DataProviderStore:
						{
							Intent intent = new Intent(DiningActivity.this, StoreActivity.class);
							intent.putExtra("storeDbid", id);
							startActivity(intent);
						} break;
				}
			}
		});

		// Start state: the first segment is pressed and the offer list is loaded.
		segControl.setPushedButtonIndex(0);
		setOfferDataProvider();
	}

	/**
	 * The activity stops managing the cursor before it is closed, so it is not requeried or closed
	 * again on lifecycle events.
	 */
	private void disposeCurrentData() {
		if (currentData != null) {
			stopManagingCursor(currentData);
			currentData.close();
			currentData = null;
		}
	}

	private void setStoreDataProvider() {
		disposeCurrentData();
		currentProvider = DataProvider.DataProviderStore;
		// The join keeps only stores tagged with category 2, sorted by name without regard to
		// case.
		currentData = TheMallApplication
				.getInstance()
				.currentMallDb
				.rawQuery(
						"select mall_store.dbid as _id, mall_store.name, mall_store.image, mall_store.categories from "
								+ "mall_store, mall_store_categories "
								+ "where mall_store_categories.category_dbid=2 and "
								+ "mall_store_categories.store_dbid=mall_store.dbid order by mall_store.name collate nocase asc",
						null);
		startManagingCursor(currentData);
		lv.setAdapter(new StoreListAdaptor(this, currentData));
		lv.setFastScrollEnabled(true);
	}

	private void setOfferDataProvider() {
		disposeCurrentData();
		currentProvider = DataProvider.DataProviderOffer;
		// mall_category appears in FROM with no join condition, so each offer repeats once per
		// category row; distinct collapses those repeats. Offers are listed newest first by dbid.
		currentData = TheMallApplication
				.getInstance()
				.currentMallDb
				.rawQuery(
						"select distinct latest_offer.dbid as _id, latest_offer.headline, latest_offer.image, latest_offer.start_time, latest_offer.end_time, latest_offer.store_name from "
								+ "mall_category,mall_store_categories,latest_offer "
								+ "where latest_offer.store_dbid=mall_store_categories.store_dbid and "
								+ "mall_store_categories.category_dbid=2 order by _id desc", null);
		startManagingCursor(currentData);
		lv.setAdapter(new OfferListAdaptor(this, currentData));
	}

}
