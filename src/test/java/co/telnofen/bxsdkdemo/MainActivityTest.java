/*
 * Robolectric tests that drive MainActivity by calling its web view and chrome client callbacks
 * directly, then read the wrapped platform WebView's shadow for loaded URLs, headers and history
 * calls. open() builds a fully set-up activity and refreshes the activity, webView and client
 * fields, so every helper below must run after it, and a second open() in one test replaces them.
 * Where the activity posts delayed work, the test advances main looper time by hand with idleFor.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telnofen.bxsdkdemo.ui.start.UserAgreementActivity;
import co.telnofen.bxsdkdemo.ui.util.JS;

import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "http://m.site-one.example/";
    /**
     * A page on another host that the view still loads itself, and the page that makes the user
     * agreement bar appear.
     */
    private static final String SIGN_UP = "https://m.site-three.example/h-signup.html?a=1";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    private void open(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, so the view and
        // its clients are installed before the fields are read.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        client = webView.getWebViewClient();
    }

    private static Intent intent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", url);
    }

    private void open(String url) {
        open(intent(url));
    }

    /**
     * The SDK WebView wraps a platform android.webkit.WebView returned by getView(); that view's
     * shadow records loadUrl calls, headers and goBack counts.
     */
    private ShadowWebView inner() {
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    /**
     * Pops the oldest intent the activity started, or null when none is left, so each call sees a
     * new one.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpenedOutside(String url) {
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(url), outside.getData());
    }

    @Test
    public void start() throws Exception {
        // Looks up the launcher activity from the manifest instead of naming StartActivity, so the
        // test follows whatever the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(start.isFinishing());
        open(main);
        assertEquals(HOME, inner().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        View spin = activity.findViewById(R.id.spin_kit);
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, spin.getVisibility());
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, spin.getVisibility());
        client.onPageStarted(webView, HOME, null);
        // A page start that never finishes still hides the spinner within five seconds of main
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, spin.getVisibility());
    }

    @Test
    public void linksLoadInTheViewWithTheRefererOrOpenOutside() {
        open(HOME);
        View bar = activity.findViewById(R.id.layout_user_agreement);
        // A link to a different host still returns true and loads in place, with the home origin
        // sent as Referer.
        assertTrue(client.shouldOverrideUrlLoading(webView, SIGN_UP));
        assertEquals(SIGN_UP, inner().getLastLoadedUrl());
        // The Referer is scheme and host only, with no trailing slash, unlike HOME.
        assertEquals("http://m.site-one.example", inner().getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.shouldOverrideUrlLoading(webView, "http://m.site-one.example/list.html");
        assertEquals("http://m.site-one.example/list.html", inner().getLastLoadedUrl());
        assertEquals(View.GONE, bar.getVisibility());
        client.shouldOverrideUrlLoading(webView, "http://www.site-two.example/mobile/index.php?m=default&c=article&a=info&aid=6");
        // The view does not load this link: the last loaded URL is still list.html.
        assertEquals("http://m.site-one.example/list.html", inner().getLastLoadedUrl());

        // A tel: link goes to the system as ACTION_VIEW, and the view goes back to HOME.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertOpenedOutside("tel:10086");
        assertEquals(HOME, inner().getLastLoadedUrl());
        // History is cleared by delayed work, at most 500 ms after the tel: link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(inner().wasClearHistoryCalled());

        open("http://other.example/");
        client.shouldOverrideUrlLoading(webView, "http://other.example/a.html");
        assertEquals("http://other.example/a.html", inner().getLastLoadedUrl());
        // Off the home site loadUrl gets no extra header map, so the shadow holds null.
        assertNull(inner().getLastAdditionalHttpHeaders());
    }

    @Test
    public void popUpLinkOpensOutside() {
        open(HOME);
        // onCreateWindow expects the message object to be a WebViewTransport; the test then reads
        // the new pop-up view back out of it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(webView.getWebChromeClient().onCreateWindow(webView, false, true, msg));
        WebView popUp = transport.getWebView();
        popUp.getWebViewClient().shouldOverrideUrlLoading(popUp, "http://ad.example/");
        assertOpenedOutside("http://ad.example/");
        // From here Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves, so the next line shows the client absorbs that failure and still reports the
        // URL as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(popUp.getWebViewClient().shouldOverrideUrlLoading(popUp, "nohandler:x"));
    }

    @Test
    public void networkErrorShowsThePanelAndATapReloads() {
        open(HOME);
        View panel = activity.findViewById(R.id.net_error);
        String page = "http://m.site-one.example/list.html";
        client.onPageStarted(webView, page, null);
        // -2 is the code the platform defines as ERROR_HOST_LOOKUP.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals(View.VISIBLE, panel.getVisibility());
        client.onPageFinished(webView, page);
        // A later onPageFinished for the failed page leaves the panel up but hides the spinner.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spin_kit).getVisibility());
        panel.performClick();
        // Tapping the panel loads the page that failed, which the test never loaded through
        // loadUrl before.
        assertEquals(page, inner().getLastLoadedUrl());
    }

    @Test
    public void siteTidyHidesNodesOnTheHomeSiteOnly() {
        open(HOME);
        client.onPageFinished(webView, "http://m.site-one.example/index.php?s=Home/User/index.html");
        // javascript: URLs go through loadUrl too, so comparing the last loaded URL with the JS
        // builder's output shows which script ran last.
        assertEquals(JS.getRemoveNodeById("bottom"), inner().getLastLoadedUrl());
        client.onLoadResource(webView, "http://m.site-one.example/static/a.png");
        assertEquals(JS.getHideNodeById("tools_widget"), inner().getLastLoadedUrl());

        open("http://other.example/");
        client.onPageFinished(webView, "http://other.example/");
        client.onLoadResource(webView, "http://other.example/a.js");
        // On another host neither callback loads a script, so the last URL is still the opened
        // page.
        assertEquals("http://other.example/", inner().getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void namedImagesAreServedFromAssets() throws Exception {
        open(HOME);
        String[][] images = {
                {"http://img.example/upload/20195301692892380.jpg", "20195301692892380.jpg"},
                {"http://img.example/ABUIABACGAAgp7aE5wUo4O_vPTCEBzj-Ag!900x900.jpg", "ABUIABACGAAgp7aE5wUo4O_vPTCEBzj-Ag!900x900.jpg"},
                {"http://img.example/ABUIABAEGAAgp7aE5wUooJf77wQw7gU46AI!900x900.png", "ABUIABAEGAAgp7aE5wUooJf77wQw7gU46AI!900x900.png"},
                {"http://m.site-one.example/static/images/logo-login.png", "logo-login.png"}};
        for (String[] image : images) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, request(image[0]));
            // Each intercepted image must match, byte for byte, the asset named by the URL's last
            // path segment.
            assertArrayEquals(activity.getAssets().open(image[1]).readAllBytes(), response.getData().readAllBytes());
        }
        // null lets the web view fetch the request itself: an image with no bundled copy, or any
        // image once the opened page is off the home site.
        assertNull(client.shouldInterceptRequest(webView, request("http://img.example/other.png")));
        open("http://other.example/");
        assertNull(client.shouldInterceptRequest(webView, request(images[3][0])));
    }

    @Test
    public void sslErrorCancelsTheRequest() {
        open(HOME);
        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() { }
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    private boolean back() {
        // Calls onKeyDown directly, so the return value tells whether MainActivity consumed the
        // key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyAsksTwiceOnTheHomePageAndGoesBackElsewhere() {
        open(HOME);
        assertTrue(back());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // The second press calls System.exit(0); a manager whose checkExit throws turns that into
        // a catchable exception, and its empty checkPermission lets it be installed and later
        // restored.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            back();
            fail("the second press exits");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());

        open(HOME);
        client.shouldOverrideUrlLoading(webView, SIGN_UP);
        inner().setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, inner().getGoBackInvocations());
        // Going back from the sign-up page also hides the agreement bar.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_user_agreement).getVisibility());
        client.shouldOverrideUrlLoading(webView, "https://u.jd.com/7dDMJB");
        back();
        // For this link back does not call goBack even though canGoBack is still true; it loads
        // the view's original URL instead.
        assertEquals(1, inner().getGoBackInvocations());
        assertEquals(webView.getOriginalUrl(), inner().getLastLoadedUrl());

        open("http://other.example/");
        inner().setCanGoBack(false);
        // Off the home site with no history the key is not consumed, yet the activity still ends
        // up finishing.
        assertFalse(back());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementLinkOpensTheAgreement() {
        open(HOME);
        client.shouldOverrideUrlLoading(webView, SIGN_UP);
        View link = activity.findViewById(R.id.tv_user_agreement);
        assertTrue(link.isShown());
        link.performClick();
        Intent intent = nextStarted();
        assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());
        // The link passes an empty company name, so the test sets its own name before starting the
        // agreement screen.
        assertEquals("", intent.getStringExtra("company_name"));
        intent.putExtra("company_name", "示例公司");
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        String text = ((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString();
        assertTrue(text, text.startsWith("用户协议") && text.contains("本应用运营方示例公司订立"));
    }

    @Test
    public void javascriptBridgeWritesToTheLog() {
        open(HOME);
        MainActivity.InJavaScriptLocalObj bridge = (MainActivity.InJavaScriptLocalObj) inner().getJavascriptInterface("local_obj");
        bridge.showSource("<html></html>");
        bridge.showLog("hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ssssssss");
        // Only the latest entry for this tag is checked, and the message uses a full-width colon.
        assertEquals("showSource： <html></html>", logs.get(logs.size() - 1).msg);
        assertEquals("hello", ShadowLog.getLogsForTag("appdebug").get(0).msg);
    }

    @Test
    public void gotoqqDropsTheWebViewMarginsOnResume() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent(HOME).putExtra("gotoqq", true)).create();
        View view = controller.get().findViewById(R.id.webview);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = 48;
        params.bottomMargin = 48;
        controller.start().resume();
        // Both margins drop to 0 even though they were set after create(), so the reset runs
        // during start() or resume().
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserViewIsHiddenOnLayout() {
        open(HOME);
        TextView qq = new TextView(activity);
        qq.setText("QQ浏览器");
        ((RelativeLayout) webView.getParent()).addView(qq);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, qq.getVisibility());
    }
}
