/*
 * Collects a new account's name, birth date, email, sex and password, checks them on the device,
 * then posts them as a URL-encoded form to the server's register endpoint on a background task.
 * The register button runs ValidateFormData, which stops at the first failing field with an alert.
 * Only when every check passes does tryRegisterWithFormData open a progress dialog and start
 * RegisterUserTask, whose onPostExecute closes that dialog and turns the trimmed reply into an
 * alert or a toast. The birth date is filled only through the date picker, whose listener writes
 * it as yyyy-MM-dd.
 */
package com.zensato.themall;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends TitledActivity
{
	EditText mNameEditor;
	EditText mEmailEditor;
	/**
	 * Holds the date as yyyy-MM-dd, written by mDateSetListener; validation only checks that it is
	 * non-empty.
	 */
	EditText mDOBEditor;
	ArrayAdapter<CharSequence> mSexAdapter;
	Spinner mSpinner;
	EditText mPasswordEditor;
	EditText mConfirmPasswordEditor;
	
	/**
	 * Shared between tryRegisterWithFormData, which shows it, and RegisterUserTask.onPostExecute,
	 * which dismisses it, so it must be assigned before the task starts.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, 
									int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// monthOfYear is zero-based like Calendar's month, so it passes straight through:
				// year 1990, month 2, day 5 becomes "1990-03-05". The time-of-day fields left from
				// getInstance are dropped by the format.
				c.set(year, monthOfYear, dayOfMonth);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				
				mDOBEditor.setText( df.format(c.getTime()) );
			}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        setTitlebar(getString(R.string.register));
        
        mSpinner = (Spinner) findViewById(R.id.registerSexSpinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        mSexAdapter = ArrayAdapter.createFromResource(
                this, R.array.sex_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        mSexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mSpinner.setAdapter(mSexAdapter);
        
        mDOBEditor = (EditText) findViewById(R.id.registerDOBEdit);
        mDOBEditor.setOnClickListener(new View.OnClickListener()
        {
        public void onClick(View v) {
        	        	// The first call builds the picker through onCreateDialog.
        	        	showDialog(DATE_DIALOG_ID);
        	        }
		});
        
        mEmailEditor = (EditText) findViewById(R.id.registerEmail);
        mNameEditor = (EditText) findViewById(R.id.registerName);
        mPasswordEditor = (EditText) findViewById(R.id.registerPassword);
        mConfirmPasswordEditor = (EditText) findViewById(R.id.registerConfirmPassword);
        
        Button registerButton = (Button) findViewById(R.id.registerRegister);
        registerButton.setOnClickListener(new View.OnClickListener()
        {

			public void onClick(View view)
			{
				// A failed check has already shown its alert, so nothing more is done here.
				if (ValidateFormData())
				{
					tryRegisterWithFormData();
				}
			}
		});
        
        Button termofuseButton = (Button) findViewById(R.id.registerTermsOfUse);
        termofuseButton.setOnClickListener(new View.OnClickListener()
        {

			public void onClick(View view)
			{
				// Opens a page bundled in the app's assets in WebActivity, passing the page
				// address and title through the "loaduri" and "title" extras.
				Intent webIntent = new Intent(RegisterActivity.this, WebActivity.class);
				webIntent.putExtra("loaduri", "file:///android_asset/terms_of_use.html");
				webIntent.putExtra("title", getString(R.string.terms_of_use));
				startActivity(webIntent);	
			}
        });
        
        Button privacyButton = (Button) findViewById(R.id.registerPrivacyPolicy);
        privacyButton.setOnClickListener(new View.OnClickListener()
        {

			public void onClick(View view)
			{
				Intent webIntent = new Intent(RegisterActivity.this, WebActivity.class);
				webIntent.putExtra("loaduri", "file:///android_asset/privacypolicy.html");
				webIntent.putExtra("title", getString(R.string.privacy_policy));
				startActivity(webIntent);
			}
		});
    }
 
    @Override
    public Dialog onCreateDialog(int id) {
    	Calendar c = Calendar.getInstance();	
    	// The picker starts at 1 January 1985 instead of today. showDialog
    	// keeps the dialog it creates, so this start date applies only to the first opening.
    	c.set(1985, Calendar.JANUARY, 1);
    	int cyear = c.get(Calendar.YEAR);
    	int cmonth = c.get(Calendar.MONTH);
    	int cday = c.get(Calendar.DAY_OF_MONTH);
    	
        // Any id other than DATE_DIALOG_ID gets null.
        switch (id) {
        case DATE_DIALOG_ID:
    		return new DatePickerDialog(this, mDateSetListener, cyear,  cmonth, cday);
        }
        
        return null;
    }
    
    /**
     * Checks run in a fixed order (name, birth date, email through Utils.isEmailValid, non-empty
     * password, matching confirmation), and only the first failure is reported, with an alert that
     * leaves the activity open. Name and password are tested only for zero length, so whitespace
     * alone passes.
     */
    private boolean ValidateFormData()
    {
    	boolean result = false;
    	if (mNameEditor.getText().toString().length() == 0)
    	{
    		String message = getString(R.string.provide_name);
    		showAlert(message, false);
    	}
    	else if (mDOBEditor.getText().toString().length() == 0) 
    	{
    		String message = getString(R.string.provide_dob);
    		showAlert(message, false);
    	}
    	else if (!Utils.isEmailValid(mEmailEditor.getText().toString()))
    	{
    		String message = getString(R.string.provide_email);
    		showAlert(message, false);
    	}
    	else if (mPasswordEditor.getText().toString().length() == 0 )
    	{
    		String message = getString(R.string.empty_password);
    		showAlert(message, false);
    	}
    	else if (! mPasswordEditor.getText().toString().equals(mConfirmPasswordEditor.getText().toString()) )
    	{
    		String message = getString(R.string.password_mismatch);
    		showAlert(message, false);
    	}
    	else 
    	{
    		result = true;
    	}
    	
    	return result;
    }

    public void tryRegisterWithFormData()
    {
    	// Shown before the request starts and dismissed only in onPostExecute; a touch outside it
    	// does not close it.
    	mProgressDialog = ProgressDialog.show(this, "", getString(R.string.registring)); 
    	mProgressDialog.setCanceledOnTouchOutside(false);

        
		HttpPost httppost = new HttpPost(TheMallApplication.serverUrl+"customauth/register/");
		//issue form post
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		
		// The email is sent as both username and email. The two password fields go as password1
		// and password2, already known to be equal.
		nameValuePairs.add(new BasicNameValuePair("username", mEmailEditor.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("email", mEmailEditor.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("password1", mPasswordEditor.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("password2", mConfirmPasswordEditor.getText().toString()));
		
		nameValuePairs.add(new BasicNameValuePair("name", mNameEditor.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("birthday", mDOBEditor.getText().toString()));
		// Sends the text of the selected sex_array entry, not its position.
		nameValuePairs.add(new BasicNameValuePair("gender", (String) mSexAdapter.getItem(mSpinner.getSelectedItemPosition())));
		
		try
		{
			// If encoding fails the trace is printed and the request still goes out with no entity
			// set.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		RegisterUserTask task = new RegisterUserTask();
		task.execute(httppost);  
    }
    
    /**
     * With finishMe true, pressing OK also closes this activity; otherwise only the alert closes.
     */
    public void showAlert(String alertText, final boolean finishMe)
    {
        new AlertDialog.Builder(this).setTitle(R.string.register).setMessage(alertText).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (finishMe)
				{
					RegisterActivity.this.finish();
				}
			}
		}).show();    	
    }

    private class RegisterUserTask extends AsyncTask<HttpPost, Void, String> 
    { 

		protected String doInBackground(HttpPost... params)
		{
			String result;
			// Uses the application's shared HttpClient; params[0] is the single post built in
			// tryRegisterWithFormData.
			HttpClient httpClient = TheMallApplication.getInstance().getHttpClient();

			try
			{
				HttpResponse response = httpClient.execute(params[0]);
				// Trimmed so that surrounding whitespace or a trailing newline does not break the
				// exact string matches in onPostExecute.
				result = Utils.GetRequestMessageData(response).trim();
			} 
			catch (Exception e)
			{
				// On failure the exception message, or the exception's name when it has none,
				// becomes the result, which is shown as a toast.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			
			return result;
		}

		protected void onPostExecute(String result)
		{
	    	// Dismissed before the result is examined, so the dialog closes whatever the reply.
	    	mProgressDialog.dismiss();

			if (result != null)
			{
				// "SUCCESS" shows the email in an alert and closes the screen on OK. "EMAIL IN
				// USE" keeps the screen open so the email can be changed. "FORM ERROR" alerts and
				// closes. Any other text, including an exception message from doInBackground,
				// becomes a toast.
				if ( result.equals("SUCCESS") )
				{
					String message = getString(R.string.register_success1)+ mEmailEditor.getText().toString()
						+ getString(R.string.register_success2);
							
		            showAlert(message, true);
				}
				else if ( result.equals("EMAIL IN USE") )
				{
					String message = getString(R.string.email_inuse);
					showAlert(message, false);
				}
				else if ( result.equals("FORM ERROR") )
				{
					String message = getString(R.string.form_error);
					showAlert(message, true);
				}
				else
				{
					Toast.makeText(RegisterActivity.this, result, 
						Toast.LENGTH_LONG).show();
				}
			}
		}
    }
    
 
}
