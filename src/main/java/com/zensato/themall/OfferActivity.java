/*
 * Shows the details of one offer loaded from the mall database by the "offerDbid" extra: its start
 * date, headline, description and an image fetched in the background with a progress spinner. It
 * then wires three buttons: go to the linked store, share, and like. Opening the screen starts a
 * LikeLoaderTask on the offer's pageview URL. The like button starts the same task on the like
 * URL, or opens LoginActivity when the session has expired.
 */
package com.zensato.themall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensato.themall.helpers.Offer;
import com.zensato.themall.helpers.Store;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

import java.text.SimpleDateFormat;

public class OfferActivity extends ShareActivity {

	Offer mOffer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest);
		setTitlebar(getString(R.string.offer));

		// get the offer from database
		mOffer = Offer.getOfferFromDb(TheMallApplication.getInstance().currentMallDb,(int) getIntent().getExtras().getLong("offerDbid"));

		// The label has two lines: "Start Date:" and then the start time as a two-digit day, a
		// short month name and a four-digit year, in the default locale.
		SimpleDateFormat display_df = new SimpleDateFormat("dd MMM yyyy");
		String timing = "Start Date:\n";
		timing += display_df.format(mOffer.start_time);
		TextView latestTimings = (TextView) findViewById(R.id.latestTimings);
		latestTimings.setText(timing);

		TextView latestHeadline = (TextView) findViewById(R.id.latestHeadline);
		latestHeadline.setText(mOffer.headline);

		TextView latestDescription = (TextView) findViewById(R.id.latestDescription);
		latestDescription.setText(mOffer.description);

		final ProgressBar pb = (ProgressBar) findViewById(R.id.latestImageLoading);

		String media_url = TheMallApplication.mediaUrl+mOffer.image;
		ImageView icon = (ImageView) findViewById(R.id.latestImage);
		// An empty image name shows the stub and hides the spinner without making a network
		// request. The media URL built above is used only in the else branch.
		if (mOffer.image.length()==0)
		{
			icon.setImageResource(R.drawable.stub_image);
			pb.setVisibility(View.GONE);
		}else
		{
			DisplayImageOptions ioptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.stub_image)
			.cacheInMemory()
			.cacheOnDisc()
			.decodingType(DecodingType.MEMORY_SAVING)
			.build();
			// The listener drives the spinner: it is shown when loading starts and hidden on both
			// failure and completion, so it does not stay visible after either outcome.
			imageLoader.displayImage(media_url, icon, ioptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted() {
					pb.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(FailReason failReason) {
					pb.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete() {
					pb.setVisibility(View.GONE);
				}
			});
		}



		Button gotoStore = (Button) findViewById(R.id.latestGotoStore);
		// A store_dbid of 0 means the offer has no linked store, so the button is hidden. Its
		// click listener is still attached below.
		if (mOffer.store_dbid==0)
			gotoStore.setVisibility(Button.GONE);
		gotoStore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OfferActivity.this,StoreActivity.class);
				// The store id is sent as a long extra under "storeDbid", the same way this screen
				// receives its own id.
				intent.putExtra("storeDbid",(long)mOffer.store_dbid);
				startActivity(intent);
			}
		});
		
		Button share = (Button)findViewById(R.id.latestShare);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String shareContent = mOffer.description;
				// When a store is linked, its name is prefixed, giving "StoreName - description";
				// otherwise only the description is shared.
				if (mOffer.store_dbid > 0) {
				   Store store = Store.getStoreFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mOffer.store_dbid);
					shareContent = store.name + " - " + mOffer.description;
				}
				// The second argument uses the same "latest:offer:<dbid>" key as the pageview and
				// like URLs; dbid 42 gives "latest:offer:42".
				shareText(shareContent,"latest:offer:"+mOffer.dbid);
			}
		});
		
		
		Button participate = (Button)findViewById(R.id.latestParticipate);
		participate.setVisibility(View.GONE);
		
		// Opening the screen records a page view; for dbid 42 the URL is serverUrl +
		// "phileo/pageview/latest:offer:42/". Only the first slot of params is filled.
		String url = TheMallApplication.serverUrl+"phileo/pageview/latest:offer:"+mOffer.dbid+"/";
		Object[] params = new Object[2];
		params[0] = url;
		LikeLoaderTask likeTask = new LikeLoaderTask();
		// prepareUi is called with this activity before execute, so the task has its UI before it
		// runs.
		likeTask.prepareUi(this);
		likeTask.execute(params);
		
		Button like = (Button)findViewById(R.id.likeButton);
		like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TheMallApplication.isSessionExpired())
				{
				    Intent intent = new Intent(OfferActivity.this, LoginActivity.class);
		            startActivity(intent);
				}
				else
				{
					LikeThis();
				}
			}
		});
	}

	/**
	 * Uses the same task and parameter layout as the page-view call in onCreate, but on the
	 * "phileo/like/" path.
	 */
	private void LikeThis(){

		String url = TheMallApplication.serverUrl+"phileo/like/latest:offer:"+mOffer.dbid+"/";
		Object[] params = new Object[2];
		params[0] = url;
		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		likeTask.execute(params);
	}

}
