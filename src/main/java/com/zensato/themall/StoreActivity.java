/*
 * Shows one store's details from the current mall database, looked up by the "storeDbid" extra.
 * The page covers a description with opening hours, an image, a rating and buttons leading to
 * reviews, a map, offers, contests, new arrivals and external contact links. Buttons without data
 * are hidden: contact buttons are removed from the layout, while offers and contests only become
 * invisible. A LikeLoaderTask records a page view and may update the rating bar, and the like
 * button either opens login or sends a like. Favorite state lives in isFavorite, which the title
 * bar's right button toggles in step with FavoriteStore.
 */
package com.zensato.themall;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensato.themall.helpers.FavoriteStore;
import com.zensato.themall.helpers.Store;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

public class StoreActivity extends TitledActivity {
	
	Store mStore = null;
	/**
	 * Read once in onCreate and flipped only by onRightButtonClicked, so it decides whether a tap
	 * adds or removes the favorite.
	 */
	boolean isFavorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
		
		long storeDbid = (int)getIntent().getExtras().getLong("storeDbid");

		mStore = Store.getStoreFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), storeDbid);
		isFavorite = Store.isFavorite(mStore.dbid, TheMallApplication.getInstance().getCurrentMallDatabase());
		
		// The title bar icon starts out matching the stored favorite state.
		setTitlebar(mStore.name, "", "", -1, isFavorite ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
		
		String description = mStore.description;
		
		// Hours are appended after a blank line only when present; for example, "Shoes" with hours
		// "10-22" gives "Shoes\n\nOpening Hours:\n10-22".
		if(mStore.opening_hours.length() > 0)
		{
			description += "\n\n" + "Opening Hours:\n" + mStore.opening_hours; 
		}
		
		TextView descView = (TextView)findViewById(R.id.storeDescription);		
		descView.setText(description);
		
		final ProgressBar progress = (ProgressBar)findViewById(R.id.storeImageLoading);
		
    	// mStore.image is appended to mediaUrl to form the full address.
    	String imageUrl = TheMallApplication.mediaUrl + mStore.image;
    	ImageView image = (ImageView) findViewById(R.id.storeImage);
    	// With no image path, no loader callback will run, so the stub is set and the spinner
    	// hidden here.
    	if(mStore.image.length() == 0)
    	{
    		image.setImageResource(R.drawable.stub_image);
    		progress.setVisibility(View.GONE);    		
    	}    	
    	else{   
    		// The stub is shown while loading, the result is cached in memory and on disk, and
    		// decoding uses the memory-saving mode.
    		DisplayImageOptions options = new DisplayImageOptions.Builder()
		        .showStubImage(R.drawable.stub_image)
		        .cacheInMemory()
		        .cacheOnDisc()
		        .decodingType(DecodingType.MEMORY_SAVING)
		        .build();   		    	
    	
    		// The spinner is shown when loading starts and hidden on either failure or completion.
    		imageLoader.displayImage(imageUrl, image, options, new ImageLoadingListener(){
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
				}});
    	}
		
    	// A rating of 0 or less leaves the bar at its layout default; the LikeLoaderTask set up
    	// below can still change it.
    	if(mStore.rating > 0)
    	{
    		RatingBar rating = (RatingBar) findViewById(R.id.storeRating);
    		rating.setRating(mStore.rating);
    	}
    	
    	Button reviews = (Button)findViewById(R.id.storeReviews);
    	reviews.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores with want_reviews false get an alert instead of the reviews screen.
				if(! mStore.want_reviews)
				{
					showAlert(R.string.message_no_reviews);
				}
				else
				{
					Intent i = new Intent(StoreActivity.this, ReviewsActivity.class);
					i.putExtra("storeDbid", mStore.dbid);
					i.putExtra("storeName", mStore.name);
					startActivity(i);
				}
			}
		});
    	
    	Button showOnMap = (Button)findViewById(R.id.storeShowMap);
    	showOnMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(StoreActivity.this, MapActivity.class);
				i.putExtra("storeDbid", mStore.dbid);
				i.putExtra("storeName", mStore.name);
				// MapActivity receives the coordinates as int extras, and the cast drops any
				// fractional part.
				i.putExtra("storeLatitude", (int)mStore.latitude);
				i.putExtra("storeLongitude", (int)mStore.longitude);					
				startActivity(i);
			}
		});
    	
    	final Button offers = (Button)findViewById(R.id.storeOffers);
		// INVISIBLE keeps the button's space in the layout. The click handler checks again, so if
		// the button is still tapped with no offers, an alert is shown.
		if(!Store.hasOffers(mStore.dbid, TheMallApplication.getInstance().currentMallDb))
    		offers.setVisibility(View.INVISIBLE);
    	offers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Store.hasOffers(mStore.dbid, TheMallApplication.getInstance().currentMallDb))					
					showAlert(R.string.message_no_offers);
				else{				
					Intent i = new Intent(StoreActivity.this, FilteredOfferListActivity.class);
							
					// Filters latest_offer to this store and renames dbid to _id; the receiving
					// activity runs this query as given.
					String query = "select dbid as _id, headline, image, start_time, end_time, store_name from latest_offer where store_dbid=" + mStore.dbid;
					i.putExtra("query", query);
					i.putExtra("title", getString(R.string.offers));
					startActivity(i);
				}
			}
		});
    	
    	final Button contests = (Button)findViewById(R.id.storeContests);
		// Same pattern as offers: hidden when there are none, and checked again on click before
		// opening the contest list.
		if(!Store.hasContests(mStore.dbid, TheMallApplication.getInstance().currentMallDb))
    		contests.setVisibility(View.INVISIBLE);
    	contests.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Store.hasContests(mStore.dbid, TheMallApplication.getInstance().currentMallDb))					
					showAlert(R.string.message_no_contests);
				else{				
					Intent i = new Intent(StoreActivity.this, ContestListActivity.class);
							
					i.putExtra("storeDbid", mStore.dbid);
					startActivity(i);
				}		
			}
		});    	
    	
    	Button whatsnew = (Button)findViewById(R.id.storeWhatsNew); 
    	
    	// The custom label is used only when set; otherwise the layout's text stays, while the
    	// title extra is still passed even if empty.
    	if(mStore.new_arrivals_name.length() > 0)    		
    		whatsnew.setText(mStore.new_arrivals_name);
    	    	
    	whatsnew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(StoreActivity.this, NewArrivalListActivity.class);
				i.putExtra("storeDbid", mStore.dbid);
				i.putExtra("title", mStore.new_arrivals_name);
				startActivity(i);
			}
		});
    	       	
    	// nextSep holds the separator below the last visible contact button. Each later visible
    	// button shows it, so this code only ever shows a separator between two visible buttons.
    	// For example, with no phone but an email and a website, the email separator is shown when
    	// the website button is reached.
    	View nextSep = null;
    	// Phone is the first contact button, so when present its separator becomes the first
    	// candidate to show.
    	Button button = (Button)findViewById(R.id.storeCall);
    	if(mStore.phone.length() == 0)
    		button.setVisibility(View.GONE);
    	else    	
    		nextSep = findViewById(R.id.storeCallSep);    		
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            try{
	            	// Starts a direct call to the stored number; if no app handles it, the
	            	// exception is caught and the tap does nothing.
	            	startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mStore.phone)));
	            }catch(ActivityNotFoundException ex){
	            }		
			}
		});
    	 	
    	button = (Button)findViewById(R.id.storeEmail);
    	if(mStore.email.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);
    		nextSep = findViewById(R.id.storeEmailSep);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            try{
	            	// fromParts builds a mailto URI with the address as its scheme-specific part;
	            	// a missing mail app is ignored as with the call button.
	            	startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mStore.email, null)));
	            }catch(ActivityNotFoundException ex){
	            }		
			}
		});
    	
    	button = (Button)findViewById(R.id.storeWebsite);
    	if(mStore.website.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);
    		nextSep = findViewById(R.id.storeWebsiteSep);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// The stored value goes through Utils.getHttpUrl before it is parsed; the
					// social buttons below follow the same pattern.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getHttpUrl(mStore.website))));
			}
		});
    	
    	button = (Button)findViewById(R.id.storeFacebook);
    	if(mStore.facebook.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);
    		nextSep = findViewById(R.id.storeFacebookSep);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getHttpUrl(mStore.facebook))));
			}
		});
    	
    	button = (Button)findViewById(R.id.storeTwitter);
    	if(mStore.twitter.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);
    		nextSep = findViewById(R.id.storeTwitterSep);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getHttpUrl(mStore.twitter))));
			}
		});
    	
    	button = (Button)findViewById(R.id.storeGooglePlus);
    	if(mStore.googleplus.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);
    		nextSep = findViewById(R.id.storeGooglePlusSep);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getHttpUrl(mStore.googleplus))));
			}
		});
    	
    	button = (Button)findViewById(R.id.storePinterest);
    	if(mStore.pinterest.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);
    		nextSep = findViewById(R.id.storePinterestSep);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getHttpUrl(mStore.pinterest))));
			}
		});
    	
    	// YouTube is the last button and has no separator below it, so nextSep is not advanced
    	// here.
    	button = (Button)findViewById(R.id.storeYoutube);
    	if(mStore.youtube.length() == 0)
    		button.setVisibility(View.GONE);
    	else{
    		if(nextSep != null)
    			nextSep.setVisibility(View.VISIBLE);    		
    	}
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getHttpUrl(mStore.youtube))));
			}
		});
		
		// Records a page view; for dbid 42 the path ends in "phileo/pageview/mall:store:42/". Only
		// params[0] is filled.
		String url = TheMallApplication.serverUrl + "phileo/pageview/mall:store:" + mStore.dbid + "/";
		Object[] params = new Object[2];
		params[0] = url;
		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		// Only this page-view task gets the rating bar and store id, so it is the one that can
		// refresh the rating.
		likeTask.setupRatingUpdate((RatingBar)findViewById(R.id.storeRating), mStore.dbid);
		likeTask.execute(params);
		
		Button likeThis = (Button)findViewById(R.id.likeButton);
		likeThis.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// With an expired session the user is sent to login, and the like is not sent; it
				// needs a fresh tap after logging in.
				if(TheMallApplication.isSessionExpired())
				{
					Intent i = new Intent(StoreActivity.this, LoginActivity.class);
					startActivity(i);
				}
				else
					LikeThis();						
			}
		});
	}
		 
    /**
     * The neutral button has no listener, so OK just dismisses the dialog.
     */
    private void showAlert(int message)
    {
    	new AlertDialog.Builder(this)
        .setTitle(R.string.message)
        .setMessage(message)
        .setNeutralButton(R.string.ok, null)
        .show();   
    }
    
    private void LikeThis()
    {
		// Uses the same "mall:store:<dbid>" key as the page-view request, but without the rating
		// update.
		String url = TheMallApplication.serverUrl + "phileo/like/mall:store:" + mStore.dbid + "/";
		Object[] params = new Object[2];
		params[0] = url;
		LikeLoaderTask likeTask = new LikeLoaderTask();
		likeTask.prepareUi(this);
		likeTask.execute(params);
    }
    
	/**
	 * The database row and isFavorite change together before the icon is redrawn, so the next tap
	 * reverses this one; v is the title bar's right button.
	 */
	@Override protected void onRightButtonClicked(View v) {    	
		Button b = (Button)v;
		if (isFavorite){
			FavoriteStore.deleteFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mStore.dbid);
			isFavorite = false;
		}
		else{
			FavoriteStore.addToDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mStore.dbid);
			isFavorite = true;
		}
		b.setBackgroundResource(isFavorite ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
    }
	
}
