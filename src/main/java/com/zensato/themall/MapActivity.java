/*
 * Shows the current mall's floor maps in a WebView, with one vertical segment button per floor
 * read from the local database. Choosing a segment fills an asset HTML template with that floor's
 * data and loads it. When the screen is opened for a store, the first floor holding the store is
 * preselected. After each page finishes, a script call marks the store's position if the store is
 * on the shown floor. A JavaScript bridge lets the page open a store screen from clicked map
 * coordinates.
 */
package com.zensato.themall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.zensato.themall.helpers.Floor;
import com.zensato.themall.helpers.Store;
import com.zensato.themall.helpers.Utils;
import com.zensato.themall.widget.VerticalSegment;
import com.cyveto.ae.KhalidiyahMall.R;

import java.io.IOException;
import java.util.List;

public class MapActivity extends TitledActivity {
	WebView webview = null;
	VerticalSegment vSeg = null;
	List<Floor> floors = null;
	
	/**
	 * Zero means no store was passed; storeFloors then stays null and is read only when this is
	 * nonzero.
	 */
	int storeDbid = 0;
	String storeName;
	int storeLatitude;
	int storeLongitude;
	List<Integer> storeFloors = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		setTitlebar(getString(R.string.floor_map));
					
		floors = Floor.getFloorsFromDb(TheMallApplication.getInstance().currentMallDb);
		
		if (getIntent().getExtras() != null) {
			storeDbid = getIntent().getExtras().getInt("storeDbid");
			storeName = getIntent().getExtras().getString("storeName");
			storeLatitude = getIntent().getExtras().getInt("storeLatitude");
			storeLongitude = getIntent().getExtras().getInt("storeLongitude");
			
			storeFloors =  Store.getFloorsForStore(TheMallApplication.getInstance().currentMallDb, storeDbid);
		} 
		
		
		
		vSeg = new VerticalSegment(this, (LinearLayout)findViewById(R.id.mapVSegmentBox));
		
		// Buttons are added in floor order, so a segment index is also an index into floors.
		for (Floor f: floors) {
			vSeg.addButton(f.name);
		}
		
		vSeg.setOnClickListener(new VerticalSegment.OnClickListenerVSegmented(){
			@Override
			public void onClick(int index) {
				showFloor(index);
			}});
		
		webview = (WebView)findViewById(R.id.mapWebview);
		
		WebSettings webSettings = webview.getSettings(); 
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		
		webview.addJavascriptInterface(new MJSInterface(webview), "WebViewJSInterface");
		
		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {    
				super.onPageStarted(view, url, favicon); 
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				if (isStoreExistOnCurrentFloor()) {
					// Backslashes are escaped before quotes so the added escapes are not doubled;
					// for example, Kid's becomes Kid\'s inside the single-quoted script argument.
					String sname = storeName.replace("\\", "\\\\").replace("'", "\\'");
					String script = "javascript:mapClicked(" + storeLatitude+"," + storeLongitude + ",'" + sname + "');";
					webview.loadUrl(script);   
				}
	        }
		});
		
		//display current floor
		int indexToSelect = floorForStore();
		
		vSeg.setSelectedIndex(indexToSelect);
		showFloor(indexToSelect);
	}
	
	public void showFloor(int index) {
		String htmlData = "";
		
		try {
			htmlData = Utils.readStream(getAssets().open("map/map_html.txt"));
			// The template takes three format arguments in order: mall dbid, floor level and floor
			// map HTML. On IOException htmlData stays empty and a blank page loads.
			htmlData = String.format(htmlData, TheMallApplication.getInstance().currentMallDbid, floors.get(index).level, floors.get(index).maphtml);
		} catch (IOException e) {
		}
		
		// Using the asset folder as the base URL lets relative references in the template resolve
		// to files under map/.
		webview.loadDataWithBaseURL("file:///android_asset/map/", htmlData, "text/html", "UTF-8", null);
	}
	
	/**
	 * Returns the first index in floors whose dbid appears among the store's floors, 0 if none
	 * match, or the defaultFloor resource when no store was given.
	 */
	private int floorForStore() {
		int currentIndex = 0;
		
		if (storeDbid != 0) {
			int count = floors.size();
			
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < storeFloors.size(); j++) {
					if (floors.get(i).dbid == storeFloors.get(j)) {
						currentIndex = i;
						
						return i;
					}
				}
			}
		} else {
			return getResources().getInteger(R.integer.defaultFloor);
		}
		
		return currentIndex;
	}
	
	private boolean isStoreExistOnCurrentFloor() {
		if (storeDbid != 0) {
			int currentFloor = floors.get(vSeg.getSelectedIndex()).dbid;
			
			for (int j = 0; j < storeFloors.size(); j++) {
				if (currentFloor == storeFloors.get(j)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public class MJSInterface {
		private WebView webView = null;
		
		public MJSInterface(WebView webview)
		{		
			this.webView = webview;
		}
		
		/**
		 * The location must be two comma-separated integers; for example, "12,34" gives 12 and 34,
		 * which are matched against stores on the selected floor.
		 */
		public void showStore(String location) {
			String[] locs = location.split(",");
			int currentfloor = floors.get(vSeg.getSelectedIndex()).dbid;
			
			
			int la = Integer.parseInt(locs[0]);
			int lo = Integer.parseInt(locs[1]);
			
			long storeId = Store.getStoreIdFromLocation(TheMallApplication.getInstance().currentMallDb, currentfloor, la, lo);
			
			//push store page
			if (storeId != 0) {
				Intent intent = new Intent(MapActivity.this, StoreActivity.class);
				intent.putExtra("storeDbid", storeId);
				startActivity(intent);
			}
			
		}
	}
}
