/*
 * Collects an email and password, checks them locally, and posts them as a form to the server's
 * login endpoint on a background task. The plain-text reply is turned into an alert dialog or a
 * toast. On success the session is saved through SessionStoreApp, and the screen closes once the
 * alert is acknowledged. The progress dialog field is created in tryLogin and dismissed in
 * LoginTask.onPostExecute, so it spans exactly one request.
 */
package com.zensato.themall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zensato.themall.helpers.SessionStoreApp;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends TitledActivity {
    /**
     * Bound in onCreate and read both by validation and when building the login request body.
     */
    EditText mEmailEditor;
    EditText mPasswordEditor;
    /**
     * Shown by tryLogin and dismissed when the reply arrives, so it must be set before LoginTask
     * runs.
     */
    ProgressDialog mProgressDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitlebar(getString(R.string.login));
		mEmailEditor = (EditText)findViewById(R.id.loginEmail);
		mPasswordEditor = (EditText)findViewById(R.id.loginPassword);
		
		//handle register click		
		Button registerButton = (Button)findViewById(R.id.loginRegister);
		registerButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
		
		Button forgetpassButton = (Button)findViewById(R.id.loginForgetPassword);
		forgetpassButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(LoginActivity.this, WebActivity.class);
				// The reset page opens in WebActivity, which receives the address and the screen
				// title through these two extras.
				intent.putExtra("loaduri", TheMallApplication.serverUrl + "accounts/password/reset/");
				intent.putExtra("title", getString(R.string.reset_password));
				startActivity(intent);
			}
		});
				
		//validate and login
		Button loginButton = (Button)findViewById(R.id.loginLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// Login is attempted only when validation passes; a failed check has already shown
				// its own alert.
				if (ValidateFormData())
					tryLogin();
			}
		});
	}
	
	//validate input data
	private boolean ValidateFormData() {
	
		// The email is checked first, so at most one alert appears, and an empty password is
		// reported only once the email passes.
		boolean result = true;

		if (!Utils.isEmailValid(mEmailEditor.getText().toString())) {
			String message = getString(R.string.provide_email);
			showAlert(message, false);
			result = false;
		} else if (mPasswordEditor.getText().toString().length() == 0) {
			String message =getString(R.string.empty_password);
			showAlert(message, false);
			result = false;
		}
		return result;
	}
	
	public void tryLogin() {
		//show progess dialog
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.signing_in));
		// Touching outside does not dismiss the spinner, so it stays up until the reply arrives.
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		HttpPost httppost = new HttpPost(TheMallApplication.serverUrl+"customauth/login/");
	     
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

        nameValuePairs.add(new BasicNameValuePair("email",mEmailEditor.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("password",mPasswordEditor.getText().toString()));
        
        try {
        	// The pairs are form-URL-encoded as email and password fields; if encoding throws, the
        	// trace is printed and the post goes out with no entity set.
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	   	
		LoginTask task = new LoginTask(); 
		task.execute(httppost);  
	}


	//POST login
	private class LoginTask extends AsyncTask<HttpPost, Void, String> {
	 	
        protected String doInBackground(HttpPost... httpPost) {
            String result = "";
            
            // Takes the client from the application instance instead of creating one per request.
            DefaultHttpClient httpClient = TheMallApplication.getInstance().getHttpClient(); 
           
            // Any failure returns the exception's message instead of a reply, or the exception's
            // name when it has no message.
            try {
	            HttpResponse response = httpClient.execute(httpPost[0]);
	            result = Utils.GetRequestMessageData(response);
	            
	            // Trimmed so surrounding whitespace in the body does not break the exact string
	            // matches in onPostExecute.
	            result = result.trim();
            }
            catch(Exception ex)
	        {
            	result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
	        }
            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

        	// Dismissed first, so the spinner goes away whatever the reply.
        	mProgressDialog.dismiss();
        	if (result != null) {
        		// Replies are matched exactly and case-sensitively; any other text, including an
        		// exception message from doInBackground, is shown as a long toast.
        		if (result.equals("LOGIN SUCCESS")) {
        			// The session is saved before the alert, and passing true closes this screen
        			// once OK is pressed.
        			SessionStoreApp.save();
        			String message =getString(R.string.login_success);
    				showAlert(message, true);
    				
    			} else if (result.equals("ACCOUNT INACTIVE")) {
    				String message =getString(R.string.account_inactive);
    				showAlert(message, false);
    			} else if (result.equals("INVALID CREDENCIALS")) {
    				String message =getString(R.string.invalid_login);
    				showAlert(message, false);
    			} else if (result.equals("FORM ERROR")) {
    				String message =getString(R.string.form_error);
    				// This case also passes true, so the screen closes after the alert.
    				showAlert(message, true);
    			} else {
        			Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();        		
        		}
        	}
        }        
    }
	
	/**
	 * Builds a single-button alert titled with the login string; finishMe is captured by the OK
	 * listener and decides whether pressing OK also finishes the activity.
	 */
	public void showAlert(String alertText, final boolean finishMe) {
	 	
		AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
		alert.setTitle(R.string.login);
	    alert.setMessage(alertText);	        
	   	alert.setNeutralButton(R.string.ok, 
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            if (finishMe) {
	                            	finish();
	                            }
	                        }
	                    }).show();
	}
}
