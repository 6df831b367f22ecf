/*
 * Opens every launcher activity of the app in turn, lets background work run for about five
 * seconds, then prints each screen's label, class and visible texts. Robolectric does not run
 * started services by itself, so when an entry starts a service, the service is created and
 * started by hand. The shared backend is stopped once all entries are done.
 */
package org.velderen.yingku.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens each launcher entry as the launcher does, against the
 * stand-ins, and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launcherEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The node executable must be in place before any entry starts the backend.
        LibreJobTest.nodeInLibraryDir(app);
        // Limiting the query to this package lists only the app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(entry.activityInfo.name), intent).setup().get();
            // Only the next queued service intent is taken, so at most one service per entry is
            // started here.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) Robolectric.buildService(LibreService.class, service).create().startCommand(0, 1);
            // 100 rounds of idle plus a 50 ms sleep give about five seconds for background threads
            // and their main-thread callbacks.
            for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
            System.out.println("== " + entry.loadLabel(app.getPackageManager()) + " (" + entry.activityInfo.name + ")");
            // For the web front-end, the last URL its WebView loaded is printed as well.
            if (activity instanceof LibreActivity)
                System.out.println("page loaded: " + shadowOf(((LibreActivity) activity).web).getLastLoadedUrl());
            // Newlines are flattened so each text prints on a single line.
            for (String text : Screen.texts(activity)) System.out.println(text.replace('\n', ' '));
        }
        App.backend.stop();
    }
}
