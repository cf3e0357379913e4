/*
 * Shows a help page in a Tencent X5 WebView with JavaScript enabled. Each link the user follows
 * opens a new HelpActivity for that URL instead of loading in place, so the back button steps back
 * through the pages as a stack of activities.
 */
package com.fenrario.mobile.helper.remote;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.dev.util.Logger;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class HelpActivity extends BaseActivity {
    private WebView webView;
    private UnitTopBar topBar = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);
        initViews();
    }

    private void initViews(){
        topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(new TopBarClickAdapter(){
            @Override
            public void onLeftIconClick(){
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d("sean", "url = " + url);
                Intent intent = new Intent(HelpActivity.this, HelpActivity.class);
                intent.putExtra("extra_url", url);
                startActivity(intent);
                return true;
            }
        });
        webView.loadUrl(helpUrl());
    }

    private String helpUrl(){
        // a link opened from a help page is passed in as "extra_url"
        String url = getIntent().getStringExtra("extra_url");
        // When the extra is missing or empty, as on the first page, the URL comes from
        // PluginManager.
        if(TextUtils.isEmpty(url)) {
            url = PluginManager.getInstance().getHelpUrl();
        }

        return url;
    }
}
