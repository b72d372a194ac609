/*
 * onCreate builds a WebView with JavaScript on and a client that refuses navigation outside the
 * allowed prefixes. isAllowed matches each URL against the prefixes.
 */
package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * An offer's web page: loads "base" and follows only links that start with an entry of the
 * "allowed" list; the title is "name".
 */
public final class WebActivity extends Activity {
    /**
     * Empty by default, so without the extra every followed link is refused.
     */
    private ArrayList<String> allowed = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringArrayListExtra("allowed") != null) allowed = getIntent().getStringArrayListExtra("allowed");
        setTitle(getIntent().getStringExtra("name"));
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load. This runs for followed links only; the first
                // loadUrl does not pass through here.
                return !isAllowed(request.getUrl().toString());
            }
        });
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("base"));
    }

    final boolean isAllowed(String url) {
        for (String prefix : allowed) {
            // Null and empty prefixes are skipped, since an empty prefix would match any URL.
            // Example: prefix "abc" allows "abcd" but not "ab".
            if (prefix != null && !prefix.isEmpty() && url.startsWith(prefix)) return true;
        }
        return false;
    }
}
