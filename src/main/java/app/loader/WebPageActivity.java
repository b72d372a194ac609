package app.loader;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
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
        setContentView(R.layout.activity_help_webview);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setTitle(getIntent().getStringExtra("title"));

        String options = getIntent().getStringExtra("options");
        WebView webView = (WebView) findViewById(R.id.sponsoredWebView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(options != null && options.contains("js"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
