/*
 * Shows the city's web pages (sign-in, inbox and the other services) in a WebView under a header.
 * The WebView's cookie store holds the session that NoticeInbox reads. The "section" extra names a
 * page under the city's web root; a missing or unknown one opens the root itself.
 */
package top.evtetix.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public final class ServicesActivity extends Activity {
    enum Section { NOTICES }

    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        City city = City.fromId(getIntent().getStringExtra("city"));
        String section = getIntent().getStringExtra("section");

        LinearLayout root = Ui.root(this);
        root.addView(Ui.header(this, "خدمات شهر"));
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Links stay inside the screen instead of opening a browser.
        web.setWebViewClient(new WebViewClient());
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        web.loadUrl(Api.webRoot(city) + (Section.NOTICES.name().equals(section) ? "notices" : ""));
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
