/*
 * Checks that the category scraper turns the local site's movie category cards into MovieItem
 * lists, keeps results in a static cache, serves a stale entry when the site is down and returns
 * null when it has nothing. Each test starts with an empty cache and the default site, and the
 * site is brought down afterwards. Tests change the site's catalogue with siteWith and must clear
 * the cache afterwards, or the old entry still answers. ageCache back-dates entries through
 * reflection, so expiry can be tested without waiting.
 */
package com.example.firist.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.firist.Host;
import com.example.firist.model.MovieItem;
import com.example.firist.service.CategoryScraperService.Category;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryScraperServiceTest {

    /**
     * Every expected poster and play URL is built on this base.
     */
    private static final String SITE = System.getProperty("site.url");

    @Before
    public void setUp() throws Exception {
        // The cache is a static field, so without this a scrape from an earlier test could answer
        // this one.
        CategoryScraperService.clearCache();
        Host.siteUp();
    }

    @After
    public void tearDown() {
        Host.siteDown();
    }

    private static List<MovieItem> scrapeMovies() {
        // Uses the Robolectric application as the Context; the result is null when neither the
        // site nor the cache yields any cards.
        return CategoryScraperService.scrapeCategory(RuntimeEnvironment.getApplication(), Category.MOVIE);
    }

    private static List<String> titles(List<MovieItem> items) {
        List<String> titles = new ArrayList<>();
        for (MovieItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Makes every cached entry older by this much (the cache reads the wall clock). */
    private static void ageCache(Duration age) {
        // Reads the private static map by name, and each value must have a long field named
        // timestamp; renaming either breaks this helper only at run time.
        Map<String, Object> cache =
                ReflectionHelpers.getStaticField(CategoryScraperService.class, "sCategoryCache");
        for (Object entry : cache.values()) {
            long stored = ReflectionHelpers.getField(entry, "timestamp");
            // Moves the entry back in time; for example, 5 min 1 s subtracts 301000 ms, so an
            // entry stored at T looks as if it were stored at T − 301000.
            ReflectionHelpers.setField(entry, "timestamp", stored - age.toMillis());
        }
    }

    /** Restarts the site with a catalogue of these lines. */
    private static void siteWith(String... lines) throws Exception {
        Path catalogue = Files.createTempFile("catalogue", ".tsv");
        // Each line is tab-separated: category path, id, name, note, poster, where the title sits
        // (alt, a or h3), play form, episode count and sources joined by "|".
        Files.write(catalogue, Arrays.asList(lines));
        Host.siteUp(catalogue.toString());
    }

    @Test
    public void cardsGiveTitlesPostersSubtitlesAndPlayUrls() throws Exception {
        List<MovieItem> movies = scrapeMovies();

        // Titles from img alt, the link's title and a heading; the repeated poster is dropped.
        assertEquals(Arrays.asList("远航", "风起时", "雪国列车", "城市之光"), titles(movies));
        assertEquals(SITE + "/poster/202.png", movies.get(1).getImageUrl());
        assertEquals(SITE + "/video/202.html", movies.get(1).getPlayUrl());
        assertEquals("8.1分", movies.get(1).getSubtitle());
        // Relative poster and play URLs are completed.
        assertEquals(SITE + "/poster/204.png", movies.get(3).getImageUrl());
        assertEquals(SITE + "/video/204.html", movies.get(3).getPlayUrl());

        // Cards without a poster all get the placeholder, and none is taken for a duplicate.
        siteWith("/tv/1.html\t601\t甲\t7.0分\t\talt\tvideo\t1\t线路一",
                "/tv/1.html\t602\t乙\t7.0分\t\talt\tvideo\t1\t线路一");
        // The first scrape in this test filled the cache, so the new catalogue is seen only after
        // clearing it.
        CategoryScraperService.clearCache();
        // Both cards have an empty poster field, yet both are kept.
        assertEquals(Arrays.asList("甲", "乙"), titles(scrapeMovies()));
    }

    @Test
    public void cacheAnswersForFiveMinutesUntilCleared() throws Exception {
        scrapeMovies();
        siteWith("/tv/1.html\t601\t新片\t7.0分\t/poster/601.png\talt\tvideo\t1\t线路一");

        // The site now holds only 新片, but the cache is still fresh and answers with the first
        // catalogue.
        assertEquals("远航", scrapeMovies().get(0).getTitle());
        // One second past five minutes is enough to expire the entry and force a new fetch.
        ageCache(Duration.ofMinutes(5).plusSeconds(1));
        assertEquals(Arrays.asList("新片"), titles(scrapeMovies()));

        siteWith("/tv/1.html\t602\t又一部\t7.0分\t/poster/602.png\talt\tvideo\t1\t线路一");
        CategoryScraperService.clearCache();
        assertEquals(Arrays.asList("又一部"), titles(scrapeMovies()));
    }

    @Test
    public void staleCacheWhenTheSiteIsDownElseNull() throws Exception {
        scrapeMovies();
        ageCache(Duration.ofMinutes(6));
        Host.siteDown();
        // The six-minute-old entry is returned instead of null because the fetch failed.
        assertEquals("远航", scrapeMovies().get(0).getTitle());

        CategoryScraperService.clearCache();
        // No site and no cache gives null.
        assertNull(scrapeMovies());
        // A page without cards parses to nothing.
        siteWith();
        // An empty catalogue still gives a page, but a page with no cards gives null, not an empty
        // list.
        assertNull(scrapeMovies());
    }
}
