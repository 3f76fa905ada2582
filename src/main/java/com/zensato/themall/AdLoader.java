/*
 * Rotates one banner ad across every registered button and opens what the ad points to when it is
 * tapped. reload() starts ReloadAdTask, which asks the server for an ad for the current mall,
 * skipping ids already shown, and then downloads its banner image. On success, onPostExecute
 * publishes the ad and image, and finishReload puts them on the buttons and schedules the next
 * reload after the ad's display time. On failure, the buttons are hidden and a retry is posted two
 * minutes later. Every scheduled reload goes through the one shared handler, so abortReload can
 * cancel them all.
 */
package com.zensato.themall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader implements View.OnClickListener {

	/**
	 * NONE before the first reload, LOADING while a fetch is pending, and LOADED once an ad is on
	 * the buttons; addButton reads it to decide whether a new button can show the banner at once.
	 */
	enum AdLoaderState {
		NONE, LOADING, LOADED
	}

	Activity context;
	AdLoaderState state = AdLoaderState.NONE;
	/**
	 * All buttons show the same banner and share this object as their click listener.
	 */
	public ArrayList<Button> adButtons = new ArrayList<Button>();
	/**
	 * Ids of ads already shown, sent to the server so it returns a different one; addToExcludeList
	 * resets it when an id repeats.
	 */
	public ArrayList<Integer> excludeAds = new ArrayList<Integer>();
	Drawable bannerImage;
	AdMeta currentAd;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds this object, so
	 * scheduled reloads run on that thread.
	 */
	final Handler handler = new Handler();
	AsyncTask<Void, Void, Boolean> reloadTask;

	public AdLoader(Activity context) {
		this.context = context;
	}

	public void reload() {
		state = AdLoaderState.LOADING;
		// The buttons keep showing the previous banner while the next one loads; they are hidden
		// only when nothing has been shown yet.
		if (null == currentAd) {
			for (Button button : adButtons) {
				button.setVisibility(View.GONE);
			}
		}
		reloadTask = new ReloadAdTask().execute();
	}

	public void abortReload() {
		// Cancels both the scheduled reload and the failure retry, since both are posted on this
		// handler. A fetch that is already running completes without showing its ad or posting
		// another reload.
		handler.removeCallbacksAndMessages(null);
		if (reloadTask != null)
			reloadTask.cancel(false);
	}

	public void finishReload() {
		state = AdLoaderState.LOADED;
		for (Button button : adButtons) {
			button.setBackgroundDrawable(bannerImage);
			button.setVisibility(View.VISIBLE);
		}

		// schedule for next display event
		long interval = currentAd.display_time * 1000;
		handler.postDelayed(new Runnable() {
			public void run() {
				reload();
			}
		}, interval);
	}

	public void addButton(Button button) {
		adButtons.add(button);
		button.setOnClickListener(this);
		// A button added after loading gets the current banner right away; otherwise it stays
		// hidden until finishReload shows all buttons.
		if (state == AdLoaderState.LOADED) {
			button.setBackgroundDrawable(bannerImage);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	public void removeButton(Button button) {
		adButtons.remove(button);
	}

	public void onClick(View v) {
		new ClickCountTask().execute(currentAd.dbid);

		// Targets are checked in a fixed order: contest, event, offer, store, then URL. An ad with
		// offer_id 3 and store_id 5 opens offer 3. Ids are widened to long because the target
		// screens read them with getLong.
		if (currentAd.contest_id > 0) {
			Intent intent = new Intent(context, ContestActivity.class);
			intent.putExtra("contestDbid", (long) currentAd.contest_id);
			context.startActivity(intent);
		} else if (currentAd.event_id > 0) {
			Intent intent = new Intent(context, EventActivity.class);
			intent.putExtra("eventDbid", (long) currentAd.event_id);
			context.startActivity(intent);
		} else if (currentAd.offer_id > 0) {
			Intent intent = new Intent(context, OfferActivity.class);
			intent.putExtra("offerDbid", (long) currentAd.offer_id);
			context.startActivity(intent);
		} else if (currentAd.store_id > 0) {
			Intent intent = new Intent(context, StoreActivity.class);
			intent.putExtra("storeDbid", (long) currentAd.store_id);
			context.startActivity(intent);
		} else if (currentAd.clickurl.length() > 0) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(currentAd.clickurl)));
		}
	}

	public static Drawable drawableFromUrl(String url) throws IOException {
		URL imageUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		// decode the graphic
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		conn.disconnect();
		// null when the data is not an image
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	// building exclude list
	private String excludeList() {
		String p = "";
		boolean multi = false;
		for (Integer ad : excludeAds) {
			if (multi) {
				p = p + "," + ad;
			} else {
				multi = true;
				p = p + "?exclude=" + ad;
			}
		}
		return p;
	}

	// function add the ad id to exclusion list
	private void addToExcludeList(Integer ad) {

		// A repeated id means every ad has been cycled through, so the list restarts with just
		// that id: [4, 7] followed by 4 becomes [4].
		if (excludeAds.indexOf(ad) != -1) {
			excludeAds.clear();
		}
		excludeAds.add(ad);
	}

	class AdMeta {
		int dbid;
		int store_id;
		int event_id;
		int offer_id;
		int contest_id;
		String banner;
		String title;
		String clickurl;
		int display_time;
		Date start_time;
		Date end_time;
	}

	private class ClickCountTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			Integer adid = params[0];
			// The click is counted by hitting the update endpoint; any network or HTTP error is
			// swallowed, so clicking never fails.
			String query = "admodule/updatead/" + adid + "/?what=click";
			HttpGet request = new HttpGet(TheMallApplication.serverUrl + query);
			ResponseHandler<String> handler = new BasicResponseHandler();

			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				httpclient.execute(request, handler);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return null;
		}
	}

	private class ReloadAdTask extends AsyncTask<Void, Void, Boolean> {
		AdMeta loadedAd;
		Drawable loadedImage;

		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// For mall 12 with two ads already seen, this is "admodule/ads/12/?exclude=4,7".
				String query = "admodule/ads/"
						+ TheMallApplication.getInstance().currentMallDbid + "/"
						+ excludeList();
				HttpGet request = new HttpGet(TheMallApplication.serverUrl + query);
				ResponseHandler<String> handler = new BasicResponseHandler();

				String result = httpclient.execute(request, handler);
				JSONObject jobject = new JSONObject(result);
				AdMeta ad = new AdMeta();
				ad.dbid = jobject.getInt("id");
				ad.store_id = jobject.getInt("store_id");
				ad.event_id = jobject.getInt("event_id");
				ad.offer_id = jobject.getInt("offer_id");
				ad.contest_id = jobject.getInt("contest_id");
				ad.banner = jobject.getString("banner");
				ad.clickurl = jobject.getString("url");
				ad.title = jobject.getString("title");
				ad.display_time = jobject.getInt("display_time");

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					ad.start_time = df.parse(jobject.getString("start_time"));
					ad.end_time = df.parse(jobject.getString("end_time"));
				} catch (ParseException e) {
					// A date parse failure is turned into a JSONException so that the single outer
					// catch handles every bad-response case.
					throw new JSONException("Error Parsing date");
				}

				Drawable image = drawableFromUrl(TheMallApplication.mediaUrl + ad.banner);
				if (null == image) {
					throw new JSONException("Error getting image");
				}
				// Both are kept only after every field has parsed and the image has loaded, so a
				// partial ad is never published.
				loadedImage = image;
				loadedAd = ad;

				// The id is excluded only after a full success, so a failed fetch does not skip an
				// ad that was never shown.
				addToExcludeList(ad.dbid);

			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure, the buttons are hidden and a new reload is scheduled 120000 ms later on
			// the shared handler.
			if (!result) {
				for (Button button : adButtons) {
					button.setVisibility(View.GONE);
				}
				handler.postDelayed(new Runnable() {
					public void run() {
						reload();
					}
				}, 2 * 60 * 1000); // Retry time 2 mins
				return;
			}
			// Published here on the UI thread, so a click always matches the banner shown.
			bannerImage = loadedImage;
			currentAd = loadedAd;
			finishReload();
		}
	}
}
