/*
 * Shows a multiple-choice contest question loaded from the current mall database by the contest
 * dbid passed in the intent, and posts the chosen answer text to that contest's server endpoint.
 * The submit button, success text and progress bar are toggled by hand, and a contest already
 * recorded locally opens with the success text instead of the submit button. An expired session
 * opens LoginActivity instead of submitting. A reply confirming participation is recorded in the
 * local database, so the next visit opens in the success state.
 */
package com.zensato.themall;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zensato.themall.helpers.Contest;
import com.zensato.themall.helpers.Participation;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MCQuestionActivity extends TitledActivity {
	Button submitButton;
	TextView successView;
	ProgressBar progressBar;
    Contest mContest = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mc_question);
		setTitlebar(getString(R.string.question));
		
		// The extra is read as a long and narrowed to int for the lookup, so the intent must carry
		// extras with contestDbid set.
		mContest = Contest.getContestFromDb(TheMallApplication.getInstance().currentMallDb, (int)getIntent().getExtras().getLong("contestDbid"));
		
		TextView topicView = (TextView)findViewById(R.id.mcqQuestion);
		topicView.setText(mContest.question);
		
		RadioButton choice1View = (RadioButton)findViewById(R.id.mcqChoice1);
		choice1View.setText(mContest.choice1);
		
		RadioButton choice2View = (RadioButton)findViewById(R.id.mcqChoice2);
		choice2View.setText(mContest.choice2);
		
		RadioButton choice3View = (RadioButton)findViewById(R.id.mcqChoice3);
		choice3View.setText(mContest.choice3);
		
		RadioButton choice4View = (RadioButton)findViewById(R.id.mcqChoice4);
		choice4View.setText(mContest.choice4);
		
		RadioGroup rg = (RadioGroup)findViewById(R.id.mcqChoices);
        // Preselecting the second choice means a button is always checked, so submitAnswer always
        // finds a selection.
        rg.check(R.id.mcqChoice2);
        
        submitButton = (Button)findViewById(R.id.mcqSubmit);
        successView = (TextView)findViewById(R.id.mcqSuccess);
        progressBar = (ProgressBar)findViewById(R.id.mcqProgress);
        
        boolean alreadyParticipated = Participation.isParticipated(mContest.dbid, TheMallApplication.getInstance().getCurrentMallDatabase());
        // Exactly one of submit and success is visible, chosen by the locally stored participation
        // record.
        submitButton.setVisibility(alreadyParticipated ? View.GONE : View.VISIBLE);
        successView.setVisibility(!alreadyParticipated ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        
        //on submit
        submitButton.setOnClickListener(new View.OnClickListener() {			
        	@Override
        	public void onClick(View v) {
    			// With an expired session only the login screen opens and nothing is sent; the
    			// user has to press submit again after logging in.
    			if (TheMallApplication.isSessionExpired()) {
    				Intent intent = new Intent(MCQuestionActivity.this, LoginActivity.class);
    				startActivity(intent);
    			} else {
    				submitAnswer();
    			}
        	}
        });
	} 	
	
	private void submitAnswer() {
		// Hides both views and shows the spinner while the request is in flight, which also
		// prevents a second tap on submit.
		submitButton.setVisibility(View.GONE);
		successView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		// The endpoint carries the contest dbid; for example, dbid 7 gives serverUrl followed by
		// contest/contest/7/.
		HttpPost httppost = new HttpPost(TheMallApplication.serverUrl+"contest/contest/" + mContest.dbid +"/");
	     
	      	RadioGroup rg = (RadioGroup)findViewById(R.id.mcqChoices);
	        int selectedItemId = rg.getCheckedRadioButtonId(); 
	        
	        RadioButton radioButton = (RadioButton)findViewById(selectedItemId);
	        // The answer sent is the visible label of the checked button, not its position.
	        String selectedAnswer = (String) radioButton.getText();
	              
	        
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("answer",selectedAnswer));
	       
	        try {
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        
	        SubmitAnswerTask task = new SubmitAnswerTask(); 
		    task.execute(httppost);  
	}
	
	//POST api
	private class SubmitAnswerTask extends AsyncTask<HttpPost, Void, String> {
		 	
        protected String doInBackground(HttpPost... httpPost) {
            String result = "";
            
            HttpClient httpClient = TheMallApplication.getInstance().getHttpClient(); 
            try {
	            HttpResponse response = httpClient.execute(httpPost[0]);
	     	    result = Utils.GetRequestMessageData(response);
	     	    
	     	    result = result.trim();
	            
	        }
	        catch(Exception ex)
	        {
	        	result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
	        }
            return result;
        }
     
        protected void onPostExecute(String result) {
        	
    		// The expected replies include the surrounding double quotes, so the body is compared
    		// as a quoted string; both recognised replies store participation locally.
    		if (result.equals("\"ALREADY PARTICIPATED\"")) {
    			submitButton.setVisibility(View.GONE);
    			successView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
    			successView.setText(R.string.already_participated);
    			
    			Participation.addToDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mContest.dbid);
    		} else if (result.equals("\"DONE\"")) {
    			submitButton.setVisibility(View.GONE);
    			successView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
    			successView.setText(R.string.participation_success);
    			
    			Participation.addToDb(TheMallApplication.getInstance().getCurrentMallDatabase(), mContest.dbid);
    		} else {
    			submitButton.setVisibility(View.GONE);
    			successView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
    			successView.setText(result);
    		}
        }
    }
}
