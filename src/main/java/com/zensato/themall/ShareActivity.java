/*
 * Lets the user share a piece of text, either as a Facebook feed post (first entry of the share
 * list) or through the system ACTION_SEND chooser (any other entry). Either way, a background GET
 * reports the share to the server. The Facebook object is created and its saved session restored
 * in onCreate. shareText stores the text in a field so that the later Facebook callbacks can still
 * read it. When no valid session exists, authorize runs first, and onActivityResult hands activity
 * results to authorizeCallback so that this login can finish.
 */
package com.zensato.themall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.zensato.themall.helpers.SessionStoreFacebook;
import com.cyveto.ae.KhalidiyahMall.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class ShareActivity extends TitledActivity {
	Facebook facebook;
	/**
	 * Text from the latest shareText call; postShareText reads it after a dialog or login has
	 * returned, so it lives in a field rather than a parameter.
	 */
	String shareText;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		facebook = new Facebook(getString(R.string.facebook_api_key));
        // Restores credentials saved earlier, so a user who logged in before finds isSessionValid
        // true and skips authorize.
        SessionStoreFacebook.restore(facebook, this);
		
	}
	
	/**
	 * shareCountUrl is not used for sharing itself; it becomes the path segment that
	 * ShareCountTask sends to the server.
	 */
	public void shareText(String text, final String shareCountUrl){								
		shareText = text;
		new AlertDialog.Builder(this)
		.setTitle(R.string.share_via)
		.setItems(R.array.share_array, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// which is the index into R.array.share_array: 0 goes to Facebook, and every other
	        	// index goes to the generic text/plain send chooser.
	        	if(which == 0){	        		
	        		shareWithFacebook();
	        	} else
	        	{
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(i, getString(R.string.share_via)));
	        	}
            	// Runs as soon as an entry is picked, before the Facebook post or the chosen app
            	// has finished, so it counts the choice rather than a completed post.
            	new ShareCountTask().execute(shareCountUrl);					
	        }
	    })
	    .create()
	    .show();
	}
	
	public void shareWithFacebook(){
		// With a valid session the feed dialog opens at once; otherwise login runs with an empty
		// permission array, and posting waits for onComplete.
		if(facebook.isSessionValid()){
			postShareText();
		} else
		{
			facebook.authorize(this, new String[]{},
					new DialogListener() {
		
							public void onComplete(Bundle values) {
								// Only a non-empty result without a "post_id" key is treated as a
								// finished login; the session is saved before posting so later
								// launches can restore it.
								if (!values.isEmpty() && !values.containsKey("post_id")) {
									SessionStoreFacebook.save(facebook, ShareActivity.this);
									postShareText();
								}
							}
		
							// Each failure callback only shows a toast; nothing is posted and no
							// session is saved.
							public void onFacebookError(FacebookError error) {
								Toast.makeText(ShareActivity.this, "Facebook Error: " + error,
										Toast.LENGTH_LONG).show();
							}
		
							public void onError(DialogError e) {
								Toast.makeText(ShareActivity.this, "Dialog Error: " + e,
										Toast.LENGTH_LONG).show();
							}
		
							public void onCancel() {
								Toast.makeText(ShareActivity.this, "Cancel ",
										Toast.LENGTH_LONG).show();
							}
		
						});
		}
	}
	
	public void postShareText(){	 
		try {
			Bundle params = new Bundle();
			params.putString("description", shareText);
			params.putString("caption",  getString(R.string.mall_name));
			params.putString("link",  getString(R.string.mall_url));
			// Opens the feed dialog prefilled with the text as description, the mall name as
			// caption and the mall URL as link; every result callback is empty, so the outcome is
			// not reported.
			facebook.dialog(this, "feed", params, new DialogListener(){
				public void onComplete(Bundle values) {
 					}

				public void onFacebookError(FacebookError error) {}

				public void onError(DialogError e) {}

				public void onCancel() {}
			});
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	private class ShareCountTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... params) {
        	
        	String url = params[0];
        	// Only params[0] is used; for a shareCountUrl of "x" the request path ends in
        	// "phileo/share/x/".
        	HttpGet get = new HttpGet(TheMallApplication.serverUrl + "phileo/share/" + url + "/");
        	ResponseHandler<String> res = new BasicResponseHandler();
        	try {
				// The response body is read by BasicResponseHandler and then dropped; protocol and
				// I/O errors are caught and ignored, so the user sees nothing either way.
				TheMallApplication.getInstance().getHttpClient().execute(get, res);
			} catch (ClientProtocolException e) {
				
			} catch (IOException e) {
				
			}
        	return null;
        }
	}
	
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so that a login started by facebook.authorize can complete and call
        // its DialogListener.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

}
