/*
 * Drives the Setting activity under Robolectric to check player-name saving, the game-start
 * intents, Wi-Fi Direct peer discovery and connection, and recovery from a lost channel. P2pShadow
 * stands in for WifiP2pManager: it answers discovery and peer requests at once and records the
 * channel, its listener, initialize calls, connect configs and the discovery channel in static
 * fields. setUp resets GameState and the shadow's peer, channel, listener, counter and connect
 * config. Tests feed framework broadcasts through broadcast(), which idles the main looper so
 * receivers run, then read results from views, toasts, the "Deck" preferences and the intent that
 * the start button launches.
 */
package com.pelnetec.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The Config installs P2pShadow, so the WifiP2pManager the activity gets from getSystemService
 * runs through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingTest.P2pShadow.class)
public class SettingTest {

    /** Answers discovery and peer requests as the framework would, and records channel and connect. */
    @Implements(WifiP2pManager.class)
    public static class P2pShadow extends ShadowWifiP2pManager {
        /**
         * This device is what every requestPeers call reports. It stays null until a test sets it.
         */
        static WifiP2pDevice peer;
        static Channel channel;
        static ChannelListener channelListener;
        /**
         * This counts initialize calls, which lets the lost-channel test see that exactly one
         * retry happened.
         */
        static int initializations;
        static WifiP2pConfig connected;
        /**
         * This holds the channel last passed to discoverPeers. It is compared with the newest
         * channel to show that discovery uses the re-initialized one.
         */
        static Channel discoveredOn;

        @Implementation
        protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
            initializations++;
            // The listener is kept so that a test can call onChannelDisconnected as the framework
            // would.
            channelListener = listener;
            // The base shadow still builds the channel, and tests pass that same channel to
            // setConnectionInfo.
            channel = super.initialize(context, looper, listener);
            return channel;
        }

        @Implementation
        protected void discoverPeers(Channel c, ActionListener listener) {
            discoveredOn = c;
            // Success is reported synchronously, so the activity's status text is already updated
            // when performClick returns.
            listener.onSuccess();
        }

        @Implementation
        protected void requestPeers(Channel c, PeerListListener listener) {
            // Each request is answered at once with a list holding only the current peer.
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(peer))));
        }

        @Implementation
        protected void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
            connected = config;
            super.connect(c, config, listener);
        }
    }

    @Before
    public void setUp() {
        GameState.reset();
        P2pShadow.peer = null;
        P2pShadow.channel = null;
        P2pShadow.channelListener = null;
        P2pShadow.initializations = 0;
        P2pShadow.connected = null;
    }

    private static Setting open() {
        // setup() takes the activity through create, start and resume, so views and broadcast
        // receivers are live.
        return Robolectric.buildActivity(Setting.class).setup().get();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before this method
        // returns.
        ShadowLooper.idleMainLooper();
    }

    private static void p2pState(int state) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
    }

    private static void connection(boolean connected) {
        // This builds a NetworkInfo of type TYPE_WIFI_P2P, either connected or disconnected, for
        // the connection-changed broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
    }

    private static SharedPreferences prefs() {
        // This is the same preference file the activity writes the name and the MP, GO and
        // hostaddress values to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Deck", Context.MODE_PRIVATE);
    }

    private static Intent startGame(Setting activity) {
        activity.findViewById(R.id.StartGame).performClick();
        // The result is null when the click started nothing, as in the empty-name case.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Setting activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startGameNeedsANameWhichIsSavedAndRestoredOnTheNextVisit() {
        Setting activity = open();
        // With no name, nothing starts, a toast explains why and the activity stays open.
        assertNull(startGame(activity));
        assertEquals("Enter Name in Player name field", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.player_name)).setText("Asha");
        // Typing alone saves the name to preferences and GameState; no button press is needed.
        assertEquals("Asha", prefs().getString("Name", null));
        assertEquals("Asha", GameState.getInstance().name);

        // Resetting the singleton means the name shown by the next activity can only come from
        // preferences.
        GameState.reset();
        Setting next = open();
        assertEquals("Asha", text(next, R.id.player_name));
        assertEquals("Asha", GameState.getInstance().name);
    }

    @Test
    public void startGameOpensSinglePlayerTableWithJokerOption() {
        Setting activity = open();
        Spinner shows = activity.findViewById(R.id.noofshows);
        assertEquals(3, shows.getAdapter().getCount());
        assertEquals("5", shows.getAdapter().getItem(0));
        assertEquals("10", shows.getAdapter().getItem(1));
        assertEquals("20", shows.getAdapter().getItem(2));

        ((EditText) activity.findViewById(R.id.player_name)).setText("Asha");
        Intent game = startGame(activity);
        assertEquals(DeckMain.class.getName(), game.getComponent().getClassName());
        // Each default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra would fail the check. The defaults here are MP false and OpenJoker true.
        assertFalse(game.getBooleanExtra("MP", true));
        assertTrue(game.getBooleanExtra("OpenJoker", false));
        assertTrue(activity.isFinishing());

        Setting next = open();
        next.findViewById(R.id.chkOpenJoker).performClick();
        game = startGame(next);
        assertFalse(game.getBooleanExtra("MP", true));
        assertFalse(game.getBooleanExtra("OpenJoker", true));

        Setting again = open();
        again.findViewById(R.id.chkOpenJoker).performClick();
        again.findViewById(R.id.chkOpenJoker).performClick();
        assertTrue(startGame(again).getBooleanExtra("OpenJoker", false));
    }

    @Test
    public void findPeersListsPeersAndConnectsToTheChosenOne() {
        Setting activity = open();
        String off = activity.getString(R.string.p2p_off_warning);
        // Before any state broadcast, find peers shows only the off warning.
        activity.findViewById(R.id.findpeer).performClick();
        assertEquals(off, ShadowToast.getTextOfLatestToast());

        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        activity.findViewById(R.id.findpeer).performClick();
        assertEquals("Finding peers...", text(activity, R.id.list_status));

        // A DISABLED broadcast brings the warning back, so the flag follows every state broadcast.
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        activity.findViewById(R.id.findpeer).performClick();
        assertEquals(off, ShadowToast.getTextOfLatestToast());

        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        P2pShadow.peer = new WifiP2pDevice();
        P2pShadow.peer.deviceName = "Ravi's phone";
        P2pShadow.peer.deviceAddress = "02:11:22:33:44:55";
        // The peers-changed broadcast leads to a requestPeers call, which the shadow answers with
        // the device above.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Ravi's phone", row.getText().toString());

        // Clicking the row copies the device's name and address into the detail views.
        list.performItemClick(row, 0, 0);
        assertEquals("Ravi's phone", text(activity, R.id.device_name));
        assertEquals("02:11:22:33:44:55", text(activity, R.id.device_address));

        activity.findViewById(R.id.btn_connect).performClick();
        // Idling lets the connect callback reach the activity.
        ShadowLooper.idleMainLooper();
        assertEquals("02:11:22:33:44:55", P2pShadow.connected.deviceAddress);

        WifiP2pManager manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        // BUSY makes the next action fail, so connect's failure path shows the retry toast.
        shadowOf(manager).setNextActionFailure(WifiP2pManager.BUSY);
        activity.findViewById(R.id.btn_connect).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Connect failed. Retry.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionIsStoredClearedOnDisconnectAndStartsMultiplayerGame() throws Exception {
        Setting activity = open();
        ((EditText) activity.findViewById(R.id.player_name)).setText("Asha");
        WifiP2pManager manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // The info is registered on the channel the activity holds, so any connection-info query
        // after the broadcast gets this group-owner answer at the loopback address.
        shadowOf(manager).setConnectionInfo(P2pShadow.channel, info);

        connection(true);
        // A connected broadcast stores MP, GO and the host address in preferences.
        assertTrue(prefs().getBoolean("MP", false));
        assertTrue(prefs().getBoolean("GO", false));
        assertEquals("127.0.0.1", prefs().getString("hostaddress", null));
        assertEquals("Connected as group owner", text(activity, R.id.device_status));

        activity.findViewById(R.id.btn_disconnect).performClick();
        ShadowLooper.idleMainLooper();
        // Disconnect clears MP in preferences.
        assertFalse(prefs().getBoolean("MP", true));

        // The link comes up again, so the start button launches a multiplayer game carrying the GO
        // and hostaddress extras.
        connection(true);
        Intent game = startGame(activity);
        assertEquals(DeckMain.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("MP", false));
        assertTrue(game.getBooleanExtra("GO", false));
        assertEquals("127.0.0.1", game.getStringExtra("hostaddress"));

        // A link that goes down without Disconnect leaves a single-player game.
        connection(false);
        // The device status text is emptied when the link drops.
        assertEquals("", text(activity, R.id.device_status));
        assertFalse(startGame(activity).getBooleanExtra("MP", true));
    }

    @Test
    public void lostChannelIsRetriedOnceThenReportedAsSevere() {
        Setting activity = open();
        // setup() calls initialize once, with the activity itself as the ChannelListener.
        assertEquals(1, P2pShadow.initializations);
        assertSame(activity, P2pShadow.channelListener);

        // The framework reports the loss to the channel's listener.
        P2pShadow.channelListener.onChannelDisconnected();
        // On the first loss the activity toasts and calls initialize again, which brings the count
        // to 2.
        assertEquals("Channel lost. Trying again", ShadowToast.getTextOfLatestToast());
        assertEquals(2, P2pShadow.initializations);
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        activity.findViewById(R.id.findpeer).performClick();
        // Discovery runs on the newly initialized channel.
        assertSame(P2pShadow.channel, P2pShadow.discoveredOn);

        P2pShadow.channelListener.onChannelDisconnected();
        // On the second loss it reports the severe message and does not initialize again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Severe! Channel is probably lost premanently."));
        assertEquals(2, P2pShadow.initializations);
    }
}
