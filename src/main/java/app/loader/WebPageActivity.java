package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirevio.globe.de.R;

/**
 * A lifestyle section's page: the "url" extra in a WebView under an action bar titled with the
 * "title" extra.
 */
public class WebPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The help page's layout; its progress bar is not used here.
        setContentView(R.layout.activity_help_webview);
        findViewById(R.id.webviewProgress).setVisibility(View.GONE);

        getActionBar().setTitle(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.sponsoredWebView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
