/*
 * Shows a web report page in a WebView. onCreate reads the WebType and WebUrl extras, and initView
 * then configures the view with JavaScript, DOM storage, file access and multiple windows, adding
 * zoom controls only for type 2. The URL is loaded last, and only when the type is 1 or 2 and the
 * URL is non-empty. Link navigation stays inside the same WebView, and onDestroy tears the WebView
 * down.
 */
package com.quanetia.easytimepro.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.utils.LogUtil;

public final class BaseWebView extends BaseActivity {
    private int webType = 1;
    private String webUrl = "";

    /**
     * 初始化 WebView
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView(){
        initBaseBackView();
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setLoadWithOverviewMode(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//设置WebView属性,支持JS
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);//显示滚动条

        settings.setDomStorageEnabled(true);
        settings.getDisplayZoomControls();
        settings.setSupportMultipleWindows(true);//支持多窗口
        //支持通过JS打开新的窗口允许通过JS开启新的窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            //重写WebViewClient,在当前WebView中加载链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps each clicked link in this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        // Type 2 turns on the wide viewport and built-in pinch zoom with visible controls; any
        // other value, including the default 0, keeps the zoom controls hidden.
        if(webType==2){
            settings.setUseWideViewPort(true);
            //满足使用支持屏幕放大
            settings.setSupportZoom(true);
            //true为自动调整界面大小
            settings.setUseWideViewPort(true);
            //设置图片显示为最小
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            //出现放大缩小 按钮
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(true);
        }else{
            //隐藏原生的缩放控件
            settings.setDisplayZoomControls(false);
            settings.setLoadWithOverviewMode(true);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_view);
        changeTitle("Report");
        // getIntExtra returns 0 when "WebType" or every extra is absent. A 0 takes the non-zoom
        // branch and loads nothing.
        webType = getIntent().getIntExtra("WebType", 0);
        if(getIntent()!=null&&getIntent().hasExtra("WebUrl")) {
            String url = getIntent().getExtras().getString("WebUrl");
            // A null WebUrl is stored as "" so the later emptiness check skips loading.
            webUrl = url == null ? "" : url;
        }
        LogUtil.d(getTAG(),"strWebView");
        // This must run after webType is read, because initView branches on it.
        initView();
        //根据WebType加载内容
        if((webType==1||webType==2)&&!TextUtils.isEmpty(webUrl)){
            WebView webView = findViewById(R.id.webView);
            if(webView != null){
                webView.loadUrl(webUrl);
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Failures while releasing the WebView are logged and swallowed so that super.onDestroy
        // still runs.
        try {
            WebView webView = findViewById(R.id.webView);
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
