/*
 * Tests of PlayViewPagerAdapter in a ViewPager2 inside a bare FragmentActivity, whose first page
 * shows twelve episodes in a grid and whose second shows two sources in a list. They check the
 * green and white colours marking the current item, the dimming of a watched episode, click
 * callbacks, the updates after setCurrentEpisode, setCurrentSource and setEpisodes, and that both
 * lists survive a Parcel round trip through the fragments' arguments.
 */
package com.example.firist.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.example.firist.R;
import com.example.firist.model.Episode;
import com.example.firist.model.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tabs as a caller hosts them: a ViewPager2 in a FragmentActivity with a PlayViewPagerAdapter. */
@RunWith(RobolectricTestRunner.class)
public class PlayTabsTest {

    private FragmentActivity mActivity;
    private ViewPager2 mPager;
    private PlayViewPagerAdapter mAdapter;
    /**
     * Both listeners add here, so each test reads index 0 for the first click in its own tab.
     */
    private final List<Object> mClicked = new ArrayList<>();

    @Before
    public void setUp() {
        List<Episode> episodes = new ArrayList<>();
        for (int n = 1; n <= 12; n++) {
            // Episodes 1 to 12, with only episode 1 watched.
            episodes.add(new Episode(n, n == 1));
        }
        List<Source> sources = Arrays.asList(new Source(1, "线路一"), new Source(2, "线路二"));
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // By the assertions below, the 3 makes episode 3 current and the 2 selects the second
        // source.
        mAdapter = new PlayViewPagerAdapter(mActivity, episodes, sources, 3, 2);
        mAdapter.setOnEpisodeClickListener(mClicked::add);
        mAdapter.setOnSourceClickListener(mClicked::add);
        mPager = new ViewPager2(mActivity);
        mPager.setAdapter(mAdapter);
        // Setting the content and idling lets the pager attach its first page's fragment.
        mActivity.setContentView(mPager);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(String tag) {
        // FragmentStateAdapter tags page fragments "f" plus the item id, so f0 is the episode page
        // and f1 the source page; each fragment's view is the list itself.
        return (RecyclerView) mActivity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private int color(RecyclerView list, int position, int textId) {
        // The position is a child index, matching the adapter position only while every item is
        // laid out.
        return ((TextView) list.getChildAt(position).findViewById(textId)).getCurrentTextColor();
    }

    @Test
    public void episodeTabIsAFiveColumnGridWithTheCurrentOneSelected() {
        RecyclerView grid = list("f0");
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(12, grid.getAdapter().getItemCount());
        int green = mActivity.getColor(R.color.accent_green);
        int white = mActivity.getColor(R.color.text_white);
        // Position 2 holds episode 3, the current one.
        assertEquals(green, color(grid, 2, R.id.tv_episode));
        assertEquals(white, color(grid, 3, R.id.tv_episode));
        assertEquals("第4集", ((TextView) grid.getChildAt(3)).getText());
        // Episode 1 is watched.
        assertEquals(0.7f, grid.getChildAt(0).getAlpha(), 0.001f);

        // Child 5 is episode 6, and the listener receives the Episode itself.
        grid.getChildAt(5).performClick();
        assertEquals(6, ((Episode) mClicked.get(0)).getNumber());

        // Takes the episode number: 6 moves the highlight from position 2 to position 5.
        mAdapter.setCurrentEpisode(6);
        idle();
        assertEquals(white, color(grid, 2, R.id.tv_episode));
        assertEquals(green, color(grid, 5, R.id.tv_episode));

        mAdapter.setEpisodes(Arrays.asList(new Episode(1, false), new Episode(2, false)));
        idle();
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void sourceTabListsTheSourcesWithTheCurrentOneSelected() {
        // The source page's fragment exists only once the pager has reached it.
        mPager.setCurrentItem(1, false);
        idle();
        RecyclerView sources = list("f1");
        int green = mActivity.getColor(R.color.accent_green);
        int white = mActivity.getColor(R.color.text_white);
        assertEquals("线路一", ((TextView) sources.getChildAt(0)).getText());
        assertEquals(white, color(sources, 0, R.id.tv_source));
        assertEquals(green, color(sources, 1, R.id.tv_source));

        sources.getChildAt(0).performClick();
        assertEquals("线路一", ((Source) mClicked.get(0)).getName());

        // 1 selects the first source, at position 0, just as the constructor's 2 selected the
        // second.
        mAdapter.setCurrentSource(1);
        idle();
        assertEquals(green, color(sources, 0, R.id.tv_source));
        assertEquals(white, color(sources, 1, R.id.tv_source));
    }

    /** The fragment's arguments after a trip through a Parcel, as when its state is saved. */
    private Bundle reparceledArguments(String tag) {
        Parcel parcel = Parcel.obtain();
        // Flattening the arguments calls writeToParcel of each Episode or Source in them.
        parcel.writeBundle(mActivity.getSupportFragmentManager().findFragmentByTag(tag).getArguments());
        // Rewinds so the read starts at the bundle just written.
        parcel.setDataPosition(0);
        // This class loader lets the bundle find the CREATOR of Episode and Source when it
        // unparcels them.
        Bundle args = parcel.readBundle(Episode.class.getClassLoader());
        parcel.recycle();
        return args;
    }

    @Test
    public void episodesAndSourcesSurviveTheFragmentsArguments() {
        // The watched flag must survive: true for episode 1, false for episode 2.
        List<Episode> episodes = reparceledArguments("f0").getParcelableArrayList("episodes");
        assertEquals(12, episodes.size());
        assertEquals(1, episodes.get(0).getNumber());
        assertEquals(true, episodes.get(0).isWatched());
        assertEquals(false, episodes.get(1).isWatched());

        mPager.setCurrentItem(1, false);
        idle();
        List<Source> sources = reparceledArguments("f1").getParcelableArrayList("sources");
        assertEquals(2, sources.get(1).getId());
        assertEquals("线路二", sources.get(1).getName());
    }
}
