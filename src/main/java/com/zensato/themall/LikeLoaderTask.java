/*
 * Fetches like status from a server URL in the background and updates the like area of whichever
 * activity prepared it. prepareUi must run on the UI thread before execute, because it caches the
 * views and shows the loading state. setupRatingUpdate optionally adds a rating bar and store id,
 * so the returned rating is shown and saved. The JSON response must carry liked, likes_count and
 * rating.
 */
package com.zensato.themall;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensato.themall.helpers.Store;
import com.cyveto.ae.KhalidiyahMall.R;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeLoaderTask extends AsyncTask<Object, Void, String> {
	/**
	 * Supplies the format strings used in onPostExecute.
	 */
	Activity mActivity;

	ImageView mLikeImage;
	ProgressBar mProgressBar;
	Button mLikeButton;
	TextView mDesText;
	RatingBar ratingBar = null;
	/**
	 * Read only when ratingBar is set.
	 */
	int storeId;

	public void prepareUi(Activity act) {
		mActivity = act;
		mLikeImage = (ImageView) act.findViewById(R.id.likeLogo);
		mProgressBar = (ProgressBar) act.findViewById(R.id.likeLoader);
		mLikeButton = (Button) act.findViewById(R.id.likeButton);
		mDesText = (TextView) act.findViewById(R.id.likeText);

		mDesText.setText(R.string.loading);
		mLikeImage.setVisibility(View.INVISIBLE);
		mLikeButton.setVisibility(View.INVISIBLE);
		mDesText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void setupRatingUpdate(RatingBar rBar, int sId) {
		ratingBar = rBar;
		storeId = sId;
	}

	/**
	 * objects[0] must be the URL string. Any failure, including an HTTP status of 300 or more that
	 * BasicResponseHandler rejects, returns the exception message instead of throwing. That text
	 * normally fails JSON parsing in onPostExecute, which then shows the error state.
	 */
	protected String doInBackground(Object... objects) {
		try {
			String url = (String) objects[0];
			HttpGet getData = new HttpGet(url);
			ResponseHandler<String> handler = new BasicResponseHandler();
			return TheMallApplication.getInstance().getHttpClient().execute(getData, handler);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	protected void onPostExecute(String result) {
		try {
			JSONObject jObject = new JSONObject(result);
			boolean liked = jObject.getBoolean("liked");
			int count = jObject.getInt("likes_count");
			// The rating is truncated, not rounded: 3.7 becomes 3.
			int rating = (int) jObject.getDouble("rating");

			mProgressBar.setVisibility(View.INVISIBLE);
			mLikeImage.setVisibility(View.VISIBLE);
			if (count == 0) {
				mDesText.setText(R.string.first_to_like);
			} else {
				mDesText.setText(String.format(mActivity.getString(R.string.no_people_like), count));
			}
			// Once the user has liked, the button stays hidden so they cannot like again.
			if (liked) {
				mLikeButton.setVisibility(View.INVISIBLE);
			} else {
				mLikeButton.setVisibility(View.VISIBLE);
			}
			// The rating is shown and written to the store row only after setupRatingUpdate was
			// called; otherwise storeId stays 0 and is unused.
			if (ratingBar != null) {
				ratingBar.setRating(rating);
				// store rating in db
				Store.updateRatingOfStore(TheMallApplication.getInstance().currentMallDb,
										  storeId, rating);
			}
		} catch (JSONException e) {
			// The error path leaves the image and like button invisible, as prepareUi set them.
			e.printStackTrace();
			// A failed request ends the loading state with an error in place of the count.
			mProgressBar.setVisibility(View.INVISIBLE);
			mDesText.setText(R.string.error);
		}
	}
}
