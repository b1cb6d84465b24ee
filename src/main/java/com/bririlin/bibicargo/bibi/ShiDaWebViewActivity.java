/*
 * Shows a server page in a WebView and picks the title and URL from the "webViewType" extra. Most
 * types map to a webviewTab page chosen by tabIndex. "news" and "newsById" use getNewsDetail, and
 * "newsById" adds the "newId" int extra as its id. JavaScript is on, links open inside the same
 * view, and Back walks the view's history before closing the screen.
 */
package com.bririlin.bibicargo.bibi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bririlin.bibicargo.utils.ApiUtils;

@ContentView(R.layout.activity_shida_news_webview)
public class ShiDaWebViewActivity extends BaseActivity {
    @ViewInject(R.id.wv_webview)
    private WebView mWebView;



    /**
     * Stays empty for a type that no case matches, and then the check before loadUrl loads
     * nothing.
     */
    String url = "";
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setBackButtonVISIBLE();

        String type = getIntent().getStringExtra("webViewType");
        switch (type){
            case "news":
                setTopTitle("詳情");
                url = ApiUtils.getHost()+"/app/NewsManage/getNewsDetail";
                break;
            case "cargoRemark":
                setTopTitle("集運備註");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=6";
                break;
            case "wuFaPeiSong":
                setTopTitle("無法派送範圍");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=7";
                break;
            case "provision":
                setTopTitle("條款細則");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=8";
                break;
            case "aboutUs":
                setTopTitle("公司介紹");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=1";
                break;
            case "contactUs":
                setTopTitle("聯繫我們");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=5";
                break;
            case "question":
                setTopTitle("常見問題");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=2";
                break;
            case "money":
                setTopTitle("收費價錢");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=3";
                break;
            case "teach":
                setTopTitle("集運教學");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=4";
                break;
            case "tiaokuanxieyi":
                setTopTitle("承運契約條款");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=9";
                break;
            case "taobao":
                setTopTitle("示例物流淘寶店");
                url = ApiUtils.getHost()+"/app/UserCenter/webviewTab?tabIndex=10";
                break;
            case "newsById":
                // The id defaults to 0 when the extra is missing. For example, newId 42 gives
                // ".../getNewsDetail?id=42", and no extra gives "?id=0".
                int newsId = getIntent().getIntExtra("newId", 0);
                setTopTitle("詳情");
                url = ApiUtils.getHost()+"/app/NewsManage/getNewsDetail?id="+newsId;
                break;

        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Returning false lets the WebView load every clicked link itself, rather than passing it
        // to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return false;
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        // 设置允许JS弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Zooming is turned on here, and setDisplayZoomControls below also shows the on-screen
        // zoom buttons.
        webSettings.setSupportZoom(true);
        //设置是否支持viewport
        webSettings.setUseWideViewPort(true);
        //设置是否一些自适应方面的处理。
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置是否支持缩放控件
        webSettings.setDisplayZoomControls(true);
        //设置默认字体大小
        webSettings.setDefaultFontSize(16);

        // Empty means no case matched the type, so the view stays blank.
        if (!url.equals("")){
            mWebView.loadUrl(url);

        }




    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果返回键按下,webView可以goback就返回,否则关闭页面
        if( (keyCode == KeyEvent.KEYCODE_BACK) ){
            // Each Back press undoes one page of in-view navigation, and once no history is left
            // it closes the screen. Back is consumed in both cases.
            if(mWebView.canGoBack()){
                mWebView.goBack();
                return true;
            }else{
                this.finish();
                return true;
            }

        }
        return false;
    }
}
