/*
 * Runs the real app under Robolectric against a local directory server and reports what it shows.
 * main reads the JSON named by the start.data property into DirectoryServer, routes HTTP through
 * it as a proxy and runs start through JUnitCore. It exits with 1 when that run fails. start
 * launches MainActivity as a launcher tap does and steps the main looper until the lists fill. It
 * then prints the All rows, the genres with their sub-genres and the favourites, and draws the
 * window into target/screen.png.
 */
package com.example.radioonline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.radioonline.activities.MainActivity;
import com.example.stubs.DirectoryServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a phone does, under Robolectric, with the directory stand-in of stubs/ as its
 * network: prints what each tab lists and writes the screen to target/screen.png. Not a test.
 * Run: mvn -q test-compile exec:exec@start [-Ddata=file.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        DirectoryServer directory = new DirectoryServer(new String(
                Files.readAllBytes(Paths.get(System.getProperty("start.data"))), StandardCharsets.UTF_8));
        // The proxy is set before the run starts, so every request the app makes goes to the
        // server.
        useDirectory(directory.start());
        Result result = new JUnitCore().run(StartApp.class);
        directory.stop();
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Sends the app's HTTP requests, whatever their host, to the stand-in on this port. */
    public static void useDirectory(int port) {
        // Only the http. properties are set, so only plain-HTTP requests take the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper, as a phone does, until the condition holds or 20 seconds passed. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The looper advances in simulated time while the thread sleeps in real time, because
        // Volley's network threads work in real time and post their results back to the main
        // looper. Each step is 20 ms, and the loop gives up after about 20 s.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle runs whatever the last step posted, even after a timeout, so callers must
        // check the outcome themselves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.radioonline", MainActivity.class.getName());
        // setup takes the activity through create, start and resume, so the fragment and its tabs
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The view of tab 0 (All), 1 (Styles) or 2 (Favorites). */
    public static View tab(MainActivity activity, int position) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<item id>, and the item
        // id is the position unless getItemId is overridden. The pages are child fragments of the
        // fragment in main_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    /** The texts of a list row, as the user reads them. */
    public static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.tv_station_name)).getText() + " | "
                + ((TextView) row.findViewById(R.id.tv_station_category)).getText();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        ListView all = (ListView) tab(activity, 0).findViewById(R.id.listView_station);
        ExpandableListView styles = (ExpandableListView) tab(activity, 1).findViewById(R.id.expandableListView_category);
        // The adapter count includes list footers, so more than 1 means at least one station row
        // beyond a single footer.
        idleUntil(() -> all.getAdapter().getCount() > 1 && styles.getExpandableListAdapter() != null);

        System.out.println("== All");
        // Footers are subtracted so only station rows are printed, each as name | category.
        for (int i = 0; i < all.getAdapter().getCount() - all.getFooterViewsCount(); i++) {
            System.out.println(rowText(all.getAdapter().getView(i, null, all)));
        }
        System.out.println("== Styles");
        ExpandableListAdapter genres = styles.getExpandableListAdapter();
        for (int i = 0; i < genres.getGroupCount(); i++) {
            System.out.println(((TextView) genres.getGroupView(i, false, null, styles).findViewById(R.id.tv_category_name)).getText());
            for (int j = 0; j < genres.getChildrenCount(i); j++) {
                // Child rows are printed as the text of their view, indented under their group.
                System.out.println("    " + ((TextView) genres.getChildView(i, j, false, null, styles)).getText());
            }
        }
        System.out.println("== Favorites");
        ListView favorites = (ListView) tab(activity, 2).findViewById(R.id.listView_station);
        for (int i = 0; i < favorites.getAdapter().getCount() - favorites.getFooterViewsCount(); i++) {
            System.out.println(rowText(favorites.getAdapter().getView(i, null, favorites)));
        }

        // The rows' logos load after the rows, and Volley hands them over in batches every 100 ms.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View screen = activity.getWindow().getDecorView();
        // The decor view holds the whole window, tabs and player bar included, at its laid-out
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
