package com.connection.wifi;

import android.app.ListFragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetec.deck.R;

/**
 * Fragment listing the Wi-Fi Direct peers found by discovery.
 */
public class DeviceListFragment extends ListFragment implements PeerListListener {

	/**
	 * Implemented by the activity holding this fragment.
	 */
	public interface Callbacks {
		void onDisconnectRequested();

		void onConnectRequested(WifiP2pConfig config);

		void onDeviceSelected(WifiP2pDevice device);
	}

	private ArrayAdapter<WifiP2pDevice> adapter;
	private TextView statusView;

	/* (non-Javadoc)
	 * @see android.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_list, container, false);
		statusView = (TextView) view.findViewById(R.id.list_status);
		return view;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list shows the device name rather than the device's toString.
		adapter = new ArrayAdapter<WifiP2pDevice>(getActivity(),
				android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = (TextView) super.getView(position, convertView, parent);
				text.setText(getItem(position).deviceName);
				return text;
			}
		};
		setListAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		WifiP2pDevice device = adapter.getItem(position);
		((Callbacks) getActivity()).onDeviceSelected(device);
	}

	/**
	 * Shows that a peer search is under way.
	 */
	public void showFindingPeers() {
		statusView.setText("Finding peers...");
	}

	/**
	 * Empties the peer list.
	 */
	public void clearPeers() {
		adapter.clear();
		statusView.setText("");
	}

	/* (non-Javadoc)
	 * @see android.net.wifi.p2p.WifiP2pManager.PeerListListener#onPeersAvailable(android.net.wifi.p2p.WifiP2pDeviceList)
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		adapter.clear();
		adapter.addAll(peers.getDeviceList());
		statusView.setText("");
	}
}
