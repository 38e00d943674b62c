/*
 * Checks that the video-page parser reads the local site's title page, three forms of play page, a
 * bare page and empty input, and that the per-episode play-URL API is used. One site, started
 * before the class and stopped after it, serves every test. parse fetches the page over HTTP and
 * gives the parser both the HTML and the URL it came from.
 */
package com.example.firist.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.firist.Host;
import com.example.firist.service.VideoParserService.VideoInfo;
import com.example.firist.utils.NetworkUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoParserServiceTest {

    private static final String SITE = System.getProperty("site.url");

    @BeforeClass
    public static void siteUp() throws Exception {
        Host.siteUp();
    }

    @AfterClass
    public static void siteDown() {
        Host.siteDown();
    }

    private static VideoInfo parse(String path) {
        // The same URL is passed to fetchHtml and to the parser.
        return VideoParserService.parseVideoPage(NetworkUtils.fetchHtml(SITE + path, SITE), SITE + path);
    }

    @Test
    public void titlePageGivesItsDetailsAndTheApiVideoUrl() {
        VideoInfo info = parse("/video/101.html");

        assertEquals("山海之间", info.title);
        assertEquals("9.1分", info.description);
        assertEquals(SITE + "/poster/101.png", info.thumbnail);
        // Each episode once, though three selectors match its list.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), info.episodes);
        // The site lists episodes from 12 down to 1, so the ascending list comes from the parser,
        // and the total equals that count.
        assertEquals(12, info.totalEpisodes);
        assertEquals(Arrays.asList("线路一", "线路二"), info.sources);
        // The page holds no player: the play-URL API, at the site's root, answers for episode 1
        // in JSON with escaped slashes.
        assertEquals(SITE + "/media/101-1-1.m3u8", info.videoUrl);
    }

    @Test
    public void playPagesGiveTheVideoFromATagAnIframeOrAScript() {
        // Each path is id-source-episode, and the expected media URL repeats those three values;
        // for example, 104-1-2 gives /media/104-1-2.m3u8.
        assertEquals(SITE + "/media/104-1-2.m3u8", parse("/play/104-1-2.html").videoUrl);
        assertEquals(SITE + "/media/102-1-3.m3u8", parse("/play/102-1-3.html").videoUrl);
        assertEquals(SITE + "/media/103-2-1.m3u8", parse("/play/103-2-1.html").videoUrl);
    }

    @Test
    public void aBarePageGetsTheDefaultsAndNoHtmlGetsNull() {
        // A page with no recognised parts still parses, taking the default title, description, 20
        // episodes and one source.
        VideoInfo info = VideoParserService.parseVideoPage("<html><body><p>无</p></body></html>", SITE);

        assertEquals("未知视频", info.title);
        assertEquals("暂无简介", info.description);
        assertEquals(20, info.totalEpisodes);
        assertEquals(Collections.singletonList("默认"), info.sources);
        assertNull(info.videoUrl);
        // Empty HTML gives null rather than the defaults.
        assertNull(VideoParserService.parseVideoPage("", SITE));
    }

    @Test
    public void episodeUrlComesFromThePlayUrlApi() {
        // Episode 5 of title 102 comes back from the API with source 1.
        assertEquals(SITE + "/media/102-1-5.m3u8", VideoParserService.getVideoUrlForEpisode(SITE, "102", 5, 0));
        // An empty id gives null.
        assertNull(VideoParserService.getVideoUrlForEpisode(SITE, "", 5, 0));
        // An id that is not in the catalogue gets a 404 from the API, which gives null.
        assertNull(VideoParserService.getVideoUrlForEpisode(SITE, "999", 5, 0));
    }
}
