/*
 * Plays a radio station's stream in a started and bound service, trying the station's other stream
 * URLs in turn when the player reports an error, and mirrors the player state in a custom
 * notification with play/stop and favorite buttons. A start command or a play broadcast reads the
 * URL list from the intent and the station from stored JSON, then prepares a new MediaPlayer
 * asynchronously, and onPrepared starts it. The static flags, station, database handler and
 * instance reference are shared with the static NotificationRadioReceiver, which acts on the
 * notification's buttons through that instance. Audio focus, phone calls, noisy audio output and
 * connectivity broadcasts pause or resume the player. Each notification update also broadcasts a
 * state action for the rest of the app.
 */
package com.example.radioonline.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.example.radioonline.R;
import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.helper.DatabaseHandler;
import com.example.radioonline.model.Station;
import com.example.radioonline.utils.AppFunction;
import com.example.radioonline.utils.Debug;
import com.example.radioonline.utils.PreferencesManager;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The listener interfaces it implements are attached to every new MediaPlayer in initMediaPlayer,
 * so all player callbacks land in this one instance whichever player raised them.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onCreate; the static notification receiver reaches the running service only through
     * this field, so it needs the service to have been created first.
     */
    private static MediaPlayerService mThis;
    /**
     * One id is shared by startForeground, notify and cancel, so every update replaces the same
     * notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String TAG = "MediaPlayerService";

    /**
     * True from onPrepared, and again after a resume, until a pause or stopPlaying clears it.
     */
    private static boolean isPlaying;
    /**
     * True from onPrepared until stopPlaying; pausePlaying and stopPlaying touch the player only
     * while it is set.
     */
    private static boolean isPrepared;
    /**
     * Set by a pause and also by a duck, when the player is still playing at low volume;
     * resumePlaying tells the two apart.
     */
    private static boolean isPaused;
    private static DatabaseHandler db;
    /**
     * Replaced from the stored JSON on each start command and play broadcast; the notification
     * text, logo and favorite state are all read from it.
     */
    private static Station currentStation = new Station();

    private final IBinder iBinder = new LocalBinder();
    /**
     * Stream URLs of the current station, tried in order; playingStream indexes into it.
     */
    private ArrayList<String> streams;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    /**
     * Set when a call pauses playback, so only the end of that call resumes it.
     */
    private boolean ongoingCall = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    private PendingIntent playerActivityIntent;
    private PendingIntent pendingIntentPlay;
    private PendingIntent pendingIntentStop;
    private PendingIntent pendingIntentFavorite;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews remoteBigContentViews;
    private RemoteViews remoteContentViews;

    /**
     * Built on the thread that creates the service; it runs the delayed stop after a permanent
     * focus loss.
     */
    private Handler mHandler = new Handler();

    /**
     * Index of the URL being prepared. onError advances it; onPrepared and playRadio set it back
     * to 0, so each new run of failures starts again from the first URL.
     */
    private int playingStream = 0;

    /**
     * Static accessors for the notification receiver, which has no instance of its own.
     */
    private static MediaPlayerService getThis() {
        return mThis;
    }

    private static boolean isPlaying() {
        return isPlaying;
    }

    private static boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder and through it this instance.
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.e(TAG, "onCreate");

        // The call listener and noisy receiver are registered here and again in playMedia; the
        // other receivers only here, and onDestroy unregisters them once each.
        callStateListener();
        registerBecomingNoisyReceiver();
        register_playRadio();
        register_stopRadio();
        register_cancelNotification();
        register_connectivity();

        // mThis and db are set after the receivers are registered, so they are ready before any
        // start command arrives.
        mThis = this;
        db = new DatabaseHandler(mThis);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.e(TAG, "onStartCommand");
        // The notification is rebuilt on every start; its content title comes from currentStation
        // as it stands before the reload below.
        initCustomNotification();
        Debug.e(TAG, "onStartCommand " + startId + " flag " + flags);

        try {
            // A missing extras bundle throws and is caught; stopSelf only asks for a stop, so the
            // method goes on with streams as it was.
            streams = intent.getExtras().getStringArrayList("streams");
        } catch (NullPointerException ne) {
            Debug.e("onStartCommand", "stopSelf");
            stopSelf();
        }

        // The station is kept as JSON by the preferences helper, and Gson maps it back to a
        // Station.
        String storedStation = PreferencesManager.getStoredLiveStation(getApplicationContext());
        Gson gson = new Gson();

        currentStation = gson.fromJson(storedStation, Station.class);

        // With no URLs, no player is prepared and any existing one is left as it is.
        if (streams != null && streams.size() > 0) {
            initMediaPlayer();
        }

        // Besides asking for focus, requestAudioFocus stores audioManager, which stopPlaying and
        // removeAudioFocus use later; if focus is refused, the service asks to stop.
        if (!requestAudioFocus()) {
            Debug.e("!requestAudioFocus", "stopSelf");
            stopSelf();
        }

        // If the system restarts the service with a null intent, the NullPointerException above is
        // caught and the service stops itself, as it has no streams to play.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The error kinds are only logged; the recovery below is the same for all of them.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Debug.e("MediaPlayerService MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Debug.e("MediaPlayerService MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Debug.e("MediaPlayerService MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }

        // Try the next stream of the station before giving up
        if (streams.size() - 1 > playingStream) {
            // Example with three URLs: a failure at index 0 moves to 1, at 1 moves to 2; at 2 the
            // check is 2 > 2, false, so the error is reported. initMediaPlayer releases the failed
            // player and prepares a new one.
            playingStream++;
            Debug.e("playingStream", "" + playingStream);
            initMediaPlayer();
        } else {
            // The app is told playback failed, and the notification is removed.
            Intent errorIntent = new Intent();
            errorIntent.setAction("ERROR_RADIO");
            sendBroadcast(errorIntent);

            cancelNotification();
            Debug.e("onError", "what " + what + " extra " + extra);
        }

        // Returning false marks the error as unhandled, which makes MediaPlayer go on to a
        // completion listener; none is set on these players.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Debug.e(TAG, "onInfo what " + what + " extra " + extra);
        // Buffering start and end switch the notification between Buffering and Playing, and each
        // switch also broadcasts the matching state action.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                displayCustomNotification("Buffering");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                displayCustomNotification("Playing");
                break;
            // 703: network bandwidth update while buffering
            case 703:
                displayCustomNotification("Buffering");
                break;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Debug.e(TAG, "onBufferingUpdate what " + percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // playMedia runs before the flags are set, so the Playing broadcast it sends goes out
        // while isPrepared and isPlaying still hold their earlier values.
        playMedia();
        isPrepared = true;
        isPlaying = true;
        isPaused = false;
        // After a good prepare the next failure sequence starts again from the first URL.
        playingStream = 0;
        Debug.e("MediaPlayerService playingStream prepared", "onPrepared" + playingStream);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Debug.e(TAG, "AUDIOFOCUS_GAIN");
                // resumePlaying also cancels a pending delayed stop left by an earlier permanent
                // loss.
                resumePlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Debug.e(TAG, "AUDIOFOCUS_LOSS");
                pausePlaying();
                // Wait 2 minutes before stop player
                mHandler.postDelayed(mDelayedStopRunnable,
                        TimeUnit.MINUTES.toMillis(2));
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Debug.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                // A short loss only pauses; no stop is scheduled, and a later gain resumes.
                pausePlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Debug.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Ducking keeps playback going at a tenth of the volume but marks it paused, so a
                // later gain restores the volume in resumePlaying.
                isPaused = true;
                if (mediaPlayer.isPlaying())
                    mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.e(TAG, "onDestroy");
        // The player is stopped before release, while its state can still be queried; stopPlaying
        // touches it only if it was prepared.
        if (mediaPlayer != null) {
            stopPlaying();
            mediaPlayer.release();
        }

        // Uses the audioManager stored by requestAudioFocus; the result is not checked.
        removeAudioFocus();

        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        cancelNotification();
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalArgumentException je) {
            // Already unregistered by stopPlaying
        }
        // These four were registered once in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(playRadio);
        unregisterReceiver(stopRadio);
        unregisterReceiver(cancelNotification);
        unregisterReceiver(mConnectivityReceiver);

        Debug.e(TAG, "onDestroy end");
    }

    /**
     * Hands bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            Debug.e("LocalBinder", "getService");
            return MediaPlayerService.this;
        }
    }

    /**
     * Precondition: streams holds an element at playingStream and initCustomNotification has run,
     * because the notification views are updated here. The player's outcome arrives later in
     * onPrepared or onError.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            Debug.e("MediaPlayerService initMediaPlayer", "mediaPlayer null");
        } else {
            Debug.e("MediaPlayerService initMediaPlayer", "mediaPlayer not null");
            // The player it replaces holds a decoder and a connection until released.
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();

        // The listeners are attached to each new player, since a new instance is created every
        // time.
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        mediaPlayer.reset();

        // Media stream type, the same stream the audio focus request uses.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(streams.get(playingStream));
            // The notification shows Buffering as soon as the source is accepted, before preparing
            // begins.
            displayCustomNotification("Buffering");
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
            // A player without a data source can't be prepared.
            return;
        }
        // Preparing happens off the calling thread; onPrepared starts playback, and onError tries
        // the next URL.
        mediaPlayer.prepareAsync();
    }

    private void playMedia() {
        // Does nothing if the player is already playing, so a repeated prepare callback does not
        // start it twice.
        if (!mediaPlayer.isPlaying()) {
            // Playback starts only with focus granted; the call listener and noisy receiver are
            // attached again because stopPlaying detached the receiver.
            if (requestAudioFocus()) {
                mediaPlayer.start();
                callStateListener();
                registerBecomingNoisyReceiver();
            }
            if (notificationBuilder != null) {
                Debug.e("MediaPlayerService onPrepared", "notificationBuilder != null");
                displayCustomNotification("Playing");
            }
        }
    }

    private void stopPlaying() {
        // The player and flags are touched only when prepared, since stop is not valid on a player
        // that never finished preparing.
        if (isPrepared) {
            Debug.e("MediaPlayerService stopPlaying", "isPrepared");

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            isPlaying = false;
            isPrepared = false;
            isPaused = false;
            // Leaving the foreground removes the ongoing notification; the Stop update then posts
            // a dismissible one with the same id through notify.
            stopForeground(true);

            if (notificationBuilder != null) {
                Debug.e("MediaPlayerService stopPlaying", "notificationBuilder != null");
                displayCustomNotification("Stop");
            }
        }
        // Focus is given up and the noisy receiver detached even when nothing was prepared; the
        // receiver may already be unregistered, hence the caught exception.
        audioManager.abandonAudioFocus(this);
        try {
            unregisterReceiver(becomingNoisyReceiver);
            Debug.e("MediaPlayerService myNoisyAudioStreamReceiver", "unregisterReceiver");
        } catch (IllegalArgumentException je) {
            // Just ignore
        }
    }

    private void pausePlaying() {
        // Only a prepared player that is really playing is paused, so repeated pause triggers
        // leave the state alone.
        if (isPrepared) {
            if (mediaPlayer.isPlaying()) {
                if (notificationBuilder != null) {
                    // The notification and Pause broadcast come before the pause itself.
                    displayCustomNotification("Pause");
                }
                mediaPlayer.pause();
                // Focus and the player are kept, so resumePlaying can start the same player again.
                isPlaying = false;
                isPaused = true;
            }
        }
    }

    private void resumePlaying() {
        Debug.e(TAG, "on resumePlaying");
        // Remove the delay to stop player from memory
        mHandler.removeCallbacks(mDelayedStopRunnable);
        // A duck lowers the volume and marks the player paused while it goes on playing: the volume
        // comes back, and a player that still plays is paused no more.
        if (isPaused) {
            mediaPlayer.setVolume(1.0f, 1.0f);
            isPaused = !mediaPlayer.isPlaying();
        }
        // Example: after a short focus loss the player is stopped, isPaused stays true and it is
        // started again; after a duck it is still playing, isPaused was cleared above and nothing
        // restarts. After stopPlaying isPaused is false, so a stopped player is never restarted
        // here.
        if (isPaused && !mediaPlayer.isPlaying()) {
            if (requestAudioFocus()) {
                mediaPlayer.start();
                if (notificationBuilder != null) {
                    displayCustomNotification("Playing");
                }
                // The flags are set only when focus was granted and start was called.
                isPrepared = true;
                isPlaying = true;
                isPaused = false;

                Debug.e("MediaPlayerService resumePlaying", "resume player " + mediaPlayer.isPlaying());
            }
        }
    }

    private boolean requestAudioFocus() {
        // The manager is stored for later use by stopPlaying and removeAudioFocus.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Asks for lasting focus on the music stream with this service as listener; any other
        // result than granted counts as refused.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Reports whether the system accepted giving up focus.
     */
    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    private void registerBecomingNoisyReceiver() {
        // Becoming noisy is a system broadcast, sent for example when headphones are unplugged, so
        // it is registered without the not-exported flag used for the app's own actions.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    private void callStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Called on every start: the listener of an earlier start is detached first.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Ringing or an active call pauses and records the call; going idle resumes only when that
        // record is set, then clears it.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            pausePlaying();
                            // The flag is set even when nothing was playing; resumePlaying then
                            // finds nothing paused and does nothing.
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                resumePlaying();
                            }
                        }
                        break;
                }
            }
        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Posted after a permanent focus loss; resumePlaying removes it if focus comes back within the
     * two minutes.
     */
    private Runnable mDelayedStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopPlaying();
        }
    };

    /**
     * Pauses playback when audio output becomes noisy; it is registered while playing and detached
     * by stopPlaying.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e("becomingNoisyReceiver", "onReceive");
            pausePlaying();
        }
    };


    private void initCustomNotification() {
        // Tapping the notification body opens MainActivity.
        playerActivityIntent = PendingIntent.getActivity(this, 0, new Intent
                (this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Large and small custom layouts; displayCustomNotification fills both in the same way.
        remoteBigContentViews = new RemoteViews(getPackageName(),
                R.layout.layout_custom_big_notification);

        remoteContentViews = new RemoteViews(getPackageName(),
                R.layout.layout_custom_notification);

        // One intent is reused for all three buttons. getBroadcast takes the intent as it is at
        // the call, and the differing actions make three distinct pending intents despite the
        // shared request code.
        Intent playIntent = new Intent(this, NotificationRadioReceiver.class);
        playIntent.setAction("Playing");
        pendingIntentPlay = PendingIntent.getBroadcast(this, 12345, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        playIntent.setAction("Stop");
        pendingIntentStop = PendingIntent.getBroadcast(this, 12345, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        playIntent.setAction("favorite");
        pendingIntentFavorite = PendingIntent.getBroadcast(this, 12345, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is kept in a field and changed in place by every notification update;
        // HTML-escaped ampersands in the station name are turned back into plain ones.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(
                        currentStation.getName().replace("&amp;", "&")
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(remoteContentViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCustomBigContentView(remoteBigContentViews)
                .setContentIntent(playerActivityIntent);

        // Kept for the Stop update and cancelNotification, which post or remove the notification
        // without going through startForeground.
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Precondition: initCustomNotification has run. Each known state broadcasts its action, sets
     * the text and ongoing flag, and sets the play button to stop while Playing or Buffering and
     * to play while paused or stopped. An unknown state only updates the station names.
     */
    private void displayCustomNotification(String senderAction) {
        Debug.e(TAG, "displayCustomNotification " + senderAction);

        // The name is lower-cased and passed through AppFunction.capsFirst for both layouts.
        remoteBigContentViews.setTextViewText(
                R.id.tv_station_name,
                AppFunction.capsFirst(
                        currentStation.getName().toLowerCase().replace("&amp;", "&")
                )
        );

        remoteContentViews.setTextViewText(
                R.id.tv_small_notification_station_name,
                AppFunction.capsFirst(
                        currentStation.getName().toLowerCase().replace("&amp;", "&")
                )
        );

        switch (senderAction) {
            case "Playing":

                Intent action = new Intent();
                action.setAction("PLAYING_RADIO");
                sendBroadcast(action);

                notificationBuilder.setContentText(getString(R.string.message_playing));
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_playing));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentStop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_playing));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentStop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                // The favorite icon reflects the database at the moment of the update.
                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_dislike);
                }

                // The notification is shown at once with the current image, and posted again when
                // the logo arrives.
                startForeground(NOTIFICATION_ID, notificationBuilder.build());

                // The logo loads asynchronously; success or failure sets the image on both layouts
                // and reposts the notification under the same id.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Debug.e("MediaPlayerService Picasso", "onBitmapLoaded");
                        remoteBigContentViews.setImageViewBitmap(
                                R.id.iv_notification_station_image,
                                bitmap
                        );

                        remoteContentViews.setImageViewBitmap(
                                R.id.iv_small_notification_station_image,
                                bitmap
                        );

                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        remoteBigContentViews.setImageViewResource(
                                R.id.iv_notification_station_image,
                                R.drawable.img_default
                        );

                        remoteContentViews.setImageViewResource(
                                R.id.iv_small_notification_station_image,
                                R.drawable.img_default
                        );

                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // With no logo URL the default image is used and nothing is loaded.
                if (AppFunction.isEmptyString(currentStation.getLogo())) {
                    remoteBigContentViews.setImageViewResource(
                            R.id.iv_notification_station_image,
                            R.drawable.img_default
                    );

                    remoteContentViews.setImageViewResource(
                            R.id.iv_small_notification_station_image,
                            R.drawable.img_default
                    );

                    startForeground(NOTIFICATION_ID, notificationBuilder.build());
                } else {
                    Picasso.with(this)
                            .load(currentStation.getLogo())
                            .into(target);
                }


                break;

            case "Pause":
                Intent actionPaused = new Intent();
                actionPaused.setAction("PAUSED_RADIO");
                sendBroadcast(actionPaused);

                notificationBuilder.setContentText(getString(R.string.message_paused));
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_paused));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_start);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentPlay);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_paused));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_start);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentPlay);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_dislike);
                }

                // Pause keeps the service in the foreground with an ongoing notification, unlike
                // Stop.
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
                break;

            case "Stop":
                Intent actionStop = new Intent();
                actionStop.setAction("STOPPED_RADIO");
                sendBroadcast(actionStop);

                notificationBuilder.setContentText(getString(R.string.message_stopped));
                // The stopped notification can be dismissed, and it is posted with notify because
                // stopPlaying already left the foreground.
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(false);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_stopped));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_start);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentPlay);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_stopped));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_start);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentPlay);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_dislike);
                }

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                break;
            case "Buffering":
                Intent actionBuffering = new Intent();
                actionBuffering.setAction("BUFFERING_RADIO");
                sendBroadcast(actionBuffering);

                notificationBuilder.setContentText(getString(R.string.message_buffering));
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_buffering));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentStop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_buffering));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentStop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite,
                            R.drawable.ic_dislike);
                }

                startForeground(NOTIFICATION_ID, notificationBuilder.build());

                // Same logo handling as the Playing state, so buffering also shows the station
                // image.
                Target bufferingTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Debug.e("MediaPlayerServicePicasso", "onBitmapLoaded");
                        remoteBigContentViews.setImageViewBitmap(
                                R.id.iv_notification_station_image,
                                bitmap
                        );

                        remoteContentViews.setImageViewBitmap(
                                R.id.iv_small_notification_station_image,
                                bitmap
                        );

                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Debug.e("MediaPlayerServicePicasso", "onBitmapFailed");
                        remoteBigContentViews.setImageViewResource(
                                R.id.iv_notification_station_image,
                                R.drawable.img_default
                        );

                        remoteContentViews.setImageViewResource(
                                R.id.iv_small_notification_station_image,
                                R.drawable.img_default
                        );

                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                if (AppFunction.isEmptyString(currentStation.getLogo())) {
                    remoteBigContentViews.setImageViewResource(
                            R.id.iv_notification_station_image,
                            R.drawable.img_default
                    );

                    remoteContentViews.setImageViewResource(
                            R.id.iv_small_notification_station_image,
                            R.drawable.img_default
                    );

                    startForeground(NOTIFICATION_ID, notificationBuilder.build());
                } else {
                    Picasso.with(this)
                            .load(currentStation.getLogo())
                            .into(bufferingTarget);
                }
                break;
        }
    }

    /**
     * Static so the system can create it for the notification buttons; it works through the shared
     * static state and the instance held in mThis.
     */
    public static class NotificationRadioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "Playing":
                    Debug.e(TAG, "Notification Pressed play");
                    // Example: pressed while paused, isPlaying is false, so the player is stopped
                    // and then prepared again from the current URL, which also resets its state;
                    // an id of -1 instead removes the notification.
                    if (!MediaPlayerService.isPlaying()) {
                        MediaPlayerService.getThis().stopPlaying();

                        if (MediaPlayerService.currentStation.getId() != -1) {
                            MediaPlayerService.getThis().initMediaPlayer();
                        } else {
                            MediaPlayerService.getThis().cancelNotification();
                        }
                    } else if (MediaPlayerService.isPrepared()) {
                        MediaPlayerService.getThis().stopPlaying();
                    }
                    break;
                case "Stop":
                    Debug.e(TAG, "Notification Pressed stop");
                    // A paused player has isPlaying false, so Stop leaves it alone.
                    if (MediaPlayerService.isPrepared() && MediaPlayerService.isPlaying()) {
                        Debug.e("MediaPlayerService NotificationRadioReceiver", "isPrepared && isPlaying");
                        MediaPlayerService.getThis().stopPlaying();
                    }
                    break;
                case "favorite":
                    Debug.e(TAG, "favorite_action");
                    // Toggles the station in the database. The notification's favorite icon is
                    // updated on the next state update; the app is told through FAVORITE_STATION.
                    if (db.isStationFavorite(currentStation.getId())) {
                        db.deleteFavoriteStation(currentStation);
                        Toast.makeText(mThis, "Removed from favorite", Toast.LENGTH_LONG).show();
                    } else {
                        db.addFavoriteStation(currentStation);
                        Toast.makeText(mThis, "Added to favorite", Toast.LENGTH_LONG).show();
                    }
                    Intent action = new Intent();
                    action.setAction("FAVORITE_STATION");
                    mThis.sendBroadcast(action);
                    break;
            }
        }
    }

    /**
     * The manager is set only in initCustomNotification, so onError and onDestroy can run before
     * it exists.
     */
    private void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * A field with the same name as the method; Java keeps the two apart, so onReceive calls the
     * method.
     */
    private BroadcastReceiver cancelNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e(TAG, "cancelNotification onReceive");
            cancelNotification();
        }
    };

    /**
     * App-internal connectivity action carrying a status extra, read in mConnectivityReceiver.
     */
    private void register_connectivity() {
        IntentFilter filter = new IntentFilter("CONNECTIVITY_CHANGE");
        registerAppReceiver(mConnectivityReceiver, filter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later, receivers are registered as not exported, so only broadcasts
        // sent inside the app reach them; earlier versions need no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void register_cancelNotification() {
        IntentFilter filter = new IntentFilter("com.example.radioonline.notification.cancel");
        registerAppReceiver(cancelNotification, filter);
    }

    private void register_playRadio() {
        IntentFilter filter = new IntentFilter("com.example.radioonline.audioplayer.PlayRadio");
        registerAppReceiver(playRadio, filter);
    }

    private void register_stopRadio() {
        IntentFilter filter = new IntentFilter("com.example.radioonline.audioplayer.StopRadio");
        registerAppReceiver(stopRadio, filter);
    }

    private BroadcastReceiver playRadio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e(TAG, "playRadio onReceive");

            try {
                // A missing extras bundle throws before the station is reloaded; stopSelf only
                // asks for a stop, so the steps below still run with the earlier streams.
                streams = intent.getExtras().getStringArrayList("streams");
                String storedStation = PreferencesManager.getStoredLiveStation(getApplicationContext());
                Gson gson = new Gson();

                currentStation = gson.fromJson(storedStation, Station.class);
            } catch (NullPointerException ne) {
                stopSelf();
            }
            // Stops the current stream and gives up focus before the new station is prepared.
            stopPlaying();
            // This resets the current player before initMediaPlayer replaces it. There is none when
            // onStartCommand received no streams.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            // A new station starts from its first URL.
            playingStream = 0;
            initMediaPlayer();
            // initMediaPlayer has already shown Buffering; this repeats the update and its
            // broadcast.
            displayCustomNotification("Buffering");
        }
    };

    private BroadcastReceiver stopRadio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e(TAG, "stopRadio onReceive");
            // Stops playback but keeps the service and its player for a later play.
            stopPlaying();
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Debug.e(TAG, "onLowMemory");
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Debug.e("mConnectivityReceiver", "Action : " + action);

            if (action == null)
                return;

            if (action.equals("CONNECTIVITY_CHANGE")) {
                // A missing extra reads as 0, which counts as connectivity lost.
                int status = intent.getIntExtra("connectivity_status", 0);

                if (status == 0) {
                    Intent connectivityLost = new Intent();
                    connectivityLost.setAction("CONNECTIVITY_LOST");
                    sendBroadcast(connectivityLost);
                    // The app is told first, then a playing player is paused.
                    pausePlaying();
                } else {
                    Intent connectivityDispo = new Intent();
                    connectivityDispo.setAction("CONNECTIVITY_DISPO");
                    sendBroadcast(connectivityDispo);
                    // Any non-zero status counts as available; resumePlaying restarts the player
                    // only if it was paused, for example by the earlier loss.
                    resumePlaying();
                }

                Debug.e("mConnectivityReceiver", "ACTION_BROADCAST_CONNECTIVITY_CHANGE " + status);
            }
        }
    };
}
