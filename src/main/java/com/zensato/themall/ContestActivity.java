/*
 * Shows one contest, read from the current mall database using the "contestDbid" intent extra. It
 * fills in the timing, headline, description and image, and wires the store, share, participate
 * and like buttons. A page view is recorded through LikeLoaderTask each time the screen is
 * created. Liking requires a live session; otherwise the login screen opens instead. imageLoader
 * and shareText are inherited from ShareActivity.
 */
package com.zensato.themall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensato.themall.helpers.Contest;
import com.zensato.themall.helpers.Store;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

import java.text.SimpleDateFormat;

public class ContestActivity extends ShareActivity {

	Contest mContest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest);
		setTitlebar(getString(R.string.contest));

		// The id is read with getLong to match the long extras that AdLoader and
		// ContestListActivity put, then narrowed to int for the lookup.
		mContest = Contest.getContestFromDb(TheMallApplication.getInstance()
				.currentMallDb,
				(int) getIntent().getExtras().getLong("contestDbid"));

		SimpleDateFormat date_df = new SimpleDateFormat("dd MMM yyyy");
		SimpleDateFormat time_df = new SimpleDateFormat("h:mm a");

		String timing = date_df.format(mContest.start_time);

		// A one-day contest shows its date followed by "start - end" times; a longer one shows the
		// start date, "to", and the end date, each on its own line.
		if (Utils.isSameDay(mContest.start_time, mContest.end_time)) {
			timing += "\n" + time_df.format(mContest.start_time) + " - "
					+ time_df.format(mContest.end_time);
		} else {
			timing += "\nto\n" + date_df.format(mContest.end_time);
		}
		((TextView) findViewById(R.id.latestTimings)).setText(timing);

		((TextView) findViewById(R.id.latestHeadline))
				.setText(mContest.headline);
		((TextView) findViewById(R.id.latestDescription))
				.setText(mContest.description);

		final ProgressBar progress = (ProgressBar) findViewById(R.id.latestImageLoading);
		String imageUrl = TheMallApplication.mediaUrl + mContest.image;
		ImageView image = (ImageView) findViewById(R.id.latestImage);
		// An empty image name shows the stub with no spinner. Otherwise the loader shows the stub
		// while fetching, caches the image in memory and on disc, and toggles the spinner from its
		// callbacks.
		if (0 == mContest.image.length()) {
			image.setImageResource(R.drawable.stub_image);
			progress.setVisibility(View.GONE);
		} else {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.stub_image)
					.cacheInMemory()
					.cacheOnDisc()
					.decodingType(DecodingType.MEMORY_SAVING)
					.build();

			imageLoader.displayImage(imageUrl, image, options, new ImageLoadingListener() {

				public void onLoadingStarted() {
					progress.setVisibility(View.VISIBLE);
				}

				public void onLoadingFailed(FailReason failReason) {
					progress.setVisibility(View.GONE);
				}

				public void onLoadingComplete() {
					progress.setVisibility(View.GONE);
				}
			});
		}

		// hide go to store button if store does not exist
		Button storeButton = (Button) findViewById(R.id.latestGotoStore);
		// A store_dbid of 0 means the contest has no store, so the button is hidden; its listener
		// is still attached but cannot be reached.
		if (mContest.store_dbid == 0) {
			storeButton.setVisibility(View.GONE);
		}
		storeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContestActivity.this, StoreActivity.class);
				intent.putExtra("storeDbid", (long) mContest.store_dbid);
				startActivity(intent);
			}
		});

		Button shareButton = (Button) findViewById(R.id.latestShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = mContest.description;
				// When the contest is linked to a store, the shared text is prefixed with the
				// store name. The key "contest:contest:<dbid>" is the same one used by the
				// page-view and like URLs.
				if (mContest.store_dbid > 0) {
					Store store = Store.getStoreFromDb(TheMallApplication
							.getInstance().getCurrentMallDatabase(),
							mContest.store_dbid);
					text = store.name + " - " + mContest.description;
				}
				shareText(text, "contest:contest:" + mContest.dbid);
			}
		});

		Button participateButton = (Button) findViewById(R.id.latestParticipate);
		participateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContestActivity.this, MCQuestionActivity.class);
				intent.putExtra("contestDbid", (long) mContest.dbid);
				startActivity(intent);
			}
		});

		// The page view is sent on every onCreate, including re-creation; only the first slot of
		// the task arguments is filled.
		String url = TheMallApplication.serverUrl+"phileo/pageview/contest:contest:"+mContest.dbid+"/";
		Object[] objects = new Object[2];
		objects[0] = url;
		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		likeTask.execute(objects);

		Button likeButton = (Button) findViewById(R.id.likeButton);
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With an expired session, the tap only opens login, so the user has to tap like
				// again after signing in.
				if(TheMallApplication.isSessionExpired()) {
					Intent intent = new Intent(ContestActivity.this, LoginActivity.class);
					startActivity(intent);
				}else{
					LikeThis();
				}
			}
		});
	}

	/**
	 * Same request shape as the page view, but sent to the like endpoint for this contest.
	 */
	private void LikeThis() {
		String url = TheMallApplication.serverUrl+"phileo/like/contest:contest:"+mContest.dbid+"/";
		Object[] objects = new Object[2];
		objects[0] = url;
		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		likeTask.execute(objects);
	}
}
