package com.connection.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.pelnetec.deck.R;
import com.pelnetec.deck.Setting;

/**
 * Receives the Wi-Fi Direct broadcasts and passes them on to the settings activity and its
 * fragments.
 */
public class WifiDirectReceiver extends BroadcastReceiver {

	private WifiP2pManager manager;
	private Channel channel;
	private Setting activity;

	/**
	 * @param manager
	 *            the Wi-Fi P2P manager
	 * @param channel
	 *            the channel of the manager
	 * @param activity
	 *            the activity that registered this receiver
	 */
	public WifiDirectReceiver(WifiP2pManager manager, Channel channel,
			Setting activity) {
		super();
		this.manager = manager;
		this.channel = channel;
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				activity.setP2pEnabled(true);
			} else {
				activity.setP2pEnabled(false);
				activity.resetFragments();
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			DeviceListFragment fragment = (DeviceListFragment) activity
					.getFragmentManager().findFragmentById(R.id.frag_list);
			manager.requestPeers(channel, fragment);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null && networkInfo.isConnected()) {
				DeviceDetailFragment fragment = (DeviceDetailFragment) activity
						.getFragmentManager().findFragmentById(R.id.frag_detail);
				manager.requestConnectionInfo(channel, fragment);
			} else {
				// A link that is down leaves no peer: clear MP as Disconnect does.
				activity.resetFragments();
				context.getSharedPreferences("Deck", Context.MODE_PRIVATE).edit()
						.putBoolean("MP", false).commit();
			}
		}
		// WIFI_P2P_THIS_DEVICE_CHANGED_ACTION needs nothing here.
	}
}
