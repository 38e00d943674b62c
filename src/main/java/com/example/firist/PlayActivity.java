/*
 * Hosts a WebView that opens the URL from the launching Intent and steers it to a play page in two
 * stages, both driven from onPageFinished. In the first stage the code builds or finds a /play/
 * link, sets mIsVideoPageLoaded and loads that link. In the second stage each finished load runs a
 * script after 3 seconds that strips the page down to its video container, and on success the
 * loading overlay is hidden. mIsVideoPageLoaded is the state shared by the WebViewClient,
 * findVideoPageLink and extractVideo, and nothing here sets it back to false. A WebChromeClient
 * swaps the whole content view for the page's fullscreen view and back, locking landscape and then
 * portrait. A separate ExoPlayer path plays a stream URL in the PlayerView, and onDestroy releases
 * the player and the WebView.
 */
package com.example.firist;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class PlayActivity extends AppCompatActivity {
    private static final String TAG = "PlayActivity";

    private WebView mWebView;
    private PlayerView mPlayerView;
    private TextView mVideoTitle;
    private View mLoadingOverlay;
    private TextView mLoadingText;
    private ExoPlayer mExoPlayer;

    private String mInitialUrl;
    private String mVideoTitleText;

    /**
     * Starts false, so the first finished load goes to link lookup; findVideoPageLink sets it to
     * true just before loading a play page, after which every page start shows the overlay and
     * every page finish schedules extraction.
     */
    private boolean mIsVideoPageLoaded = false;
    private boolean mIsFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        Log.d(TAG, "=== PlayActivity onCreate ===");

        // Order matters: views must be bound before initData sets the title and before
        // setupWebView uses mWebView without a null check, and both clients must be installed
        // before loadVideoPage starts the first load.
        initViews();
        initData();
        setupWebView();
        loadVideoPage();
    }

    private void initViews() {
        mWebView = findViewById(R.id.web_view);
        mPlayerView = findViewById(R.id.player_view);
        mVideoTitle = findViewById(R.id.tv_video_title);
        mLoadingOverlay = findViewById(R.id.loading_overlay);
        mLoadingText = findViewById(R.id.tv_loading);

        // Initialize visibility
        if (mWebView != null) mWebView.setVisibility(View.VISIBLE);
        // The player view stays hidden while the page plays in the WebView, and the overlay stays
        // up until extractVideo reports success.
        if (mPlayerView != null) mPlayerView.setVisibility(View.GONE);
        if (mLoadingOverlay != null) mLoadingOverlay.setVisibility(View.VISIBLE);
        if (mLoadingText != null) mLoadingText.setVisibility(View.VISIBLE);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The "url" extra is read only when "video_url" is absent (null), not when it is
            // empty; an empty value reaches loadVideoPage, which shows a toast instead of loading.
            mInitialUrl = intent.getStringExtra("video_url");
            Log.d(TAG, "Initial URL: " + mInitialUrl);

            if (mInitialUrl == null) {
                mInitialUrl = intent.getStringExtra("url");
                Log.d(TAG, "Initial URL (from url): " + mInitialUrl);
            }

            mVideoTitleText = intent.getStringExtra("title");
            Log.d(TAG, "Video title: " + mVideoTitleText);

            // Without a "title" extra the TextView keeps whatever text the layout gives it.
            if (mVideoTitle != null && mVideoTitleText != null) {
                mVideoTitle.setText(mVideoTitleText);
            }
        } else {
            Log.e(TAG, "Intent is null!");
        }
    }

    private void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets the page start media without a tap, so the extracted player can autoplay.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);

        // 设置WebChromeClient监听全屏事件
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Per-client state: a non-null mCustomView means fullscreen is active, and mPlayLayout
            // holds the detached activity root until it is restored.
            private View mCustomView;
            private WebChromeClient.CustomViewCallback mCustomViewCallback;
            private View mPlayLayout;

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "JS Console: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // 进入全屏
                if (mCustomView != null) {
                    // A second fullscreen request while one is showing is refused at once by
                    // reporting the new view as hidden, which keeps the current one.
                    callback.onCustomViewHidden();
                    return;
                }

                Log.d(TAG, "=== Entering fullscreen ===");
                mCustomView = view;
                mCustomViewCallback = callback;
                mIsFullscreen = true;

                // 强制横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                // 隐藏状态栏
                getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                );

                // 设置全屏布局
                android.widget.FrameLayout container = new android.widget.FrameLayout(PlayActivity.this);
                container.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                ));
                container.addView(view);
                // This replaces the whole content view, detaching the WebView and overlays;
                // onHideCustomView puts this same layout back, with the page still loaded.
                mPlayLayout = ((android.view.ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                setContentView(container);

                // 隐藏系统UI
                getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }

            @Override
            public void onHideCustomView() {
                // 退出全屏
                Log.d(TAG, "=== Exiting fullscreen ===");
                // The state is cleared before the layout is swapped, so a later onShowCustomView
                // is accepted again.
                mIsFullscreen = false;
                mCustomView = null;

                // 恢复竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // 恢复状态栏
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // 恢复原布局
                setContentView(mPlayLayout);

                // 恢复系统UI
                getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_VISIBLE
                );

                // The page is told that fullscreen ended only after the original layout is back;
                // nulling the callback stops a second notification if this method is called again.
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomViewCallback = null;
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "=== Page started: " + url);

                // The URL test catches an initial URL that is already a play page. For example,
                // ".../play/7-1-1.html" shows the overlay even though the flag is still false.
                if (mIsVideoPageLoaded || url.contains("/play/")) {
                    runOnUiThread(() -> {
                         if (mLoadingOverlay != null) mLoadingOverlay.setVisibility(View.VISIBLE);
                         if (mLoadingText != null) mLoadingText.setVisibility(View.VISIBLE);
                     });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "=== Page finished: " + url);
                Log.d(TAG, "mIsVideoPageLoaded: " + mIsVideoPageLoaded);

                // Stage 1: Find video page link from the initial page
                if (!mIsVideoPageLoaded) {
                    Log.d(TAG, "=== Step 1: Finding video page link ===");
                    findVideoPageLink();
                } else {
                    // Stage 2: Extract video from play page after a delay
                    Log.d(TAG, "=== Step 2: Extracting video after delay ===");
                    // The 3000 ms delay gives page scripts time to insert the player. In stage 2
                    // every finished load, including back navigation, schedules another
                    // extraction.
                    mWebView.postDelayed(() -> extractVideo(), 3000);
                }
            }
        });
    }

    private void loadVideoPage() {
        // With no URL nothing is loaded and the overlay set in initViews stays visible.
        if (mInitialUrl != null && !mInitialUrl.isEmpty()) {
            Log.d(TAG, "Loading initial page: " + mInitialUrl);
            mWebView.loadUrl(mInitialUrl);
        } else {
            Toast.makeText(this, "URL为空", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            // The flag stays set: a page reached by going back is not sent to the play page
            // again, so back can leave it.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void findVideoPageLink() {
        // 首先尝试直接从当前URL构造播放页面URL
        // 格式: https://www.hitv.app/play/{videoId}-1-1.html
        Log.d(TAG, "=== Finding video page link from: " + mInitialUrl + " ===");

        if (mInitialUrl != null && mInitialUrl.contains("hitv.app/video/")) {
            // Greedy ".*video/" keeps the digits after the last "video/". For example,
            // ".../video/12345?x=1" becomes "12345", giving ".../play/12345-1-1.html". With no
            // digits after "video/" the pattern doesn't match, the URL comes back whole, and the
            // \d+ test fails.
            String videoId = mInitialUrl.replaceAll(".*video/(\\d+).*", "$1");
            if (videoId.matches("\\d+")) {
                String videoPageUrl = "https://www.hitv.app/play/" + videoId + "-1-1.html";
                Log.d(TAG, "✓ Constructed video page URL: " + videoPageUrl);
                // The flag is set before loadUrl so that the play page's onPageFinished takes the
                // extraction branch.
                mIsVideoPageLoaded = true;
                mWebView.loadUrl(videoPageUrl);
                return;
            }
        }

        // The fallback returns the href of the first anchor, in document order, whose resolved
        // absolute href contains "/play/" after position 0, or an empty string if none does.
        Log.d(TAG, "✗ Failed to construct video page URL, trying to find from page");

        // 备选方案：尝试从页面中查找链接
        mWebView.evaluateJavascript(
            "(function(){" +
            "var links = document.getElementsByTagName('a');" +
            "var result = '';" +
            "console.log('Found ' + links.length + ' links');" +
            "for(var i=0; i<links.length; i++){" +
            "var href = links[i].href;" +
            "var text = links[i].textContent || links[i].innerText || '';" +
            "console.log('Link ' + i + ': ' + href + ' - ' + text.substring(0, 50));" +
            "if(href && href.indexOf('/play/') > 0){" +
            "console.log('✓ Found video page link: ' + href);" +
            "result = href;" +
            "break;" +
            "}" +
            "}" +
            "return result;" +
            "})();",
            result -> {
                // evaluateJavascript hands back the result JSON-encoded, so a JS string
                // arrives wrapped in double quotes that must be stripped before the check:
                // the script's empty string arrives as "\"\"".
                String videoPageUrl = result == null ? "" : result.replace("\"", "");
                // A JSON null arrives as the text "null". Both it and the empty result leave the
                // flag false and show a toast, so the next finished load tries the lookup again.
                if (!videoPageUrl.equals("null") && !videoPageUrl.isEmpty()) {
                    Log.d(TAG, "✓ Loading video page: " + videoPageUrl);
                    mIsVideoPageLoaded = true;
                    mWebView.loadUrl(videoPageUrl);
                } else {
                    Log.d(TAG, "✗ No video page link found");
                    Toast.makeText(this, "未找到视频播放页面", Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    /**
     * Keeps only the player in the page: takes the first video element, or else the first iframe
     * whose src mentions m3u8, mp4, play or video. It then climbs through parents that have
     * exactly one child, stopping at body, and moves that live container into the emptied body,
     * so its scripts' handlers and media bindings stay.
     */
    private void extractVideo() {
        Log.d(TAG, "=== Extracting video container ===");

        // 使用JavaScript提取视频元素，保留其所在容器
        mWebView.evaluateJavascript(
            "(function(){" +
            "console.log('=== Starting video container extraction ===');" +
            "var videoElement = null;" +
            "var videos = document.getElementsByTagName('video');" +
            "console.log('Videos found: ' + videos.length);" +
            "if(videos.length > 0){" +
            "videoElement = videos[0];" +
            "console.log('✓ Found video element');" +
            "}" +
            "if(!videoElement){" +
            "var iframes = document.getElementsByTagName('iframe');" +
            "console.log('Iframes found: ' + iframes.length);" +
            "for(var i = 0; i < iframes.length; i++){" +
            "var iframe = iframes[i];" +
            "if(iframe.src && (iframe.src.includes('.m3u8') || iframe.src.includes('.mp4') || iframe.src.includes('play') || iframe.src.includes('video'))){" +
            "videoElement = iframe;" +
            "console.log('✓ Found video iframe');" +
            "break;" +
            "}" +
            "}" +
            "}" +
            "if(videoElement){" +
            "console.log('Video element: ' + videoElement.tagName);" +
            "var container = videoElement.parentElement;" +
            "while(container && container !== document.body && container.children.length === 1){" +
            "container = container.parentElement;" +
            "}" +
            "console.log('Container element: ' + container.tagName);" +
            "if(container !== document.body){" +
            "document.body.innerHTML = '';" +
            "document.body.appendChild(container);" +
            "}" +
            "console.log('✓ Video container extracted and displayed');" +
            "return 'success';" +
            "}else{" +
            "console.log('✗ No video element found');" +
            "return 'no_video';" +
            "}" +
            "})();",
            result -> {
                // The result comes JSON-quoted, as "\"success\"", so contains is used rather than
                // equals. A "no_video" result leaves the overlay up, and only a later page finish
                // tries again.
                if (result != null) {
                    Log.d(TAG, "Video extraction result: " + result);
                    if (result.contains("success")) {
                        // 隐藏加载遮罩
                        runOnUiThread(() -> {
                    // Both overlay views are hidden together because initViews and onPageStarted
                    // show them together.
                    if (mLoadingOverlay != null) mLoadingOverlay.setVisibility(View.GONE);
                    if (mLoadingText != null) mLoadingText.setVisibility(View.GONE);
                });
                    }
                }
            }
        );
    }

    /**
     * Swaps the WebView for the PlayerView. The ExoPlayer is built once and attached, and later
     * calls reuse it and replace its media.
     */
    private void playVideoWithExoPlayer(String videoUrl) {
        Log.d(TAG, "=== Playing video with ExoPlayer: " + videoUrl + " ===");

        // Hide WebView
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }

        // Show ExoPlayer
        if (mPlayerView != null) {
            mPlayerView.setVisibility(View.VISIBLE);

            if (mExoPlayer == null) {
                mExoPlayer = new ExoPlayer.Builder(this).build();
                mPlayerView.setPlayer(mExoPlayer);
            }

            // 检测视频格式并使用相应的播放方式
            if (videoUrl.endsWith(".m3u8") || videoUrl.contains(".m3u8")) {
                Log.d(TAG, "✓ HLS format detected");
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(videoUrl));
                mExoPlayer.setMediaSource(hlsMediaSource);
            } else {
                // MP4 或其他格式
                Log.d(TAG, "✓ MP4 or other format detected");
                MediaItem mediaItem = MediaItem.fromUri(videoUrl);
                mExoPlayer.setMediaItem(mediaItem);
            }

            // prepare must come after the media is set, and play starts playback once the player
            // is ready.
            mExoPlayer.prepare();
            mExoPlayer.play();

            Log.d(TAG, "✓ ExoPlayer started playback");
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released and nulled before super.onDestroy so that its resources are freed
        // and a released instance is never reused.
        if (mExoPlayer != null) {
            mExoPlayer.release();
            mExoPlayer = null;
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
