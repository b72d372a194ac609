/*
 * Shows a help page in a WebView, with a progress bar and an action bar close control. onCreate
 * configures the WebView, then either restores its saved state or loads the FAQ address;
 * onSaveInstanceState stores that state for the next creation. ProgressChromeClient feeds page
 * load progress into the bar. The lifecycle overrides release the WebView when the activity goes
 * away.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brirevio.globe.de.R;

public class HelpActivity  extends Activity {	
    private final String faqUrl = "http://help.example/faq.html";
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_webview);

        ActionBar actionBar = getActionBar();
        
        ActionBarHelper.setup(actionBar, R.string.help_activity, new CloseClickListener(this));
		progressBar = (ProgressBar) findViewById(R.id.webviewProgress);
		
	    webView = (WebView) findViewById(R.id.sponsoredWebView);

		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
	    webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setDisplayZoomControls(false);
	    webSettings.setAllowFileAccess(false);
	    
	    try {
	    	// On recreation, the restore brings back the page already shown rather than reloading
	    	// the FAQ; any exception from either path is ignored.
	    	if (savedInstanceState != null) {
	    		webView.restoreState(savedInstanceState);
	    	} else {
            	webView.loadUrl(faqUrl);	    		
	    	}	    	
	    } catch (Exception ignore) {
	    }
	    
	    // Tracked on every creation, including recreations that restore state.
	    Analytics.track("Help", "FAQ", null);
	}
			
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    webView.saveState(outState);
	}
	
	@Override
	public void onDetachedFromWindow() {
	    super.onDetachedFromWindow();

	    //Release webview resources here
        if (webView != null)
        	webView.destroy();
	}

	@Override
	public void onDestroy() {	
        try {
        	if (webView != null) {
            	webView.stopLoading();
            	webView.removeAllViews();
        	}        		
        } catch (Exception ignore) {
        }
	    super.onDestroy();
	}
    
    final class ProgressChromeClient extends WebChromeClient {
        private HelpActivity activity;
        
        private ProgressChromeClient() {
            activity = HelpActivity.this;
        }

        
        @Override
        public final void onProgressChanged(WebView view, int progress) {
            // Progress below 100 shows the bar again if it is hidden; at 100 the value is set and
            // then the bar is hidden. For example, 40 shows the bar at 40, and a later 100 hides
            // it.
            if (progress < 100 && activity.progressBar.getVisibility() == ProgressBar.GONE) {
                activity.progressBar.setVisibility(ProgressBar.VISIBLE);                
            }
            activity.progressBar.setProgress(progress);
            if(progress == 100) {
                activity.progressBar.setVisibility(View.GONE);                
            }
        }        
    }  
    
	private ProgressBar progressBar = null;
	private WebView webView = null;
}
