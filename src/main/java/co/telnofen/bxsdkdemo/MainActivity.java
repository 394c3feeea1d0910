/*
 * Hosts one web page in a Tencent X5 WebView, loading the URL from the launching Intent's "url"
 * extra. onCreate reads the extras and finds the views, then calls MyWeb, which applies settings
 * and installs two clients: a chrome client that sends pop-up windows to outside apps, and a view
 * client that routes navigation, drives the spinner and error panel, hides page elements with
 * scripts and swaps some images for bundled assets. The isLocalApp flag is set once in onCreate,
 * when the URL equals the home address, and turns on that site-specific behaviour in every later
 * callback. net_err and mHandler link the load callbacks so the spinner hides when a page finishes
 * or five seconds after it starts. onKeyDown turns Back into a history step or a double-press
 * exit.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.telnofen.bxsdkdemo.ui.start.UserAgreementActivity;
import co.telnofen.bxsdkdemo.ui.util.JS;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    private WebView webView;
    private WebSettings webSettings;
    private SpinKitView spin_kit;
    private RelativeLayout net_error;
    private WebChromeClient webChromeClient;
    /**
     * The msg.what value that mHandler treats as a request to hide the spinner; it is posted 5000
     * ms after each page start.
     */
    private static final int AUTO_CANCEL_LOADING = 0;
    /**
     * Taken from the "gotoqq" extra and false when the extra is absent; when true, onResume zeroes
     * the WebView's top and bottom margins.
     */
    private boolean gotoqq = false;
    private LinearLayout mUserAgreementLayout;
    /**
     * Time of the last Back press on the home page. Because it starts at 0, the first press always
     * shows the toast, since the gap is far above 2000 ms.
     */
    private long mPressedTime = 0;
    private boolean isLocalApp = false;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished knows whether to keep
     * the retry panel or hide it.
     */
    private boolean net_err = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq",false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        // Exact string equality, so a different trailing slash leaves isLocalApp false. Calling
        // equals on the literal means a missing extra (null url) gives false instead of throwing.
        isLocalApp = "http://m.site-one.example/".equals(url);
        mUserAgreementLayout = findViewById(R.id.layout_user_agreement);
        findViewById(R.id.tv_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainActivity.this,UserAgreementActivity.class);
                intent.putExtra("company_name","");
                startActivity(intent);
            }
        });
        // Must run after the views are looked up, because the callbacks it installs use spin_kit,
        // net_error and mUserAgreementLayout.
        MyWeb(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(gotoqq){
            // The casts assume the WebView's parent is a RelativeLayout; any other LayoutParams
            // type throws ClassCastException, which the catch swallows so resume carries on.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * url_top is loaded first and is also captured by the view client as the page to reload after
     * a non-web link goes to another app.
     */
    private void MyWeb(final String url_top){
        webView.setDrawingCacheEnabled(true);
        webChromeClient=new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }


            // A page can open a new window because multiple windows and script-opened windows are
            // enabled below. A throwaway WebView is handed back through the transport in
            // resultMsg, and its client sends the first navigation to an outside ACTION_VIEW
            // activity, so the pop-up never renders here.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss","onCreateWindow");
                WebView newView = new WebView(view.getContext());
                newView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try{
                            // If no app can handle the URL, startActivity throws; the catch only
                            // logs it, so the pop-up goes nowhere.
                            MainActivity.this.startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newView);
                // The new window is only adopted once the message carrying the transport is
                // delivered, so this must come after setWebView.
                resultMsg.sendToTarget();
                return true;
            }
        };

        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Without this, onCreateWindow above is never called for pages that open new windows.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        // Repeated setters keep the last value, so overview mode ends up true despite the false
        // set earlier.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // Page scripts can reach InJavaScriptLocalObj as local_obj, but only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        webView.setDrawingCacheEnabled(true);
        // After every layout change of the window, finds views whose text contains the given label
        // and hides the first one. Running on each pass also catches views added later.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Any URL beginning with "http", which includes https, stays in this WebView;
                // every other scheme is handed to an outside app.
                if(url.startsWith("http")||url.startsWith("https")){
                    //否则加载新的URL
                    if (isLocalApp) {
                        // In home-site mode, navigation to this one article URL is dropped:
                        // nothing is loaded but true is still returned, so the current page stays.
                        if (!"http://www.site-two.example/mobile/index.php?m=default&c=article&a=info&aid=6".equals(url)) {
                            if (mUserAgreementLayout != null) {

                                // The agreement bar is shown only while the URL contains the
                                // sign-up page prefix; any other in-app navigation hides it.
                                boolean isRegister = url.contains("https://m.site-three.example/h-signup.html?");
                                mUserAgreementLayout.setVisibility(isRegister ? View.VISIBLE : View.GONE);
                            }
                            Map<String, String> extraHeaders = new HashMap<>();
                            // Home-site navigations are reloaded by hand so each request carries
                            // the home address as its Referer.
                            extraHeaders.put("Referer", "http://m.site-one.example");
                            webView.loadUrl(url, extraHeaders);
                        }
                    } else {
                        webView.loadUrl(url);
                    }
                }else{
                    try{
                        Log.e("ssssssss","clearHistory");
                        // A non-web link (for example tel:) opens in the app that handles it, and
                        // then the WebView reloads the start page.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        webView.loadUrl(url_top);
                        // History is cleared 500 ms later, after the url_top load has begun, so
                        // Back cannot return to the page that launched the outside link.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        },500);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                // Returning true in every branch means the engine never navigates by itself; every
                // load goes through the explicit loadUrl calls above.
                return true;
            }


            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                Log.e("ssssssss","onPageStarted");
                // Each start shows the spinner, hides the error panel and re-arms the timeout,
                // with any pending message removed first so only one is waiting. For example, a
                // second page starting 3 s after the first moves the auto-hide to 5 s after the
                // second.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                if (mHandler.hasMessages(AUTO_CANCEL_LOADING)) {
                    mHandler.removeMessages(AUTO_CANCEL_LOADING);
                }
                mHandler.sendEmptyMessageDelayed(AUTO_CANCEL_LOADING,5000);
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                Log.e("ssssssss","onPageFinished: "+url);
                super.onPageFinished(webView, url);

                // net_err is still true only if onReceivedError fired after the latest start; the
                // panel then stays up, and tapping it reloads the URL that failed.
                if(net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else{
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
                if (isLocalApp) {
                    // The hiding scripts run once the page finishes and again on each resource
                    // load below, so elements that page scripts insert late are also hidden.
                    executeCommonJs(webView, url);
                }
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                Log.e("ssssssss","onLoadResource: "+url);
                super.onLoadResource(webView, url);
                // Every resource load except those from the excluded script prefix re-runs all the
                // hiding scripts, which can mean many repeats per page.
                if (isLocalApp && !url.contains("https://report.fkw.com/js/")) {
                    executeCommonJs(webView, url);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // The spinner hides at once; the onPageFinished that follows sees net_err and sets
                // up the retry click.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                WebResourceResponse response;
                // Only in home-site mode: a request whose URL contains one of these paths is
                // answered from assets; anything else goes to super and is fetched normally.
                if (isLocalApp) {
                    String url = webResourceRequest.getUrl().toString();
                    response = null;
                    // serve bundled asset images in place of these remote images
                    if (url.contains("/20195301692892380.jpg")) {
                        response = replaceImgByAssetResource("20195301692892380.jpg");
                    } else if (url.contains("/ABUIABACGAAgp7aE5wUo4O_vPTCEBzj-Ag!900x900.jpg")) {
                        response = replaceImgByAssetResource("ABUIABACGAAgp7aE5wUo4O_vPTCEBzj-Ag!900x900.jpg");
                    } else if (url.contains("/ABUIABAEGAAgp7aE5wUooJf77wQw7gU46AI!900x900.png")) {
                        response = replaceImgByAssetResource("ABUIABAEGAAgp7aE5wUooJf77wQw7gU46AI!900x900.png");
                    } else if (url.contains("/static/images/logo-login.png")) {
                        response = replaceImgByAssetResource("logo-login.png");
                    }
                    // replaceImgByAssetResource returns null when the asset cannot be opened, so
                    // the request then falls through to the network.
                    if (response != null) {
                        return response;
                    }
                }
                response = super.shouldInterceptRequest(webView, webResourceRequest);
                return response;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so such pages never display.
                handler.cancel();
                Log.e("ssssssss","onReceivedSslError: "+error);
            }

        });
        // The first load starts only after all clients and settings are installed, so it goes
        // through the same callbacks as later pages.
        webView.loadUrl(url_top);
    }

    /**
     * Its only message hides the spinner if it is still visible, which covers pages whose finish
     * callback is slow or never comes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case AUTO_CANCEL_LOADING:
                    if (spin_kit != null && spin_kit.getVisibility() == View.VISIBLE) {
                        spin_kit.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the home page Back needs two presses within 2000 ms to exit. For example, presses at
        // t=10000 and t=11500 are 1500 ms apart, so the second exits; a press at 13000 after one
        // at 10000 shows the toast again and resets the time. Elsewhere Back steps through
        // history, and with no history it finishes.
        if (keyCode== KeyEvent.KEYCODE_BACK){
            if ("http://m.site-one.example/".equals(webView.getUrl())) {
                long mNowTime = System.currentTimeMillis();
                if ((mNowTime - mPressedTime) > 2000) {
                    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mPressedTime = mNowTime;
                } else {
                    finish();
                    // Ends the whole process right after finishing the activity.
                    System.exit(0);
                }
                return true;
            } else if(webView.canGoBack()){
                if (mUserAgreementLayout != null) {
                    mUserAgreementLayout.setVisibility(View.GONE);
                }
                // For this one fixed link, Back reloads the current entry's original URL instead
                // of stepping back in history.
                if ("https://u.jd.com/7dDMJB".equals(webView.getUrl())) {
                    webView.loadUrl(webView.getOriginalUrl());
                } else {
                    webView.goBack();
                }
                return true;
            }else{
                finish();
                // Returning false after finish leaves the Back event unconsumed.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Methods that page JavaScript can call through local_obj; they only write what the page
     * passes to the log.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.e("ssssssss", "showSource： "+html);

        }

        @JavascriptInterface
        public void showLog(String log) {
            Log.d("appdebug", log);
        }
    }

    /**
     * webView运行JS命令
     */
    public void executeCommonJs(WebView view, String url) {
        // Scripts are sent to the webView field rather than the view argument; url only decides
        // whether the user page's bottom element is also removed. Each script is a javascript: URL
        // built by JS.
        webView.loadUrl(JS.getHideNodeByClassName("a_list"));
        webView.loadUrl(JS.getHideNodeByClassName("sec"));
        webView.loadUrl(JS.getHideNodeByClassName("sec zmd_list", 0));
        webView.loadUrl(JS.getHideNodeByClassName("sec zmd_list", 1));
        webView.loadUrl(JS.getHideNodeByClassName("choice-way", 1));
        webView.loadUrl(JS.getHideNodeByClassName("flinks"));
        webView.loadUrl(JS.getHideNodeByClassName("copyright"));
        webView.loadUrl(JS.getHideNodeByClassName("or-ail-a"));
        webView.loadUrl(JS.getHideNodeByClassName("pay_04"));
        webView.loadUrl(JS.getHideNodeById("footer"));
        webView.loadUrl(JS.getHideNodeById("tools_kfli"));
        webView.loadUrl(JS.getHideNodeById("tools_widget"));
        // Only the user-centre page has its "bottom" element removed, using JS's remove script
        // rather than a hide script.
        if (url.contains("http://m.site-one.example/index.php?s=Home/User/index.html")) {
            webView.loadUrl(JS.getRemoveNodeById("bottom"));
        }
    }

    public WebResourceResponse replaceImgByAssetResource(String imgName) {
        WebResourceResponse response = null;
        try {
            // Every asset, including the .jpg files, is served as image/png, and the open asset
            // stream becomes the response body for the engine to read.
            response = new WebResourceResponse("image/png", "utf-8", getAssets().open(imgName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
