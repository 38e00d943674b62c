/*
 * Launches MainActivity under Robolectric with its service bound, idles the main looper until the
 * completion toast appears, then prints the highlighted nav tab, the laid-out carousel titles with
 * subtitles, and every toast shown; nothing is asserted except that wait, which fails with an
 * AssertionError if it times out.
 */
package com.example.firist;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here (README): runs the real MainActivity under Robolectric, its host, against
 * the site stand-in, waits for the background scrape, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.siteUp();
        MainActivity activity = Host.startMain().get();
        Host.idleUntil(() -> ShadowToast.showedToast("所有数据加载完成"));

        int[] navIds = {R.id.navHome, R.id.navAnime, R.id.navDrama, R.id.navVariety, R.id.navMovie};
        for (int id : navIds) {
            TextView nav = activity.findViewById(id);
            // The selected tab is recognised only by its text colour.
            if (nav.getCurrentTextColor() == activity.getColor(R.color.nav_active)) {
                System.out.println("Selected: " + nav.getText());
            }
        }
        RecyclerView carousel = activity.findViewById(R.id.rvHorizontalScroll);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            TextView title = carousel.getChildAt(i).findViewById(R.id.tvTitle);
            TextView subtitle = carousel.getChildAt(i).findViewById(R.id.tvSubtitle);
            System.out.println("Carousel: " + title.getText() + " (" + subtitle.getText() + ")");
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The message is read by reflection from the shadow's text field.
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        // Skipped if anything above throws; the next siteUp stops the server first anyway.
        Host.siteDown();
    }
}
