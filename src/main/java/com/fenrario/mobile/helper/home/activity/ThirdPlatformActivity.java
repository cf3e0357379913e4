/*
 * Hosts an in-app browser on a com.tencent.smtt WebView that loads the URL passed in SOURCE_URL,
 * with back, forward, refresh, home and push-to-TV buttons. Page state flows through shared
 * fields. pageClient records currentUrl and the page cookie and clears any pending push on each
 * page start. chromeClient drives the progress bar and injects the plugin hook script, and
 * WebBridge hands the cookie to page script. A local PUSH broadcast lights the push button and
 * stores a link and title, which push later sends as JSON through RemoteControl.sendPlay.
 */
package com.fenrario.mobile.helper.home.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.dev.analytics.Analytics;
import com.common.dev.base.AppContext;
import com.common.dev.callback.RemoteControl;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.util.ConnectGuard;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方浏览器
 * 
 */
public class ThirdPlatformActivity extends BaseActivity implements View.OnClickListener {
    // 进入第三方浏览器的url
    public static final String SOURCE_URL = "source_url";
    /**
     * Static, so it keeps its value across instances of this screen; onResume reads it to decide
     * whether to show the control hint and guide.
     */
    public static boolean hadOpenControlActivity;
    /**
     * pushLink and pushTitle are set only by a PUSH broadcast and are cleared on every page start
     * and on top bar back. pageScript caches the hook script after the first non-empty fetch.
     */
    private String pushLink, pushTitle, currentUrl, pageCookie, pageScript, sourceUrl;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private UnitTopBar topBar;
    private ImageButton leftArrowButton, rightArrowButton, pushToTvButton, refreshButton, homeButton;
    private PushReceiver pushReceiver;
    private ClipboardManager clipboardManager;
    private AnimatorSet scaleUpSet, scaleDownSet;
    private ObjectAnimator scaleUpXAnim, scaleUpYAnim, scaleDownXAnim, scaleDownYAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_platform);

        Intent intent = getIntent();
        if (intent != null) {
            sourceUrl = intent.getStringExtra(SOURCE_URL);
        }

        // initViews must run first, because initWebView configures the webView it assigns. The
        // receiver is registered after both, so a broadcast can't reach pushToTvButton before that
        // button exists.
        initViews();
        initWebView();
        pushReceiver = new PushReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenrario.mobile.helper.PUSH");
        // the page's bridge sends it within the app; other apps' broadcasts don't reach it
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showControl runs only while the showControl preference is unset, and the preference is
        // written true right after, so later resumes skip it. showGuidePage is called on every
        // resume while the flag is set.
        if (hadOpenControlActivity) {
            if (!PrefsHelper.getBoolean(this, "showControl", false)) {
                showControl(this);
                PrefsHelper.putBoolean(this, "showControl", true);
            }
            showGuidePage("control_bar", R.layout.control_bar_guide);
        }
    }

    private void initViews() {
        topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setRightTitle("关闭");
        topBar.showRightText();
        topBar.setTopBarClickListener(new TopBarClickAdapter() {
            @Override
            public void onLeftIconClick() {
                // A link pushed for the current page is dropped before going back or closing, so
                // it doesn't carry over to another page.
                clearPushLink();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightTextClick() {
                finish();
            }
        });
        findViewById(R.id.imgbtn_right).setVisibility(View.INVISIBLE);

        leftArrowButton = (ImageButton) findViewById(R.id.rbt_left_arrow);
        rightArrowButton = (ImageButton) findViewById(R.id.rbt_right_arrow);
        pushToTvButton = (ImageButton) findViewById(R.id.rbt_push_to_tv);
        homeButton = (ImageButton) findViewById(R.id.rbt_home);
        refreshButton = (ImageButton) findViewById(R.id.rbt_refresh);

        leftArrowButton.setOnClickListener(this);
        rightArrowButton.setOnClickListener(this);
        pushToTvButton.setOnClickListener(this);
        // Only a lit button animates: a press scales it from 1 to 1.5 in 200 ms, and a release
        // scales it back to 1 in 300 ms. The animators are built on first use and then reused.
        // Returning false leaves the event unconsumed, so click and long click still fire.
        pushToTvButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pushToTvButton.isSelected()) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (scaleUpXAnim == null || scaleUpYAnim == null) {
                            scaleUpXAnim = ObjectAnimator.ofFloat(pushToTvButton, "scaleX", 1f, 1.5f).setDuration(200);
                            scaleUpYAnim = ObjectAnimator.ofFloat(pushToTvButton, "scaleY", 1f, 1.5f).setDuration(200);
                            scaleUpSet = new AnimatorSet();
                            scaleUpSet.playTogether(scaleUpXAnim, scaleUpYAnim);
                        }
                        scaleUpSet.start();
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (scaleDownXAnim == null || scaleDownYAnim == null) {
                            scaleDownXAnim = ObjectAnimator.ofFloat(pushToTvButton, "scaleX", 1.5f, 1f).setDuration(300);
                            scaleDownYAnim = ObjectAnimator.ofFloat(pushToTvButton, "scaleY", 1.5f, 1f).setDuration(300);
                            scaleDownSet = new AnimatorSet();
                            scaleDownSet.playTogether(scaleDownXAnim, scaleDownYAnim);
                        }
                        scaleDownSet.start();
                    }
                }
                return false;
            }
        });
        // A long press copies currentUrl as plain text. Returning true consumes the long press, so
        // the push click doesn't also run.
        pushToTvButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clipboardManager == null) {
                    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                }
                ClipData clipData = ClipData.newPlainText("text", currentUrl);
                clipboardManager.setPrimaryClip(clipData);
                ToastHelper.makeText(ThirdPlatformActivity.this, "网页链接已复制").show();
                return true;
            }
        });
        homeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressbar_load);
        titleView = (TextView) findViewById(R.id.txt_title);
        webView = (WebView) findViewById(R.id.webview_home);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rbt_left_arrow:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.rbt_right_arrow:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.rbt_push_to_tv:
                push();
                break;
            case R.id.rbt_home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.rbt_refresh:
                webView.reload();
                break;
            default:
                break;
        }
    }

    /** 推送到电视 */
    private void push() {
        // Only a stored pushLink is sent, and pushTitle replaces the page title. Example: after a
        // broadcast whose data is {"link":"L","title":"T"}, sendPlay receives a JSON object with
        // link L and title T. With no pushLink, the user is only told to try again once the button
        // lights.
        String link = currentUrl;
        String title = titleView.getText().toString();
        if (!TextUtils.isEmpty(pushLink)) {
            link = pushLink;
            title = pushTitle;
            // Returns without sending when ConnectGuard reports no connection.
            if (!ConnectGuard.checkConnected(AppContext.getContext())) {
                return;
            }
            try {
                JSONObject object = new JSONObject();
                object.put("link", link);
                object.put("title", title);
                RemoteControl.getInstance().sendPlay(object.toString());
                // A failure while building the JSON or sending is only logged; onActivityEnter and
                // the toast still run afterwards.
                Analytics.logEvent(AppContext.getContext(), "key_phone_push_source", PluginManager.getInstance().getSiteName(link));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ConnectGuard.onActivityEnter(this);
            if (pushToTvButton.isSelected()) {
                ToastHelper.makeText(AppContext.getContext(), "正在电视上打开").show();
            }
        } else {
            ToastHelper.makeText(AppContext.getContext(), "按钮点亮后再试试").show();
        }
    }

    private void clearPushLink() {
        // Dims the button and drops the link, so push shows the retry toast until the next
        // broadcast arrives.
        pushToTvButton.setSelected(false);
        pushLink = null;
        pushTitle = null;
    }

    private void injectPageScript(final WebView view) {
        // The first call fetches the hook script on a TaskExecutor worker and posts the
        // javascript: load through HttpExecutor.execute; later calls reuse the cached script. An
        // empty fetch leaves pageScript empty, so the next call fetches again. Calls made before a
        // fetch finishes each start their own fetch.
        if (TextUtils.isEmpty(pageScript)) {
            TaskExecutor.executeCached(new Runnable() {
                @Override
                public void run() {
                    pageScript = PluginManager.getInstance().getHookScript();
                    if (!TextUtils.isEmpty(pageScript)) {
                        HttpExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                view.loadUrl("javascript:" + pageScript);
                            }
                        });
                    }
                }
            });
        } else {
            view.loadUrl("javascript:" + pageScript);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        // A wide viewport with overview mode fits pages laid out for wider screens, and the zoom
        // controls let the user enlarge them.
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(0);
        }
        // Both bridges are attached before the first load, so the first page can reach them. The
        // plugin object is exposed as win_tp only when getWebViewInterface returns one, while
        // WebBridge is always exposed as webview.
        final Object object = PluginManager.getInstance().getWebViewInterface(null);
        if (object != null) {
            this.webView.addJavascriptInterface(object, "win_tp");
        }
        this.webView.addJavascriptInterface(new WebBridge(), "webview");
        this.webView.setWebViewClient(pageClient);
        this.webView.setWebChromeClient(chromeClient);
        // The page loads last, after both clients are set, so the first page's callbacks reach
        // pageClient and chromeClient.
        this.webView.loadUrl(sourceUrl);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is blanked, its history cleared and the view detached from its parent
            // before it is destroyed; the field is then nulled.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        try {
            // Any exception from unregistering is caught and logged, so super.onDestroy still
            // runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pushReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only when there is no history
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** 解析推送的数据 */
    private void parsePushData(String text) {
        // Empty text leaves the previous link untouched, and invalid JSON is logged with the
        // fields unchanged. optString returns an empty string for a missing key, so data without a
        // link leaves pushLink empty; push then shows the retry toast even though the button is
        // lit.
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject obj = new JSONObject(text);
                pushLink = obj.optString("link");
                pushTitle = obj.optString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** webview的事件监听回调 */
    private WebViewClient pageClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A blacklisted URL is cancelled by returning true before currentUrl changes. When
            // getHitTestResult returns null, the URL is loaded directly and the override is
            // consumed; otherwise the default handling decides.
            boolean isBlack = PluginManager.getInstance().isBlackUrl(url);
            if (isBlack) {
                return true;
            }
            WebView.HitTestResult result = view.getHitTestResult();
            currentUrl = url;
            if (!TextUtils.isEmpty(url) && result == null) {
                view.loadUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // The arrow buttons are lit only while the history allows moving in that direction.
            leftArrowButton.setSelected(view.canGoBack());
            rightArrowButton.setSelected(view.canGoForward());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The cookie is captured for each page so WebBridge.getCookie can return it. Any
            // pending push is cleared because it belonged to the previous page.
            pageCookie = CookieManager.getInstance().getCookie(url);
            currentUrl = url;
            clearPushLink();
            leftArrowButton.setSelected(view.canGoBack());
            rightArrowButton.setSelected(view.canGoForward());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

    };

    /** WebChromeClient回调 */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(final WebView view, int newProgress) {
            // The script is injected at exactly 70 and again at 100, so a page reporting 10, 70
            // and 100 gets it twice. A page whose progress skips 70 gets it only at 100.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                injectPageScript(view);
            } else {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 70) {
                    injectPageScript(view);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The title is shown in the title view, which push reads as its starting title.
            titleView.setText(title);
        }
    };

    /** 推送的广播接收器 */
    class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the PUSH action is handled: it shows the push guide, lights the button and
            // stores the link and title from the data extra.
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.fenrario.mobile.helper.PUSH":
                    showGuidePage("push_btn", R.layout.third_guide_push);
                    pushToTvButton.setSelected(true);
                    String data = intent.getStringExtra("data");
                    pushToTvButton.setSelected(true);
                    parsePushData(data);
                    break;
                default:
                    break;
            }
        }
    }

    /** js通讯 */
    private class WebBridge {
        @JavascriptInterface
        public String getCookie() {
            // Returns the cookie captured at the latest page start, or null before any page has
            // started.
            return pageCookie;
        }
    }
}
