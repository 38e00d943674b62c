package com.example.firist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.example.firist.service.BackgroundScraperService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import site.SiteStub;

/**
 * Does the host's part that Robolectric lacks, for the tests and the start: the site stand-in,
 * and the service that MainActivity binds.
 */
public final class Host {

    private static SiteStub sSite;

    private Host() {
    }

    /** Starts the site stand-in on the port of -Dsite.url, with the given catalogue. */
    public static synchronized void siteUp(String catalogue) throws IOException {
        siteDown();
        sSite = new SiteStub(java.net.URI.create(System.getProperty("site.url")).getPort(), catalogue);
    }

    public static void siteUp() throws IOException {
        siteUp("stubs/catalogue.tsv");
    }

    public static synchronized void siteDown() {
        if (sSite != null) {
            sSite.stop();
            sSite = null;
        }
    }

    /** Creates BackgroundScraperService and registers its binder for MainActivity's bind. */
    public static BackgroundScraperService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundScraperService service = Robolectric.setupService(BackgroundScraperService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundScraperService.class), service.onBind(null));
        return service;
    }

    /** Idles the main looper until the condition holds, for about 30 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity as the launcher would, with its service bound. */
    public static ActivityController<MainActivity> startMain() {
        bindableService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
