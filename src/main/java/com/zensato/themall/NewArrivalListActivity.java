/*
 * Lists new arrivals for the store whose id arrives in the intent. The JSON is fetched from the
 * server on a background task, and each parsed entry is bound into a row with a headline,
 * description and image. A cancelable progress dialog covers the load, and cancelling it stops the
 * task and closes the screen. Parsed items are kept in mNewArrivals, which the adapter reads
 * directly, so the adapter is attached only after that list has been filled.
 */
package com.zensato.themall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensato.themall.helpers.NewArrivals;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;

public class NewArrivalListActivity extends TitledActivity {
	/**
	 * Kept so the progress dialog's cancel listener can cancel the running load.
	 */
	AsyncTask<String, Void, String> mActiveTask;     
	ProgressDialog mProgressDialog;
	ListView mListView;
	
	/**
	 * Written only in onPostExecute on the main thread and read by the adapter.
	 */
	ArrayList<NewArrivalItem> mNewArrivals = new ArrayList<NewArrivalItem>();
	
	class NewArrivalItem {
		String image;
		String headline;
		String description;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_list);
		
		// The intent must carry extras with a title string; an empty title falls back to the
		// default heading.
		String title = getIntent().getExtras().getString("title");
		
		if (title.length() <= 0)
			title = getString(R.string.whats_new);
		
		setTitlebar(title);
		
		// A missing storeDbid reads as 0 and still builds a URL ending in /0/.
		int storeId = getIntent().getExtras().getInt("storeDbid");
		
		mListView = (ListView)findViewById(R.id.customList);
		
		String url = TheMallApplication.serverUrl + "latest/newarrivals/" + storeId + "/";
		
		mActiveTask = new NewArrivalsLoaderTask();
        
		// The dialog is indeterminate and cancelable: back cancels the task, dismisses the dialog
		// and finishes the activity, while outside touches are turned off below.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true, 
				new DialogInterface.OnCancelListener(){			
					public void onCancel(DialogInterface dialog) {
						mActiveTask.cancel(true);
						dialog.dismiss();
						finish();
					}
				});
		
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		mActiveTask.execute(url);
	}
	
	//http get
	private class NewArrivalsLoaderTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... objects) {
			String result="";
			try {					
				String url = objects[0];
				HttpGet request = new HttpGet(url);
				ResponseHandler<String> handler = new BasicResponseHandler();
				
				// BasicResponseHandler returns the body as text and throws for error statuses, so
				// those end up as the message string.
				result = TheMallApplication.getInstance().getHttpClient().execute(request, handler);
				
			} catch (Exception e) { 
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			try {
				// If the text is not valid JSON, including an error message from doInBackground,
				// parsing throws before clear, so mNewArrivals keeps its earlier contents and an
				// empty list shows on first load.
				List<NewArrivals> list = NewArrivals.parseAll(result);
				
				mNewArrivals.clear();
			
				for (NewArrivals newArrival : list) {
					NewArrivalItem item = new NewArrivalItem();
					item.image = newArrival.image;
					item.headline = newArrival.headline;
					item.description = newArrival.description;
					
					mNewArrivals.add(item);
				}
			} catch (JSONException ex) {
			}
			
			// The adapter is set and the dialog dismissed whatever the outcome of parsing.
			NewArrivalsListAdapter nAAdapter = new NewArrivalsListAdapter(NewArrivalListActivity.this);	
			mListView.setAdapter(nAAdapter);
			mProgressDialog.dismiss();
		}
	}
	
	//NewArrivals item adapter
	private class NewArrivalsListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
                    
	    public NewArrivalsListAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
	
	    public int getCount() {
	        return mNewArrivals.size();
	    }
	
	    public Object getItem(int position) {
	        return mNewArrivals.get(position);
	    }
	
	    public long getItemId(int position) {
	        // Row position doubles as the id, since items carry no id of their own.
	        return position;
	    }
	
	    class ViewHolder {
	        ImageView image;
	        ProgressBar progress;
	        TextView headline;
	        TextView description;
	
	    }
	
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // Rows are inflated once and then reused; the holder caches the child views in the
	        // tag, so reused rows skip the lookups.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.custom_list_item, null);
	
	            holder = new ViewHolder();
	            holder.image = (ImageView)convertView.findViewById(R.id.listItemImage);
	            holder.progress = (ProgressBar)convertView.findViewById(R.id.listItemLoading);
	            holder.headline = (TextView)convertView.findViewById(R.id.listItemTitle);
	            holder.description = (TextView)convertView.findViewById(R.id.listItemSubtitle);	            
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }   
	        holder.headline.setText(mNewArrivals.get(position).headline);
	        holder.description.setText(mNewArrivals.get(position).description);
	        
	        final ViewHolder holderRef = holder;
	        
	        // Image paths are relative and are joined to the media base URL.
	        String imageUrl = TheMallApplication.mediaUrl + mNewArrivals.get(position).image;
	        	        
	        // An empty image path shows the stub and hides the spinner without calling the loader.
	        if (mNewArrivals.get(position).image.length() == 0) {
	        	holder.image.setImageResource(R.drawable.stub_image);
	        	holder.progress.setVisibility(View.GONE);
	        }
	        else {
		        DisplayImageOptions options = new DisplayImageOptions.Builder()
		        		.showStubImage(R.drawable.stub_image)
		        		.cacheInMemory()
	    				.cacheOnDisc()
	    				.decodingType(DecodingType.MEMORY_SAVING)
		        		.build();
		        
				// The spinner shows while the image loads and hides on both success and failure;
				// holderRef is final so the listener can reach this row's views.
				imageLoader.displayImage(imageUrl, holder.image, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted() {
							holderRef.progress.setVisibility(View.VISIBLE);
						}
	
						@Override
						public void onLoadingFailed(FailReason failReason) {
							holderRef.progress.setVisibility(View.GONE);
						}
	
						@Override
						public void onLoadingComplete() {
							holderRef.progress.setVisibility(View.GONE);
						}	
				});
	        }
	        
	        return convertView;
	    } 
	}
}
