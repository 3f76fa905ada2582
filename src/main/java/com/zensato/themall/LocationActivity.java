/*
 * Opens a map centred on one point taken from the starting intent. The place name is used both as
 * the screen title and as the marker title. The camera jumps straight to the point at a fixed
 * zoom. Everything happens once in onCreate, and nothing updates afterwards.
 */
package com.zensato.themall;

import android.os.Bundle;

import com.cyveto.ae.KhalidiyahMall.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one place on the map, from the "placeName", "latitude" and "longitude" extras.
 */
public class LocationActivity extends TitledActivity {
	/**
	 * Package-visible and set in onCreate; InfoTest reads its position.
	 */
	Marker mMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);

		String placeName = getIntent().getExtras().getString("placeName");
		setTitlebar(placeName);

		// Bundle.getDouble returns 0.0 when a key is missing, so a missing coordinate gives 0.0
		// rather than an error.
		LatLng place = new LatLng(getIntent().getExtras().getDouble("latitude"),
				getIntent().getExtras().getDouble("longitude"));
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		mMarker = map.addMarker(new MarkerOptions().position(place).title(placeName));
		// moveCamera applies zoom level 15 in one step, with no animation.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
	}
}
