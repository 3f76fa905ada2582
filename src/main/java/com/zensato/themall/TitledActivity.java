/*
 * Base for full-screen activities with a custom title bar. onCreate requests the window feature,
 * and subclasses call setTitlebar after setContentView, as WebActivity does. setTitlebar inflates
 * R.layout.titlebar, renders the title as HTML and routes the two buttons to overridable hooks.
 * The shared ImageLoader is stopped when the activity is destroyed.
 */
package com.zensato.themall;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TitledActivity extends NotiferActivity {
	protected Button leftButton;
    protected Button rightButton;
    protected TextView title;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before any content view is set, so subclasses must call
        // super.onCreate first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    protected void onDestroy() {
    	imageLoader.stop();
    	super.onDestroy();
    }

    protected void setTitlebar(String titleString){
    	// Title only: empty strings and -1 ids hide both buttons.
    	setTitlebar(titleString, "", "", -1, -1);
    }
    
    /**
     * The drawable ids decide visibility in the end: with -1 the button is hidden whatever its
     * text, and with a real id it shows the drawable with its text cleared. Example: ("Shops",
     * "Back", "", -1, -1) hides both buttons.
     */
    protected void setTitlebar(String titleString, String leftButtonString
    		, String rightButtonString, int leftBtnDrawableId, int rightBtnDrawableId){
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
    			R.layout.titlebar);
    	
    	title = (TextView)getWindow().findViewById(R.id.title_text);
    	leftButton = (Button)getWindow().findViewById(R.id.left_button);
    	leftButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			onLeftButtonClicked(v);
    		}
    	});
    	rightButton = (Button)getWindow().findViewById(R.id.right_button);
    	rightButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			onRightButtonClicked(v);
    		}
    	});
    	
    	// The title goes through Html.fromHtml, so markup and entities in titleString are
    	// rendered.
    	title.setText(Html.fromHtml(titleString));
    	if(leftButtonString.length() == 0)
    		leftButton.setVisibility(View.GONE);
    	else
    		leftButton.setText(leftButtonString);
    	if(rightButtonString.length() == 0)
    		rightButton.setVisibility(View.GONE);
    	else
    		rightButton.setText(rightButtonString);
    	
    	if(leftBtnDrawableId != -1){
    		leftButton.setVisibility(View.VISIBLE);
    		leftButton.setText("");
        	leftButton.setBackgroundResource(leftBtnDrawableId);
    	}
    	else {
    		leftButton.setVisibility(View.GONE);
    	}
    	if(rightBtnDrawableId != -1){
    		rightButton.setVisibility(View.VISIBLE);
    		rightButton.setText("");
        	rightButton.setBackgroundResource(rightBtnDrawableId);
    	}
    	else {
    		rightButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * No-ops by default. Subclasses override them to react to the buttons wired in setTitlebar.
     */
    protected void onLeftButtonClicked(View btn){ 
    };
    protected void onRightButtonClicked(View btn){
    };
}
