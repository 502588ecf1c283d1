/*
 * Runs the app end to end off-device. main starts a local feed server process and waits until its
 * port accepts connections. It then runs the single JUnit method under Robolectric and exits with
 * the result. That method walks every launcher activity. For each one, it repeatedly hands queued
 * service intents to YouTubeService and idles the main looper so fetched videos reach the list. It
 * then prints the titles and saves a PNG of the window. The server process is destroyed in
 * finally, whether or not the run succeeds.
 */
package com.mivorio.dev803101.app939356;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Starts the app here, with Robolectric as the Android host (this is the start command, not a test).
 * <p/>
 * It starts the feed stand-in stubs/YouTubeFeedServer.java on port 8089 with the data folder it is given,
 * opens each launcher screen, hands YouTubeService the intents that the screen started (Robolectric runs
 * no started service by itself), idles until the list is filled, prints the screen's title and the titles
 * of its videos and writes a screenshot of it to target/screens/. Robolectric's native graphics, which
 * draws the screenshots, ships for x86_64 Linux only: elsewhere they stay blank.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h720dp")
public class AppHost {

    public static void main(String[] args) throws Exception {
        // Without an argument the server reads its data from stubs/feeds.
        String feeds = args.length > 0 ? args[0] : "stubs/feeds";
        // The JVM reports this architecture as amd64 or x86_64, so both names are accepted before
        // native graphics is turned on.
        if (System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // inheritIO sends the server's output to this console.
        Process server = new ProcessBuilder("java", "stubs/YouTubeFeedServer.java", "8089", feeds)
                .inheritIO().start();
        Result result;
        try {
            // Tries up to 101 times, 100 ms apart (about 10 s), and gives up early if the server
            // process has exited; the last connection error is rethrown.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", 8089)) {
                    // A successful connect shows the server is listening; try-with-resources
                    // closes the socket at once.
                    break;
                } catch (java.io.IOException e) {
                    if (i == 100 || !server.isAlive()) throw e;
                    Thread.sleep(100);
                }
            }
            // runClasses reports failures in the Result instead of throwing, so the finally still
            // stops the server and the traces are printed below.
            result = JUnitCore.runClasses(AppHost.class);
        } finally {
            server.destroy();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the run succeeded and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void openEachScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the query to this app's launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Every launcher activity must be a MivorioRecyclerActivity, or the cast on the list
            // below fails with ClassCastException.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume and makes it visible,
            // so the list has an adapter and a size.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity screen = controller.get();
            RecyclerView list = ((MivorioRecyclerActivity) screen).recyclerView;
            // Runs at least 20 rounds even after the list fills, and at most 100 while it stays
            // empty. Example: if items appear in round 3, rounds continue until i reaches 20; if
            // none ever appear, all 100 run, with about 5 s spent sleeping.
            for (int i = 0; i < 100 && (list.getAdapter().getItemCount() == 0 || i < 20); i++) {
                // Queued service intents are handled before idling, so the writes they make are
                // posted before the looper runs.
                runStartedServices(app);
                shadowOf(Looper.getMainLooper()).idle();
                // The pause gives work on other threads time to finish between idles.
                Thread.sleep(50);
            }

            System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()
                    + " (" + list.getAdapter().getItemCount() + " videos)");
            // getChildCount counts only rows that have been laid out, so only the visible titles
            // are printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("   " + findText(list.getChildAt(i)));
            }

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the w640dp-h720dp qualifiers
            // determine.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(screens, type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each screen is torn down before the next one starts.
            controller.pause().stop().destroy();
        }
    }

    // The host's part: a started YouTubeService gets its intent, as Android would hand it.
    private static void runStartedServices(Application app) {
        Intent started;
        // Loops until the queue is empty, because handling one intent can start further services.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            YouTubeService service = Robolectric.buildService(YouTubeService.class, started).create().get();
            // onHandleIntent runs directly on this thread, so each intent is finished before the
            // next is taken.
            service.onHandleIntent(started);
            service.onDestroy();
        }
    }

    /**
     * Depth-first search that returns the text of the first TextView found, or null when the tree
     * has none.
     */
    private static CharSequence findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CharSequence text = findText(group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
