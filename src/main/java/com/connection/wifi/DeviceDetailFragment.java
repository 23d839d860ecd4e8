package com.connection.wifi;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnetec.deck.R;

/**
 * Fragment showing the selected peer, with buttons to connect to it and to disconnect.
 */
public class DeviceDetailFragment extends Fragment implements ConnectionInfoListener {

	private WifiP2pDevice device;
	private TextView nameView;
	private TextView addressView;
	private TextView statusView;

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_detail, container, false);
		nameView = (TextView) view.findViewById(R.id.device_name);
		addressView = (TextView) view.findViewById(R.id.device_address);
		statusView = (TextView) view.findViewById(R.id.device_status);

		view.findViewById(R.id.btn_connect).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing to connect to until a peer is chosen.
				if (device == null) {
					return;
				}
				WifiP2pConfig config = new WifiP2pConfig();
				config.deviceAddress = device.deviceAddress;
				config.wps.setup = WpsInfo.PBC;
				((DeviceListFragment.Callbacks) getActivity()).onConnectRequested(config);
			}
		});

		view.findViewById(R.id.btn_disconnect).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((DeviceListFragment.Callbacks) getActivity()).onDisconnectRequested();
			}
		});
		return view;
	}

	/**
	 * Shows the name and address of the device and keeps it for connecting.
	 *
	 * @param device
	 *            the selected peer
	 */
	public void showDevice(WifiP2pDevice device) {
		this.device = device;
		nameView.setText(device.deviceName);
		addressView.setText(device.deviceAddress);
	}

	/**
	 * Clears the shown device details.
	 */
	public void resetView() {
		device = null;
		nameView.setText("");
		addressView.setText("");
		statusView.setText("");
	}

	/* (non-Javadoc)
	 * @see android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener#onConnectionInfoAvailable(android.net.wifi.p2p.WifiP2pInfo)
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		if (!info.groupFormed) {
			return;
		}
		// These are the values Setting.startGame reads.
		Editor editor = getActivity().getSharedPreferences("Deck",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("MP", true);
		editor.putBoolean("GO", info.isGroupOwner);
		editor.putString("hostaddress", info.groupOwnerAddress.getHostAddress());
		editor.commit();

		statusView.setText(info.isGroupOwner ? "Connected as group owner"
				: "Connected to group owner");
	}
}
