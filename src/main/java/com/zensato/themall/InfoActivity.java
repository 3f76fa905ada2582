/*
 * Shows the current mall's details. Its record is read by currentMallDbid, and its picture is
 * found by resource name. Buttons open the opening hours and guest services text in WebActivity,
 * show the location, start a call or an email, open web and social links, send feedback mail and
 * load an about page. Each contact or social button is hidden when its field is empty, and a
 * shared nextSep variable shows separators only between visible buttons. All click handlers read
 * mMall, which is loaded before any listener is attached.
 */
package com.zensato.themall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensato.themall.helpers.Mall;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;

public class InfoActivity extends TitledActivity {
	/**
	 * Loaded once in onCreate and read later by every click handler.
	 */
	Mall mMall = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// We always get the current mall db.
		long mallDbid = TheMallApplication.getInstance().currentMallDbid;
		mMall = Mall.getMallFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mallDbid);

		setTitlebar(mMall.name);
		((TextView) findViewById(R.id.infoDescription)).setText(mMall.description);

		int drawableId = 0;
		Class<R.drawable> res = R.drawable.class;
		try {
			// Finds a drawable named "mall_" plus the mall id by reflection on R.drawable; for
			// example, id 3 looks up the field mall_3. If there is no such field, drawableId stays
			// 0 and that value is passed to setImageResource.
			drawableId = res.getField("mall_"+mallDbid).getInt(null);
		} catch (Exception e) {
			// drawable id not found, use 0
		}
		ImageView image = (ImageView) findViewById(R.id.infoImage);
		image.setImageResource(drawableId);

		Button openingHours = (Button) findViewById(R.id.infoOpeningHours);
		openingHours.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, WebActivity.class);
				// "loaddata" hands WebActivity the stored text content itself, not a URL to fetch.
				i.putExtra("loaddata", mMall.opening_hours);
				i.putExtra("title", getString(R.string.opening_hours));
				startActivity(i);
			}
		});

		Button guestServices = (Button) findViewById(R.id.infoGuestServices);
		guestServices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, WebActivity.class);
				i.putExtra("loaddata", mMall.guest_services);
				i.putExtra("title", getString(R.string.guest_services));
				startActivity(i);
			}
		});

		Button location = (Button) findViewById(R.id.infoLocation);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, LocationActivity.class);
				i.putExtra("placeName", mMall.name);
				i.putExtra("latitude", mMall.latitude);
				i.putExtra("longitude", mMall.longitude);
				startActivity(i);
			}
		});

		// nextSep holds the separator under the most recent visible contact button. It is made
		// visible only when a later button also turns out visible, so the last visible button gets
		// no separator below it. For example, with phone and website set and email empty, callSep
		// is shown on reaching website, and websiteSep is shown only if a later button is visible.
		View nextSep = null;
		Button button = (Button) findViewById(R.id.infoCall);
		// An empty phone hides the button; the listener is still attached but unreachable while
		// the button is gone.
		if (mMall.phone.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
            nextSep = findViewById(R.id.infoCallSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer, which needs
				// the CALL_PHONE permission. If no app handles the intent, nothing happens.
				try {
					startActivity(new Intent(Intent.ACTION_CALL,
											 Uri.parse("tel:" + mMall.phone)));
				} catch (ActivityNotFoundException e) {
					// no activity to handle the intent, ignore
				}
			}
		});

		button = (Button) findViewById(R.id.infoEmail);
		if (mMall.email.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			if (nextSep != null) {
				nextSep.setVisibility(View.VISIBLE);
			}
            nextSep = findViewById(R.id.infoEmailSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Uri.fromParts builds the mailto URI with the address as its scheme-specific
					// part, so the address is encoded rather than concatenated raw.
					startActivity(new Intent(Intent.ACTION_SENDTO,
											 Uri.fromParts("mailto", mMall.email, null)));
				} catch (ActivityNotFoundException e) {
					// no activity to handle the intent, ignore
				}
			}
		});

		button = (Button) findViewById(R.id.infoWebsite);
		if (mMall.website.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			if (nextSep != null) {
				nextSep.setVisibility(View.VISIBLE);
			}
            nextSep = findViewById(R.id.infoWebsiteSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored link goes through Utils.getHttpUrl before parsing; the social buttons
				// below do the same.
				startActivity(new Intent(Intent.ACTION_VIEW,
										 Uri.parse(Utils.getHttpUrl(mMall.website))));
			}
		});

		button = (Button) findViewById(R.id.infoFacebook);
		if (mMall.facebook.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			if (nextSep != null) {
				nextSep.setVisibility(View.VISIBLE);
			}
            nextSep = findViewById(R.id.infoFacebookSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
										 Uri.parse(Utils.getHttpUrl(mMall.facebook))));
			}
		});

		button = (Button) findViewById(R.id.infoTwitter);
		if (mMall.twitter.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			if (nextSep != null) {
				nextSep.setVisibility(View.VISIBLE);
			}
            nextSep = findViewById(R.id.infoTwitterSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
										 Uri.parse(Utils.getHttpUrl(mMall.twitter))));
			}
		});

		button = (Button) findViewById(R.id.infoGooglePlus);
		if (mMall.googleplus.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			if (nextSep != null) {
				nextSep.setVisibility(View.VISIBLE);
			}
            nextSep = findViewById(R.id.infoGooglePlusSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
										 Uri.parse(Utils.getHttpUrl(mMall.googleplus))));
			}
		});

		button = (Button) findViewById(R.id.infoPinterest);
		if (mMall.pinterest.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			if (nextSep != null) {
				nextSep.setVisibility(View.VISIBLE);
			}
            nextSep = findViewById(R.id.infoPinterestSep);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
										 Uri.parse(Utils.getHttpUrl(mMall.pinterest))));
			}
		});

		button = (Button) findViewById(R.id.infoYoutube);
		// YouTube is the last link in the chain, so it only reveals the previous separator and
		// sets no new one.
		if (mMall.youtube.length() == 0) {
			button.setVisibility(View.GONE);
		} else if (nextSep != null) {
			nextSep.setVisibility(View.VISIBLE);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
										 Uri.parse(Utils.getHttpUrl(mMall.youtube))));
			}
		});

		Button feedback = (Button) findViewById(R.id.infoFeedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The feedback address comes from a string resource, not from the mall record.
					startActivity(new Intent(Intent.ACTION_SENDTO,
											 Uri.fromParts("mailto", getString(R.string.feedback_email), null)));
				} catch (ActivityNotFoundException e) {
					// no activity to handle the intent, ignore
				}
			}
		});

		Button zensato = (Button) findViewById(R.id.infoZensato);
		zensato.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "loaduri" passes a URL for WebActivity to load, unlike the "loaddata" text
				// above.
				Intent i = new Intent(InfoActivity.this, WebActivity.class);
				i.putExtra("loaduri", "http://www.appmaker.example");
				i.putExtra("title", getString(R.string.zensato));
				startActivity(i);
			}
		});
	}
}
