/*
 * Tests of the play screen that start PlayActivity with video_url and title extras and drive it
 * through its WebView callbacks: a video page leads to its play page, a delayed script keeps only
 * the video, other pages are searched for a play link, back stays in the WebView, an empty URL
 * loads nothing, and a custom view takes over the screen.
 */
package com.example.firist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Robolectric's WebView runs no page or script: these tests fire the page-finish, script-result
 * and custom-view callbacks themselves, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * The finish of VIDEO_PAGE is expected to load PLAY_PAGE, the same id under /play/ with -1-1
     * added.
     */
    private static final String VIDEO_PAGE = "https://www.hitv.app/video/123.html";
    private static final String PLAY_PAGE = "https://www.hitv.app/play/123-1-1.html";

    private PlayActivity mActivity;

    private ShadowWebView start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("video_url", url).putExtra("title", "山海之间");
        // setup runs create through resume, so the first loadUrl has happened before the shadow is
        // read.
        mActivity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        return shadowOf(webView());
    }

    private WebView webView() {
        return mActivity.findViewById(R.id.web_view);
    }

    private void pageFinished(String url) {
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper's clock, running the delayed posts that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playScreenLoadsThePlayPageAndKeepsOnlyThePlayer() {
        ShadowWebView web = start(VIDEO_PAGE);
        assertEquals("山海之间", ((TextView) mActivity.findViewById(R.id.tv_video_title)).getText());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals(VIDEO_PAGE, web.getLastLoadedUrl());

        pageFinished(VIDEO_PAGE);
        assertEquals(PLAY_PAGE, web.getLastLoadedUrl());

        pageFinished(PLAY_PAGE);
        // The script runs between 2.9 s and 3.1 s after the play page finishes, not at once.
        idleFor(2900);
        assertNull(web.getLastEvaluatedJavascript());
        idleFor(200);
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementsByTagName('video')"));
        View overlay = mActivity.findViewById(R.id.loading_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The result arrives JSON-encoded, quotes included; success hides the loading overlay.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"success\"");
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void otherPagesAreSearchedForAPlayLink() {
        ShadowWebView web = start("https://www.hitv.app/detail/9.html");
        pageFinished("https://www.hitv.app/detail/9.html");
        // A page that is neither a video nor a play page gets a script searching for a link
        // containing /play/.
        assertTrue(web.getLastEvaluatedJavascript().contains("indexOf('/play/')"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://www.hitv.app/play/9-1-1.html\"");
        assertEquals("https://www.hitv.app/play/9-1-1.html", web.getLastLoadedUrl());

        // The play page is loaded: the next finish extracts the video instead of searching.
        pageFinished("https://www.hitv.app/play/9-1-1.html");
        // The full 3000 ms, so the delayed extraction is due.
        idleFor(3000);
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementsByTagName('video')"));
    }

    @Test
    public void aPageWithoutAPlayLinkSaysSo() {
        ShadowWebView web = start("https://www.hitv.app/detail/9.html");
        pageFinished("https://www.hitv.app/detail/9.html");
        // The script's empty string arrives JSON-encoded.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        // No navigation follows an empty result; a toast reports it instead.
        assertEquals("https://www.hitv.app/detail/9.html", web.getLastLoadedUrl());
        assertEquals("未找到视频播放页面", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInTheWebViewAndStaysThere() {
        ShadowWebView web = start(VIDEO_PAGE);
        pageFinished(VIDEO_PAGE);
        // The shadow must be told there is history, since it loads no page of its own.
        web.setCanGoBack(true);

        mActivity.onBackPressed();
        // While the WebView can go back, back calls its goBack once and the activity stays open.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(!mActivity.isFinishing());
        // Back on the video page, its finish does not send it to the play page again.
        webView().loadUrl("about:blank");
        pageFinished(VIDEO_PAGE);
        assertEquals("about:blank", web.getLastLoadedUrl());
    }

    @Test
    public void anEmptyUrlLoadsNothing() {
        ShadowWebView web = start("");
        // No load is attempted for an empty URL.
        assertNull(web.getLastLoadedUrl());
        assertEquals("URL为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCustomViewTakesTheScreenUntilHidden() {
        start(VIDEO_PAGE);
        WebView before = webView();
        View video = new View(mActivity);
        boolean[] hidden = {false};
        // Fires the chrome client's full-screen callback with a plain view and a callback that
        // records being told to hide.
        shadowOf(before).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        // The custom view sits inside a container that replaced the layout as content, so the
        // WebView's id no longer resolves.
        assertSame(video, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertNull(mActivity.findViewById(R.id.web_view));

        shadowOf(before).getWebChromeClient().onHideCustomView();
        // Hiding calls the callback passed to onShowCustomView.
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        // The same WebView comes back, with its page.
        assertSame(before, webView());
        // Not reloaded: the last loaded URL is still the video page, and the overlay is visible
        // again.
        assertEquals(VIDEO_PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading_overlay).getVisibility());
    }
}
