/*
 * Shows a store's reviews, each followed by its replies, in one list loaded page by page, and lets
 * a signed-in user post a rating and comment. onCreate reads storeDbid and storeName from the
 * intent, builds a header holding the post form and a footer that loads the next page, then starts
 * ReviewsLoaderTask for the first page. Parsed reviews and replies go flat into mReviews, which
 * ReviewsListAdapter renders, while mLastQueriedCount serves as the offset in each page URL.
 * PostReviewTask puts a newly posted review at the top and adds one to that offset. Each request
 * shows a progress dialog that its onPostExecute dismisses.
 */
package com.zensato.themall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends TitledActivity
{
	TextView mNoCommentsText;
	RatingBar mRatingBar;
	EditText mCommentEditor;
	Button mPostButton;
	ListView mListView;
	public long storeDbid;
	String storeName;
	ProgressDialog mProgressDialog;
	ViewGroup mFooter;
	/**
	 * The loader in flight, which the loading dialog's cancel listener cancels.
	 */
	AsyncTask<String, Void, String> mActiveTask;
	
	/**
	 * Offset sent as the first number of "offset:count" in the page URL; it grows by each page's
	 * length and by one for each review posted here.
	 */
	int mLastQueriedCount;
	/**
	 * Number of top-level reviews in the last page; replies are not counted.
	 */
	int mLastFetchedCount;
	
	/**
	 * Reviews in server order, each followed by its replies, which carry isComment true.
	 */
	ArrayList<ReviewItem> mReviews = new ArrayList<ReviewItem>();
	ReviewsListAdapter mListAdapter = null;
	
	int mCount = 10;		// Number of reviews requested from the server at one time
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviews);

        // Read with getInt, so the extra must be an int; it is widened to long.
        storeDbid = getIntent().getExtras().getInt("storeDbid");
        
        storeName = getIntent().getExtras().getString("storeName");
        setTitlebar(storeName);
        
        mListView = (ListView) findViewById(R.id.reviewsListView);
        LayoutInflater inflater = getLayoutInflater();        
        
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.review_list_header, null);
        // Added as not selectable, so tapping the post form does not act as a list item click.
        mListView.addHeaderView(header, null, false);

        mCommentEditor = (EditText) header.findViewById(R.id.reviewUserComment);
        mRatingBar = (RatingBar) header.findViewById(R.id.reviewUserGiveRatingBar);
        mNoCommentsText = (TextView) header.findViewById(R.id.reviewUserNoCommentText);
        
        mPostButton = (Button)header.findViewById(R.id.reviewUserPostButton);
        mPostButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
			{
        		// An expired session sends the user to LoginActivity and posts nothing; the post
        		// button has to be pressed again afterwards.
        		if (TheMallApplication.isSessionExpired())
        		{
        			Intent intent = new Intent(ReviewsActivity.this, LoginActivity.class);
        			startActivity(intent);        			
        		}
        		else if (mRatingBar.getRating() == 0)
        		{
					// A rating of 0 means no star was chosen.
					new AlertDialog.Builder(ReviewsActivity.this)
					.setTitle(R.string.oops)
					.setMessage(R.string.no_rating)
					.setNeutralButton(R.string.ok, null)
					.show();        			
        		}
        		else if (mCommentEditor.getText().toString().trim().length() <= 0)
        		{
        			// An empty or blank comment sends no request; the hint is changed and focus
        			// moves to the editor.
        			mCommentEditor.setHint(R.string.post_empty);
        			mCommentEditor.requestFocus();
        		}
        		else
        		{
        	    	mProgressDialog = ProgressDialog.show(ReviewsActivity.this, "", getString(R.string.posting_review)); 
        	    	mProgressDialog.setCanceledOnTouchOutside(false);

					HttpPost httppost = new HttpPost(TheMallApplication.serverUrl+"reviews/store/"+ storeDbid +"/");
					//issue form post
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

					// The rating is cast to int, so a half-star value such as 3.5 is sent as "3".
					nameValuePairs.add(new BasicNameValuePair("rating", ""+(int)mRatingBar.getRating() ));					
					nameValuePairs.add(new BasicNameValuePair("comment", mCommentEditor.getText().toString()));
					
					try
					{
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					} 
					catch (UnsupportedEncodingException e)
					{}
					PostReviewTask task = new PostReviewTask();
					task.execute(httppost);        			
        		}
			}
		});
        
        mFooter = (ViewGroup)inflater.inflate(R.layout.review_list_footer, null);
        mFooter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A new task is needed for each page because an AsyncTask can be executed only
				// once.
				mActiveTask = new ReviewsLoaderTask();
		    	mProgressDialog = ProgressDialog.show(ReviewsActivity.this, "", getString(R.string.loading), 
		    			true, true, new DialogInterface.OnCancelListener() {
		    				// Cancelling the loading dialog, for instance with back, stops the
		    				// request and also closes the whole activity.
		    				public void onCancel(DialogInterface dialog) {
		    					mActiveTask.cancel(true);
		    					dialog.dismiss();
		    					ReviewsActivity.this.finish();
		    				}
		    			});
		    	mProgressDialog.setCanceledOnTouchOutside(false);
		    	
		    	// After one full page of 10 the offset is 10, so the URL ends in "/10:10".
		    	String url = TheMallApplication.serverUrl+"reviews/store/"+ storeDbid +"/"+ mLastQueriedCount +":"+ mCount;
				mActiveTask.execute(url);
			}
		});
        mListView.addFooterView(mFooter);
        // Kept hidden until a page comes back full.
        mFooter.setVisibility(View.GONE);
       
        mListAdapter = new ReviewsListAdapter(this);
    	mListView.setAdapter(mListAdapter);
        
    	mActiveTask = new ReviewsLoaderTask();
    	mProgressDialog = ProgressDialog.show(ReviewsActivity.this, "", getString(R.string.loading), 
    			true, true, new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialog) {
    					mActiveTask.cancel(true);
    					dialog.dismiss();
    					ReviewsActivity.this.finish();
    				}
    			});
    	mProgressDialog.setCanceledOnTouchOutside(false);
    	
    	String url = TheMallApplication.serverUrl+"reviews/store/"+ storeDbid +"/"+ mLastQueriedCount +":"+ mCount;
		mActiveTask.execute(url);
    }
    
	class ReviewItem
	{
		int rating;
		String reviewText;
		Date creationDate;
		String userName;
		boolean isComment;
	}
	
    private class ReviewsLoaderTask extends AsyncTask<String, Void, String> 
    { 
		protected String doInBackground(String... params)
		{
			String result;

			try
			{
				HttpClient httpClient = TheMallApplication.getInstance().getHttpClient();
				String url = params[0];
				HttpGet get = new HttpGet(url);
				ResponseHandler<String> handler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, so an error status ends up as the exception message in result.
				result = httpClient.execute(get, handler);				
			} 
			catch (Exception e)
			{
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			
			return result;
		}
		

		protected void onPostExecute(String result)
    	{
    		JSONArray jArray = null;
    		try
			{
				// Text that is not a JSON array, such as an exception message, throws here and
				// leaves jArray null.
				jArray = new JSONArray(result);
				mLastFetchedCount = jArray.length();

				for (int i = 0; i < mLastFetchedCount; i++)
    			{
    				JSONObject jobject = jArray.getJSONObject(i);
    				
    				mReviews.add( getReviewItem(jobject) );
    				
    				// Each review's replies from "storecomment_set" are added right after it; a
    				// missing key throws.
    				JSONArray cArray = jobject.getJSONArray("storecomment_set");
    				int count = cArray.length();
    				for (int j = 0; j < count; j++)
					{
						JSONObject obj = cArray.getJSONObject(j);
						mReviews.add( getCommentItem(obj) );
					}
    			}
			} catch (JSONException e)
			{
				// A failed request is shown and moves neither the offset nor the footer, so a
				// visible footer asks for the same page again.
				if (jArray == null)
				{
					Toast.makeText(ReviewsActivity.this, result, Toast.LENGTH_LONG).show();
					mProgressDialog.dismiss();
					return;
				}
			}
    		
    		// The offset moves by the array's full length even if parsing stopped partway: a page
    		// of 10 whose fourth entry fails keeps three reviews and still moves the offset by 10.
    		mLastQueriedCount += mLastFetchedCount;
			// A full page shows the footer, since more may exist; a short one, such as 7 of 10,
			// hides it. A full last page leaves the footer visible, and its next request returns
			// an empty page that hides it.
			if (mLastFetchedCount < mCount)
			{
				mFooter.setVisibility(View.GONE);
			}
			else
			{
				mFooter.setVisibility(View.VISIBLE);
			}
			
			if (mReviews.size() == 0)
			{
				mNoCommentsText.setVisibility(View.VISIBLE);
			}
			else
			{
				mNoCommentsText.setVisibility(View.GONE);
			}
    	
    		mListAdapter.notifyDataSetChanged();

    		mProgressDialog.dismiss();
		}
		
	    /**
	     * Requires rating, comment, user_name and creation_date in "yyyy-MM-dd HH:mm:ss". A date
	     * that cannot be parsed is rethrown as JSONException, so onPostExecute handles a single
	     * exception type.
	     */
	    private ReviewItem getReviewItem(JSONObject jobject) throws JSONException
		{
			ReviewItem item = new ReviewItem();
			item.rating = jobject.getInt("rating");
			item.reviewText = jobject.getString("comment");
			item.userName = jobject.getString("user_name");
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			try
			{
				item.creationDate = df.parse(jobject.getString("creation_date"));
			} 
			catch (ParseException e)
			{
				throw new JSONException("Error Parsing Review date");
			}
			item.isComment = false;
			
			return item;
		}
	    
		/**
		 * Replies get rating 0 and isComment true, which tells getView to draw them as the store's
		 * reply without stars.
		 */
		private ReviewItem getCommentItem(JSONObject jobject) throws JSONException
		{
			ReviewItem item = new ReviewItem();
			item.rating = 0;
			item.reviewText = jobject.getString("comment");
			item.userName = jobject.getString("user_name");
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			try
			{
				item.creationDate = df.parse(jobject.getString("creation_date"));
			} 
			catch (ParseException e)
			{
				throw new JSONException("Error Parsing Review date");
			}
			item.isComment = true;
	
			return item;
		}
    }

    private class PostReviewTask extends AsyncTask<HttpPost, Void, String> 
    { 

		protected String doInBackground(HttpPost... params)
		{
			String result;
			HttpClient httpClient = TheMallApplication.getInstance().getHttpClient();

			try
			{
				// Sends the form built in the post button's handler, using the same shared client
				// as the loader.
				HttpResponse response = httpClient.execute(params[0]);
				result = Utils.GetRequestMessageData(response).trim();
			} 
			catch (Exception e)
			{
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			
			return result;
		}

		protected void onPostExecute(String result)
    	{
			try
			{
				// A successful post returns the created review as one JSON object, and any other
				// reply fails here.
				JSONObject jObject = new JSONObject(result);
				// Index 0 puts the new review above every loaded one.
				mReviews.add(0, getReviewItem(jObject));
			} catch (JSONException e)
			{
				// Any other reply is shown, and the comment stays for another try.
				Toast.makeText(ReviewsActivity.this, result, Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
				return;
			}

			// Counts the new review in the offset, since it is now in mReviews as well as in the
			// server's list.
			mLastQueriedCount ++;
    		mListAdapter.notifyDataSetChanged();
			// Clears the posted text and the post_empty hint so the form is ready for another
			// review.
			mCommentEditor.setText("");
			mCommentEditor.setHint("");
 			
   			
			if (mReviews.size() == 0)
			{
				mNoCommentsText.setVisibility(View.VISIBLE);
			}
			else
			{
				mNoCommentsText.setVisibility(View.GONE);
			}
    		
    		mProgressDialog.dismiss();
		}
		
	    /**
	     * Same parsing as the loader's getReviewItem: same keys, same date format, and parse
	     * errors rethrown as JSONException.
	     */
	    private ReviewItem getReviewItem(JSONObject jobject) throws JSONException
		{
			ReviewItem item = new ReviewItem();
			item.rating = jobject.getInt("rating");
			item.reviewText = jobject.getString("comment");
			item.userName = jobject.getString("user_name");
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			try
			{
				item.creationDate = df.parse(jobject.getString("creation_date"));
			} 
			catch (ParseException e)
			{
				throw new JSONException("Error Parsing Review date");
			}
			item.isComment = false;
			
			return item;
		}
    }
    
    private class ReviewsListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public ReviewsListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return mReviews.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mReviews.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are list positions, so they shift whenever PostReviewTask inserts at the top.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A row is inflated only when there is no recycled view; its child views are found
			// once and kept in a ViewHolder stored as the row's tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.reviews_list_item, null);

				holder = new ViewHolder();
				holder.byAndDate = (TextView) convertView.findViewById(R.id.reviewListItemByText);
				holder.rating = (RatingBar) convertView.findViewById(R.id.reviewListItemRating);
				holder.review = (TextView) convertView.findViewById(R.id.reviewListItemCommentText);
				holder.ident = convertView.findViewById(R.id.reviewIdent);
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			ReviewItem reviewItem = mReviews.get(position);
			holder.rating.setRating(reviewItem.rating);
			holder.review.setText(reviewItem.reviewText);
			
			// Both branches set the visibility of the stars and the indent, because a recycled row
			// may last have shown the other kind of item.
			if (reviewItem.isComment)
			{
				holder.byAndDate.setText(storeName + "'s Reply:");	
				holder.rating.setVisibility(View.GONE);
				holder.ident.setVisibility(View.VISIBLE);
			}
			else
			{
				// Day, short month name and four-digit year, followed by a trailing space.
				SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy ");				
				String time = df.format(reviewItem.creationDate);
				holder.byAndDate.setText("by " + reviewItem.userName + " on " + time);
				holder.rating.setVisibility(View.VISIBLE);
				holder.ident.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		/**
		 * Caches a row's child views so that getView does not look them up again when the row is
		 * reused.
		 */
		class ViewHolder
		{
			TextView byAndDate;
			RatingBar rating;
			TextView review;
			View ident;
		}
	}

}
