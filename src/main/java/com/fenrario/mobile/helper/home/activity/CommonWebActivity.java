/*
 * Shows one web page in the SDK WebView, taking the address from the EXTRA_URL extra, with
 * JavaScript on and the top bar title following the page title. Every link the page navigates to
 * opens in a new instance of this activity instead of the current view. The back stack therefore
 * holds one activity per page, and the left top-bar icon or back returns to the previous page.
 */
package com.fenrario.mobile.helper.home.activity;

import android.content.Intent;
import android.os.Bundle;

import com.common.dev.util.Logger;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class CommonWebActivity extends BaseActivity {

    public static final String EXTRA_URL = "extra_url";

    private WebView webView;
    private UnitTopBar topBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
        initViews();
    }

    private void initViews() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(new TopBarClickAdapter() {

            @Override
            public void onLeftIconClick() {
                CommonWebActivity.this.finish();
            }
        });
        webView = (WebView) this.findViewById(R.id.webview);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                topBar.setTitle(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("sean", "url = " + url);
                Intent i = new Intent(CommonWebActivity.this, CommonWebActivity.class);
                i.putExtra(EXTRA_URL, url);
                startActivity(i);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The WebView is torn down together with the activity, so it does not keep running after
        // the page closes.
        webView.destroy();
        super.onDestroy();
    }
}
