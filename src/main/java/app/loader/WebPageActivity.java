package app.loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirevio.globe.de.R;

/**
 * A lifestyle section's page: the "url" extra in a WebView under an action bar titled with the
 * "title" extra. The "options" extra turns on JavaScript when it names "js".
 */
public class WebPageActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The help page's layout; its progress bar is not used here.
        setContentView(R.layout.activity_help_webview);
        findViewById(R.id.webviewProgress).setVisibility(View.GONE);

        getActionBar().setTitle(getIntent().getStringExtra("title"));

        String options = getIntent().getStringExtra("options");
        WebView webView = (WebView) findViewById(R.id.sponsoredWebView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(options != null && options.contains("js"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
