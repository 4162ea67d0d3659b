/*
 * Drives playback end to end: each test opens MainActivity against a local directory server, taps
 * station rows, and checks the player status text, notification 101 and the shadow MediaPlayer
 * states. network() installs the media rules before the activity is built, so every player the
 * service creates lands in players, and sources listed as failing get an error on the main looper.
 * tapRow has to run before anything that reads started or service, because it builds the service
 * from the start intent the app recorded. Interruptions are simulated through shadow audio focus,
 * telephony and connectivity. Notification buttons are pressed by sending their broadcasts
 * directly.
 */
package com.example.radioonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.helper.DatabaseHandler;
import com.example.radioonline.receiver.MediaPlayerService;
import com.example.stubs.DirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row tap plays through MediaPlayerService, its notification and the player view.
 * The test is the phone around the app: it starts the service that the app asks for, and tells
 * Robolectric's MediaPlayer how each stream URL behaves (prepares after 100 ms, or fails).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A fresh directory per test; its requests list holds every URI the app fetched, which tapRow
     * scans for a station's playlist request.
     */
    private DirectoryServer directory = Ui.directory();
    private Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView all;
    /**
     * The last start intent the app recorded; it stays null until a tap leads the app to start the
     * service, which the no-stream test asserts.
     */
    private Intent started;
    /**
     * Controller for the service built by tapRow; a test destroys it to simulate the system
     * killing the service.
     */
    private ServiceController<MediaPlayerService> service;
    /** The players that the service made, the current one last. */
    private List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * Order matters: the directory address and media rules must be in place before the activity is
     * set up, because setup triggers the first station request and may create players.
     */
    @Before
    public void openApp() throws Exception {
        StartApp.useDirectory(directory.start());
        network();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        all = (ListView) StartApp.tab(activity, 0).findViewById(R.id.listView_station);
        // Waits until the All list has laid out at least two rows, so that getChildAt(0) and
        // getChildAt(1) in tapRow return views.
        StartApp.idleUntil(() -> all.getChildCount() > 1);
    }

    @After
    public void stopDirectory() {
        directory.stop();
    }

    /**
     * Every stream prepares in 100 ms but those named, which fail with an I/O error. A player used
     * in a state that does not allow it throws, as on a phone.
     */
    private void network(String... failing) {
        // Holds the failing URLs as DataSource values, so they can be compared with what the
        // shadow reports as each player's source.
        List<DataSource> bad = new ArrayList<DataSource>();
        for (String url : failing) {
            bad.add(DataSource.toDataSource(url));
        }
        // Every source reports a one-hour duration (3600000 ms); good sources prepare after 100
        // ms, and failing ones get -1 so they are not reported prepared, leaving the posted
        // runnable below to fail them.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(3600000, bad.contains(source) ? -1 : 100));
        // Runs for every MediaPlayer the app creates, so players ends up in creation order and the
        // last entry is the current player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            // Posted rather than run at once, because at creation the player has no data source
            // and is not preparing yet; by the time the main looper runs this, the service has set
            // the source and started preparing.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The PREPARING check stops an error from reaching a player that has already been
                // reset or released.
                if (bad.contains(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.PREPARING) {
                    shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        });
    }

    /**
     * Taps the row; the first time, creates and starts the service that the app started and bound
     * (Robolectric records both as started), as Android does.
     */
    private void tapRow(int position) throws InterruptedException {
        all.getChildAt(position).performClick();
        // Row positions are 0-based and station ids 1-based, so tapping row 0 waits for either a
        // service start or a playlist request containing id=1; the second condition covers taps
        // that start nothing.
        StartApp.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                || directory.requests.stream().anyMatch(uri -> uri.contains("tunein-station.pls?id=" + (position + 1))));
        // Removes the start from Robolectric's queue, so the next tap cannot pick up this same one
        // again.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // When no start was recorded, started and service keep their values from the earlier tap.
        if (start != null) {
            started = start;
            // Flags 0 and start id 1; the tests that build further instances by hand use start ids
            // 2 and 3.
            service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
            // Also drops the bind recorded as a start, which getNextStartedService would otherwise
            // hand to the next tapRow.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        }
    }

    private String playerStatus() {
        return ((TextView) activity.findViewById(R.id.tv_player_station_status)).getText().toString();
    }

    private Notification notification() {
        // 101 is the id the service posts under; this returns null when nothing is posted or the
        // notification was cancelled, which the teardown and error tests check.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String notificationText(int id) {
        // Inflates the RemoteViews into a throwaway FrameLayout so its TextViews can be read as
        // the user would see them.
        View views = notification().contentView.apply(app, new FrameLayout(app));
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    private void waitForStatus(int message) throws InterruptedException {
        // Polls first and asserts afterwards, so a timeout fails with the expected and actual
        // status texts instead of just a wait.
        StartApp.idleUntil(() -> playerStatus().equals(activity.getString(message)));
        assertEquals(activity.getString(message), playerStatus());
    }

    /**
     * What a notification button's PendingIntent sends on a phone. Robolectric's PendingIntent keeps
     * the Intent object that it was made from, which the service goes on to change for the next
     * button, so the test sends each button's broadcast itself.
     */
    private void tapNotification(String action) throws Exception {
        // An explicit intent to the receiver class, with the action string that the matching
        // button carries.
        app.sendBroadcast(new Intent(app, MediaPlayerService.NotificationRadioReceiver.class).setAction(action));
        StartApp.idleUntil(() -> true);
    }

    @Test
    public void tappingARowPlaysTheStationWithItsNotification() throws Exception {
        tapRow(0);
        waitForStatus(R.string.message_playing);
        assertEquals("Station 1", ((TextView) activity.findViewById(R.id.tv_player_station_name)).getText().toString());
        assertEquals("Station 1", notificationText(R.id.tv_small_notification_station_name));
        assertEquals("Playing", notificationText(R.id.tv_small_notification_station_category));
        // Station 1's two stream URLs travel to the service as the "streams" extra, in directory
        // order.
        assertEquals(Arrays.asList("http://s1.example/a", "http://s1.example/b"), started.getStringArrayListExtra("streams"));

        tapRow(1);
        // Waits for the notification to show the new station before waiting for the status, since
        // the status may still read Playing from station 1.
        StartApp.idleUntil(() -> notificationText(R.id.tv_small_notification_station_name).equals("Station 2"));
        waitForStatus(R.string.message_playing);
        assertEquals("Station 2", notificationText(R.id.tv_small_notification_station_name));
        // The first player reaching END shows the service released it when it switched to station
        // 2.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aServiceRestartedWithoutStreamsPlaysTheNextStationTapped() throws Exception {
        tapRow(0);
        waitForStatus(R.string.message_playing);
        service.destroy();
        // Built with no intent, so the new instance starts without streams; the next tap must
        // still supply and play station 2.
        Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 2);
        tapRow(1);
        waitForStatus(R.string.message_playing);
        assertEquals("Station 2", notificationText(R.id.tv_small_notification_station_name));
    }

    @Test
    public void notificationButtonsStopPlayAndToggleTheFavorite() throws Exception {
        tapRow(0);
        waitForStatus(R.string.message_playing);

        tapNotification("Stop");
        waitForStatus(R.string.message_stopped);
        assertEquals("Stopped", notificationText(R.id.tv_small_notification_station_category));

        // The notification's Playing action resumes the stopped station.
        tapNotification("Playing");
        waitForStatus(R.string.message_playing);

        // Favorite toggles: the first press adds station 1, which the Favorites tab (tab 2) then
        // lists with its genre, and the second press removes it from the database.
        tapNotification("favorite");
        assertEquals("Added to favorite", ShadowToast.getTextOfLatestToast());
        ListView favorites = (ListView) StartApp.tab(activity, 2).findViewById(R.id.listView_station);
        StartApp.idleUntil(() -> favorites.getChildCount() > 0);
        assertEquals("Station 1 | Jazz", StartApp.rowText(favorites.getChildAt(0)));
        tapNotification("favorite");
        assertEquals("Removed from favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DatabaseHandler(app).getAllFavoriteStations().size());
    }

    @Test
    public void stopControlStopsForGoodAndLeavingTheAppCancelsTheNotification() throws Exception {
        tapRow(0);
        waitForStatus(R.string.message_playing);

        activity.findViewById(R.id.btn_player_stop).performClick();
        waitForStatus(R.string.message_stopped);
        assertEquals("Stopped", notificationText(R.id.tv_small_notification_station_category));
        // A connectivity broadcast with status 1 changes the status text, yet the notification
        // must still read Stopped: a user stop is not undone when the network returns.
        app.sendBroadcast(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 1));
        waitForStatus(R.string.message_connectivity_dispo);
        assertEquals("Stopped", notificationText(R.id.tv_small_notification_station_category));

        // Tearing the activity down must cancel the notification.
        controller.pause().stop().destroy();
        StartApp.idleUntil(() -> notification() == null);
        assertNull(notification());
    }

    @Test
    public void aFailingStreamFallsBackToTheNextAndNoneLeftIsAnError() throws Exception {
        // Station 1 loses only its first stream and should fall back to its second; station 2
        // loses both, which must end in the error status.
        network("http://s1.example/a", "http://s2.example/a", "http://s2.example/b");
        tapRow(0);
        waitForStatus(R.string.message_playing);

        tapRow(1);
        waitForStatus(R.string.message_error);
        // After the error, no notification remains.
        assertNull(notification());
    }

    @Test
    public void interruptionsPauseAndResume() throws Exception {
        tapRow(0);
        waitForStatus(R.string.message_playing);
        // The listener from the last focus request is called by hand to simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForStatus(R.string.message_paused);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForStatus(R.string.message_playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the current player's left volume to 0.1; regaining focus restores it to
        // 1.
        assertEquals(0.1f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0);

        // Headphones unplugged pause playback, and a later focus gain resumes it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForStatus(R.string.message_paused);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForStatus(R.string.message_playing);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        waitForStatus(R.string.message_paused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        waitForStatus(R.string.message_playing);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus a connectivity broadcast pauses; a connected Wi-Fi network plus
        // another broadcast resumes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForStatus(R.string.message_paused);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForStatus(R.string.message_playing);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitForStatus(R.string.message_paused);
        // After a permanent focus loss the player pauses, and once two minutes of main-looper time
        // have passed it must be stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitForStatus(R.string.message_stopped);
    }

    @Test
    public void aPlaylistWithoutStreamsOrAFailedOneToastsAndStartsNothing() throws Exception {
        // Row 2 is station 3, which has no streams, so the app shows the no-stream toast and
        // starts nothing.
        tapRow(2);
        StartApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.message_no_stream), ShadowToast.getTextOfLatestToast());
        directory.stop();
        all.getChildAt(0).performClick();
        // With the directory down, the playlist fetch for row 0 fails, so the second toast is the
        // connection error and again no service start is recorded.
        StartApp.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(started);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Started again so that the @After stop still has a running server to stop.
        directory.start();
    }

    @Test
    public void serviceStopsItselfWithoutAudioFocusOrAStreamItCannotOpen() throws Exception {
        tapRow(0);
        waitForStatus(R.string.message_playing);
        // The next focus request fails, so a second instance built with the same intent must stop
        // itself.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ServiceController<MediaPlayerService> denied = Robolectric.buildService(MediaPlayerService.class, started).create().startCommand(0, 2);
        assertTrue(shadowOf(denied.get()).isStoppedBySelf());
        // Opening station 1's first stream now throws an IOException, so a third instance must
        // stop itself too.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://s1.example/a"), new IOException("unreachable"));
        ServiceController<MediaPlayerService> unreachable = Robolectric.buildService(MediaPlayerService.class, started).create().startCommand(0, 3);
        assertTrue(shadowOf(unreachable.get()).isStoppedBySelf());
    }
}
