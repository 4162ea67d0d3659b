/*
 * Shows the station tabs and a player bar, and drives playback in MediaPlayerService through
 * broadcasts. openPlayerStation saves the chosen station as JSON, fetches its playlist and pulls
 * out the stream URLs. playStreams then either starts and binds the service with them or, once
 * bound, broadcasts them to it. State broadcasts come back through playerStateReceiver into the
 * status line, and connectivityReceiver relays network changes to the service; onDestroy undoes
 * what onCreate registered.
 */
package com.example.radioonline.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.radioonline.AppController;
import com.example.radioonline.R;
import com.example.radioonline.fragment.StationFragment;
import com.example.radioonline.model.Station;
import com.example.radioonline.receiver.MediaPlayerService;
import com.example.radioonline.utils.AppFunction;
import com.example.radioonline.utils.PreferencesManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the station tabs and, below them, the player view of the station being played. Playback
 * runs in MediaPlayerService: the first station starts it, later ones are sent to it.
 */
public class MainActivity extends AppCompatActivity {

    private View playerLayout;
    private TextView playerNameView;
    private TextView playerStatusView;
    /**
     * Set only by the connection callbacks. playStreams uses it to choose between starting the
     * service and broadcasting to it, and onDestroy uses it to decide whether to unbind.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The states that the service broadcasts, and the message that the player view shows for each.
     */
    private static final List<String> PLAYER_STATES = Arrays.asList("PLAYING_RADIO", "PAUSED_RADIO",
            "STOPPED_RADIO", "BUFFERING_RADIO", "ERROR_RADIO", "CONNECTIVITY_LOST", "CONNECTIVITY_DISPO");
    /**
     * Parallel to PLAYER_STATES: the message at index i belongs to the state at index i. For
     * example, PAUSED_RADIO at 1 shows message_paused, so a new state needs its message at the
     * same position.
     */
    private static final int[] PLAYER_MESSAGES = {R.string.message_playing, R.string.message_paused,
            R.string.message_stopped, R.string.message_buffering, R.string.message_error,
            R.string.message_connectivity_lost, R.string.message_connectivity_dispo};

    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter built in onCreate holds only the PLAYER_STATES actions, so the lookup
            // finds an index for each intent delivered here.
            playerStatusView.setText(PLAYER_MESSAGES[PLAYER_STATES.indexOf(intent.getAction())]);
        }
    };

    /**
     * Passes Android's connectivity changes on to the service: 0 when lost, 1 when available.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current network is read again rather than taken from the intent's extras, and no
            // network, or one not connected, sends 0.
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            Intent connectivityChange = new Intent("CONNECTIVITY_CHANGE");
            connectivityChange.putExtra("connectivity_status", networkInfo != null && networkInfo.isConnected() ? 1 : 0);
            sendBroadcast(connectivityChange);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playerLayout = findViewById(R.id.ln_player);
        playerNameView = (TextView) findViewById(R.id.tv_player_station_name);
        playerStatusView = (TextView) findViewById(R.id.tv_player_station_status);
        // Stopping is only a broadcast to the service, and this does not hide the player bar.
        findViewById(R.id.btn_player_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent("com.example.radioonline.audioplayer.StopRadio"));
            }
        });

        // On recreation the fragment manager restores the existing fragment, so adding only on a
        // fresh start keeps a single StationFragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new StationFragment()).commit();
        }

        IntentFilter filter = new IntentFilter();
        for (String action : PLAYER_STATES) {
            filter.addAction(action);
        }
        registerReceiver(playerStateReceiver, filter);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playerStateReceiver);
        unregisterReceiver(connectivityReceiver);
        // unbindService throws for a connection that is not bound, hence the check.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        sendBroadcast(new Intent("com.example.radioonline.notification.cancel"));
        super.onDestroy();
    }

    /**
     * Stores the station for the service, opens the player view and asks the directory for the
     * station's streams, which are then played.
     */
    public void openPlayerStation(Station station) {
        // Saved first, so the stored live station already points at this one when the streams
        // arrive.
        PreferencesManager.setStoredLiveStation(this, new Gson().toJson(station));

        // The name is lower-cased, the HTML entity &amp; is turned back into &, and then the first
        // letter is raised: ROCK &amp; POP FM shows as Rock & pop fm.
        playerNameView.setText(AppFunction.capsFirst(station.getName().toLowerCase().replace("&amp;", "&")));
        // The bar shows buffering until the service broadcasts a state.
        playerStatusView.setText(R.string.message_buffering);
        playerLayout.setVisibility(View.VISIBLE);

        StringRequest playlistRequest = new StringRequest(Request.Method.GET,
                "http://yp.shoutcast.com/sbin/tunein-station.pls?id=" + station.getId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String playlist) {
                        ArrayList<String> streams = new ArrayList<String>();
                        // The FileN entries of the playlist are the station's stream URLs, in order.
                        for (String line : playlist.split("\n")) {
                            String entry = line.trim();
                            // The match ignores case: a line such as file2=abc adds abc, the text
                            // after the first '='. Lines like Title1=x or NumberOfEntries=2 are
                            // skipped.
                            if (entry.matches("(?i)File\\d+=.+")) {
                                streams.add(entry.substring(entry.indexOf('=') + 1));
                            }
                        }
                        // With no stream the player bar stays open on buffering and the service
                        // gets nothing.
                        if (streams.isEmpty()) {
                            Toast.makeText(MainActivity.this, R.string.message_no_stream, Toast.LENGTH_LONG).show();
                        } else {
                            playStreams(streams);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getErrorRequest turns the error type, such as a timeout, into the text shown.
                Toast.makeText(MainActivity.this, AppFunction.getErrorRequest(error, MainActivity.this), Toast.LENGTH_LONG).show();
            }
        });
        // Volley delivers the listener calls on the main thread, so they can touch the views.
        AppController.getInstance().addToRequestQueue(playlistRequest);
    }

    private void playStreams(ArrayList<String> streams) {
        // The first play starts the service with the streams, which keeps it running on its own,
        // and binds, so serviceBound turns true in onServiceConnected. Later plays reach it by the
        // PlayRadio broadcast, which carries the same streams extra.
        if (!serviceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            playerIntent.putStringArrayListExtra("streams", streams);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent playIntent = new Intent("com.example.radioonline.audioplayer.PlayRadio");
            playIntent.putStringArrayListExtra("streams", streams);
            sendBroadcast(playIntent);
        }
    }

    /**
     * Whether the player view is open.
     */
    public boolean checkPlayerStatus() {
        // The player bar counts as open while it is visible, and hidePlayer is what closes it.
        return playerLayout.getVisibility() == View.VISIBLE;
    }

    public void hidePlayer() {
        // Only the view is hidden: nothing is sent to the service, so playback goes on.
        playerLayout.setVisibility(View.GONE);
    }
}
