/*
 * Robolectric tests of the main screen against the site server that Host starts from the catalogue
 * file before each test and stops after. Most tests register BackgroundScraperService's binder,
 * build MainActivity and wait for the completion toast, then check nav colours, carousel contents,
 * category switching, picking and playing a title, and centre zoom with snapping; two tests skip
 * that wait.
 */
package com.example.firist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.firist.model.MovieItem;
import com.example.firist.service.BackgroundScraperService;
import com.example.firist.service.CategoryScraperService;
import com.example.firist.service.CategoryScraperService.Category;
import com.example.firist.widget.CenterSnapRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can call the service after its activity is destroyed.
     */
    private BackgroundScraperService mService;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        CategoryScraperService.clearCache();
        // siteUp stops any server left running before starting one on the catalogue.
        Host.siteUp();
    }

    @After
    public void tearDown() {
        Host.siteDown();
    }

    /** Starts the main screen with its service bound and waits for the background scrape. */
    private MainActivity startAndScrape() {
        // Registered before the activity is built, so the bind made while setup drives it to
        // resumed finds this service.
        mService = Host.bindableService();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idleUntil(() -> ShadowToast.showedToast("所有数据加载完成"));
        return mController.get();
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so index 0 is the first visible item, not necessarily
        // adapter position 0.
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    private static int textColor(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void mainScreenOpensWithHomeTheSampleTitlesAndScaledViews() {
        Host.bindableService();
        // create() alone runs only onCreate, so these checks see the screen before start and
        // resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(activity.getColor(R.color.nav_active), textColor(activity, R.id.navHome));
        assertEquals(activity.getColor(R.color.nav_inactive), textColor(activity, R.id.navMovie));
        RecyclerView rv = activity.findViewById(R.id.rvHorizontalScroll);
        // Eight items before any scrape, the same count the variety switch later falls back to.
        assertEquals(8, rv.getAdapter().getItemCount());
        ImageView main = activity.findViewById(R.id.ivMain);
        assertNotNull(main.getDrawable());
        // The screen is 430dp wide at xxhdpi, 1290 px: every design unit is 3 px.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) main.getLayoutParams();
        // At 3 px per unit this is 333 by 471 units, placed 49 units from the left and 120 from
        // the top.
        assertEquals(999, lp.width);
        assertEquals(1413, lp.height);
        assertEquals(147, lp.leftMargin);
        assertEquals(360, lp.topMargin);
        // The activity starts the service as well as binding it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundScraperService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backgroundScrapeFillsEveryCategoryAndShowsHome() {
        MainActivity activity = startAndScrape();

        for (Category category : Category.values()) {
            // The category's name is the failure message.
            assertTrue(category.getName(), !mService.getCategoryData(category).isEmpty());
        }
        assertTrue(ShadowToast.showedToast("开始获取数据..."));
        assertTrue(ShadowToast.showedToast("首页加载完成: 4部"));
        RecyclerView rv = activity.findViewById(R.id.rvHorizontalScroll);
        // The home list's first title has replaced the samples once the scrape is done.
        assertEquals("山海之间", titles(rv).get(0));

        // The service outlives the screen: once it is gone, a later run reaches it no more.
        mController.pause().stop().destroy();
        // Reset so that only toasts from the run after destroy are counted.
        ShadowToast.reset();
        mService.scrapeAllCategories();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void navBarStaysOnAScreenShorterThanTheDesign() {
        Host.bindableService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View navBar = activity.findViewById(R.id.navBar);
        // The nav bar's bottom must lie within its parent's height, so it is fully on screen.
        assertTrue(navBar.getBottom() <= ((View) navBar.getParent()).getHeight());
    }

    @Test
    public void categorySwitchShowsItsTitlesOrTheSamples() throws Exception {
        // The site has no variety titles this time.
        Path catalogue = Files.createTempFile("catalogue", ".tsv");
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/catalogue.tsv")));
        lines.removeIf(line -> line.startsWith("/tv/3.html"));
        Files.write(catalogue, lines);
        // Restarts the server on the edited copy; siteUp stops the one setUp began.
        Host.siteUp(catalogue.toString());
        MainActivity activity = startAndScrape();
        RecyclerView rv = activity.findViewById(R.id.rvHorizontalScroll);

        activity.findViewById(R.id.navDrama).performClick();
        // Idling runs whatever the click queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getColor(R.color.nav_active), textColor(activity, R.id.navDrama));
        assertEquals(activity.getColor(R.color.nav_inactive), textColor(activity, R.id.navHome));
        assertEquals("繁花似锦", titles(rv).get(0));
        assertEquals("已切换到电视剧", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.navVariety).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no variety titles the carousel falls back to the eight samples.
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals("星际穿越", titles(rv).get(0));
        assertEquals("已切换到综艺", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingATitleShowsItAndPlayNowOpensIt() {
        MainActivity activity = startAndScrape();
        RecyclerView rv = activity.findViewById(R.id.rvHorizontalScroll);
        ImageView main = activity.findViewById(R.id.ivMain);

        Drawable shown = main.getDrawable();
        rv.getChildAt(1).performClick();
        assertEquals("已选择: 长夜将明", ShadowToast.getTextOfLatestToast());
        // Glide cross-fades from the placeholder to the picked title's poster.
        Host.idleUntil(() -> main.getDrawable() != shown && main.getDrawable() instanceof TransitionDrawable);
        // Glide keeps its current request under this tag, and the request's text names its model,
        // the poster URL on the local server.
        Object request = main.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertTrue(request.toString().contains("model=" + System.getProperty("site.url") + "/poster/102.png"));

        activity.findViewById(R.id.btnPlayNow).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("长夜将明", intent.getStringExtra("title"));
        // Both extras come from the picked item, whose video page shares its 102 with the poster.
        assertEquals(System.getProperty("site.url") + "/video/102.html", intent.getStringExtra("video_url"));

        // A title without a play URL opens nothing.
        activity.updateHorizontalScrollData(
                Collections.singletonList(new MovieItem("", "无地址", "", "")));
        activity.findViewById(R.id.btnPlayNow).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("视频播放地址无效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carouselZoomsTowardsTheCentreAndSnaps() {
        MainActivity activity = startAndScrape();
        CenterSnapRecyclerView rv = activity.findViewById(R.id.rvHorizontalScroll);
        View first = rv.getChildAt(0);
        View second = rv.getChildAt(1);
        // The first child sits within 0.02 of full size, so it is near the centre, while its
        // neighbour is already smaller.
        assertEquals(1f, first.getScaleX(), 0.02f);
        assertTrue(second.getScaleX() < first.getScaleX());

        List<Integer> snapped = new ArrayList<>();
        rv.setSnapPositionChangeListener(snapped::add);
        // Stops 60 px short of the second child, leaving the snap helper to finish the move.
        rv.smoothScrollBy(second.getLeft() - first.getLeft() - 60, 0);
        Host.idleUntil(() -> {
            // Each poll moves the looper's clock 100 ms, letting the smooth scroll and the snap
            // animation advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !snapped.isEmpty() && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        });
        // Only the last report is checked; an idle before the snap correction may report first.
        assertEquals(Integer.valueOf(1), snapped.get(snapped.size() - 1));
        // Hit-tests the horizontal midpoint just below the second child's top to find the centred
        // view.
        View centred = rv.findChildViewUnder(rv.getWidth() / 2f, second.getTop() + 10);
        assertEquals(1, rv.getChildAdapterPosition(centred));
        // Near the centre the distance is close to 0, so the scale is close to 1.
        assertTrue(centred.getScaleX() > 0.98f);
    }
}
