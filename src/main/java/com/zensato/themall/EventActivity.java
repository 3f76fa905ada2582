/*
 * Shows one event, read from the current mall database by the id in the "eventDbid" extra. It
 * fills in the timings, headline, description and image, and wires buttons to open the event's
 * store, share it and like it. The like area is driven by LikeLoaderTask: it first loads the
 * page-view status for the key "latest:event:<dbid>", and a like is later sent under the same key.
 * Each task needs prepareUi before execute so its views are cached when the response arrives.
 * Click handlers read mEvent after onCreate returns, so it must stay set for the activity's life.
 */
package com.zensato.themall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensato.themall.helpers.Event;
import com.zensato.themall.helpers.Store;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

import java.text.SimpleDateFormat;

public class EventActivity extends ShareActivity {
	Event mEvent = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest);
		setTitlebar(getString(R.string.event));

		// The extra is put as a long (EventListActivity passes the list row id) and is narrowed to
		// int for the lookup. getExtras() is dereferenced directly, so the activity must always be
		// started with this extra.
		mEvent = Event.getEventFromDb(TheMallApplication.getInstance().currentMallDb, (int) getIntent().getExtras().getLong("eventDbid"));

		// set up the timings
		SimpleDateFormat date_df = new SimpleDateFormat("dd MMM yyyy");
		SimpleDateFormat time_df = new SimpleDateFormat("h:mm a");
		String timing = date_df.format(mEvent.start_time);
		// A one-day event shows its date with a time range such as "6:00 PM - 9:00 PM" on a second
		// line. A multi-day event shows the start date, "to" and the end date on three lines.
		if (Utils.isSameDay(mEvent.start_time, mEvent.end_time)) {
			timing += "\n" + time_df.format(mEvent.start_time)
						+ " - " + time_df.format(mEvent.end_time);
		} else {
			timing += "\nto\n" + date_df.format(mEvent.end_time);
		}

		((TextView) findViewById(R.id.latestTimings)).setText(timing);
		((TextView) findViewById(R.id.latestHeadline)).setText(mEvent.headline);
		((TextView) findViewById(R.id.latestDescription)).setText(mEvent.description);

		// set up the image
		final ProgressBar progress = (ProgressBar) findViewById(R.id.latestImageLoading);
		String imageUrl = TheMallApplication.mediaUrl + mEvent.image;
		ImageView image = (ImageView) findViewById(R.id.latestImage);
		// An empty image name skips the loader and shows the stub with no spinner. Otherwise the
		// spinner appears when loading starts and is hidden again on failure or completion.
		if (mEvent.image.length() == 0) {
			image.setImageResource(R.drawable.stub_image);
			progress.setVisibility(View.GONE);
		} else {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.stub_image) //
					.cacheInMemory() //
					.cacheOnDisc() //
					.decodingType(DecodingType.MEMORY_SAVING) //
					.build();
			imageLoader.displayImage(imageUrl, image, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted() {
					progress.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(FailReason failReason) {
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete() {
					progress.setVisibility(View.GONE);
				}
			});
		}


		Button storeButton = (Button) findViewById(R.id.latestGotoStore);
		// A store id of 0 means no linked store, so the button is hidden. Its listener is still
		// attached but cannot be reached while the button is gone.
		if (mEvent.store_dbid == 0) {
			storeButton.setVisibility(View.GONE);
		}
		storeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(EventActivity.this, StoreActivity.class);
					i.putExtra("storeDbid", (long) mEvent.store_dbid);
					startActivity(i);
				}
			});

		Button shareButton = (Button) findViewById(R.id.latestShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = mEvent.description;
					// The store name is prefixed only for a positive store id. The share tag uses
					// the same "latest:event:<dbid>" key as the like URLs.
					if (mEvent.store_dbid > 0) {
						Store store = Store.getStoreFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mEvent.store_dbid);
						text = store.name + " - " + mEvent.description;
					}

					shareText(text, "latest:event:" + mEvent.dbid);
				}
			});

		Button participateButton = (Button) findViewById(R.id.latestParticipate);
		participateButton.setVisibility(View.GONE);

		// Loads the initial like status. LikeThis builds the same URL with "like" in place of
		// "pageview".
		String url = TheMallApplication.serverUrl + "phileo/pageview/latest:event:" + mEvent.dbid + "/";
		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		likeTask.execute(url);

		// like button; asks for a login first when the session has expired
		Button likeButton = (Button) findViewById(R.id.likeButton);
		likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An expired session sends the user to log in instead of liking; nothing here
					// retries the like afterwards.
					if (TheMallApplication.isSessionExpired()) {
						Intent i = new Intent(EventActivity.this, LoginActivity.class);
						startActivity(i);
					} else {
						LikeThis();
					}
				}
			});
	}


	/**
	 * Sends a like for this event. prepareUi runs again so the like area shows its loading state,
	 * and the response refreshes the count and hides the button once liked.
	 */
	private void LikeThis() {
		String url = TheMallApplication.serverUrl + "phileo/like/latest:event:" + mEvent.dbid + "/";

		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		likeTask.execute(url);
	}
}
