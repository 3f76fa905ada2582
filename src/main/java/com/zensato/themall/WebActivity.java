/*
 * Shows either a URL or an HTML string taken from the intent extras, under a title from the
 * "title" extra. A progress bar stays visible while a page loads.
 */
package com.zensato.themall;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyveto.ae.KhalidiyahMall.R;

public class WebActivity extends TitledActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        // The intent must carry extras, because getExtras() is used without a null check.
        setTitlebar(getIntent().getExtras().getString("title"));

        WebView webview = (WebView) findViewById(R.id.webWebview);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.webProgress);
        
        // Shows the progress bar when any page starts loading and hides it when loading finishes.
        WebViewClient wvClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
            	super.onPageStarted(view, url, favicon);
            	progress.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onPageFinished(WebView view,String url){
            	super.onPageFinished(view, url);
            	progress.setVisibility(View.GONE);
            }
        };
        webview.setWebViewClient(wvClient);
        // "loaduri" takes precedence. Only when it is absent is the "loaddata" extra loaded as
        // text/html.
        String url = getIntent().getExtras().getString("loaduri");
        if(url == null)
        	webview.loadData(getIntent().getExtras().getString("loaddata"), "text/html", null);
        else
        	webview.loadUrl(url);
    }
    
    
}
