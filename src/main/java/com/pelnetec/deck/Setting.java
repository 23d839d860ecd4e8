/*
 * Collects the player name and joker option and manages a Wi-Fi Direct link, then launches
 * DeckMain. WifiP2pManager is initialised with this activity as its channel listener. A
 * WifiDirectReceiver for four P2P broadcasts is registered in onResume and removed in onPause, and
 * the device list and detail fragments call back here to connect, disconnect or show a peer. State
 * shared with other screens lives in the "Deck" preferences: the player name, and the MP flag that
 * a successful removeGroup clears. startGame turns those preferences into intent extras (MP,
 * OpenJoker, hostaddress, GO, Name) for DeckMain and then closes this screen.
 */
package com.pelnetec.deck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.connection.wifi.DeviceDetailFragment;
import com.connection.wifi.DeviceListFragment;
import com.connection.wifi.WifiDirectReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Game settings activity.
 */

public class Setting extends Activity implements WifiP2pManager.ChannelListener,
		OnItemSelectedListener, DeviceListFragment.Callbacks {

	// Wi-fi direct related objects
	private WifiP2pManager p2pManager;
	private Channel channel;

	// Status Flags
	private boolean p2pEnabled = false;
	/**
	 * Set by the first channel loss; after that, every later loss only shows the permanent-loss
	 * warning.
	 */
	private boolean channelRetried = false;

	private BroadcastReceiver p2pReceiver = null;

	// UI - Elements
	private Button discoverButton;
	private Button startButton;
	private CheckBox jokerCheckBox;
	private EditText playerNameField;
	private ProgressDialog progressDialog;

	// Data to be passed to DeckMain before starting the game
	private boolean openJoker;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		// A new receiver is built on each resume around the manager and channel as they are at
		// that moment.
		p2pReceiver = new WifiDirectReceiver(p2pManager, channel, Setting.this);

		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		this.registerReceiver(p2pReceiver, filter);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	public void onPause() {
		super.onPause();
		// This unregister pairs with the registration in onResume; Android throws if a receiver
		// that is not registered is unregistered, so the two calls must stay balanced.
		this.unregisterReceiver(p2pReceiver);
	}

	/* (non-Javadoc)
	 * @see com.connection.wifi.DeviceListFragment.Callbacks#onDisconnectRequested()
	 */
	@Override
	public void onDisconnectRequested() {
		final DeviceDetailFragment fragment = (DeviceDetailFragment) getFragmentManager()
				.findFragmentById(R.id.frag_detail);
		// The detail view is reset before removeGroup reports back, whatever the outcome.
		fragment.resetView();

		p2pManager.removeGroup(channel, new ActionListener() {

			@Override
			public void onFailure(int reasonCode) {
				// On failure the MP preference is left as it was, so startGame may still launch a
				// multiplayer game.
				Log.d("Setting", "Disconnect failed. Reason :" + reasonCode);

			}

			@Override
			public void onSuccess() {
				Editor editor = getSharedPreferences("Deck", MODE_PRIVATE)
						.edit();
				// Clearing MP makes the next startGame launch a single-player game.
				editor.putBoolean("MP", false);
				editor.commit();

			}

		});
	}

	/* (non-Javadoc)
	 * @see com.connection.wifi.DeviceListFragment.Callbacks#onConnectRequested(android.net.wifi.p2p.WifiP2pConfig)
	 */
	@Override
	public void onConnectRequested(WifiP2pConfig config) {
		p2pManager.connect(channel, config, new ActionListener() {

			// A successful request only means the connect was started; its result arrives later
			// through the connection-changed broadcast that the receiver handles.
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
				Toast.makeText(Setting.this, "Connect failed. Retry.",
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/* (non-Javadoc)
	 * @see com.connection.wifi.DeviceListFragment.Callbacks#onDeviceSelected(android.net.wifi.p2p.WifiP2pDevice)
	 */
	@Override
	public void onDeviceSelected(WifiP2pDevice device) {
		final DeviceDetailFragment fragment = (DeviceDetailFragment) getFragmentManager()
				.findFragmentById(R.id.frag_detail);
		fragment.showDevice(device);
		// Only the group owner is allowed to set the joker option, so other devices get the
		// checkbox disabled.
		if (device.isGroupOwner() == false) { // Only the group owner is allowed
												// to decide showing of J|K
			jokerCheckBox.setEnabled(false);
		}
	}

	/**
	 * @param isWifiP2pEnabled
	 *            the wifip2pdirect enabled
	 */
	public void setP2pEnabled(boolean isWifiP2pEnabled) {
		this.p2pEnabled = isWifiP2pEnabled;
	}

	/**
	 * Discover peers for connection.
	 */
	public Boolean discoverPeers() {
		// When P2P is off, only a warning is shown, and the fragment and manager are left alone.
		if (!p2pEnabled) {
			Toast.makeText(this, R.string.p2p_off_warning, Toast.LENGTH_SHORT)
					.show();
			return true;
		}
		final DeviceListFragment fragment = (DeviceListFragment) getFragmentManager()
				.findFragmentById(R.id.frag_list);
		// The list shows its searching state before the request. Peers arrive later as a
		// peers-changed broadcast, and these callbacks only report whether discovery started.
		fragment.showFindingPeers();

		p2pManager.discoverPeers(channel, new ActionListener() {

			@Override
			public void onSuccess() {
				Toast.makeText(Setting.this, "Discovery Initiated",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int reasonCode) {
				Toast.makeText(Setting.this,
						"Discovery Failed : " + reasonCode, Toast.LENGTH_SHORT)
						.show();
			}
		});

		return true;
	}

	/**
	 * Start the Game Activity
	 */

	public void startGame() {
		// GameState.name is filled from saved preferences in onCreate or by the text watcher. Only
		// null blocks the start, so a field that was edited down to empty still passes.
		if (GameState.getInstance().name == null) {
			Toast.makeText(this, "Enter Name in Player name field",
					Toast.LENGTH_LONG).show();
		} else {

			showProgress();
			Intent intent = new Intent(this, DeckMain.class);
			SharedPreferences prefs = getSharedPreferences("Deck",
					MODE_PRIVATE);
			// MP, GO and hostaddress are read from the Deck preferences; a missing MP counts as
			// single-player, and a missing address becomes the text "Null".
			if (prefs.getBoolean("MP", false) == false) {
				intent.putExtra("MP", false);
				intent.putExtra("OpenJoker", openJoker);
			} else {
				intent.putExtra("MP", true);
				intent.putExtra("OpenJoker", openJoker);
				boolean isGroupOwner = prefs.getBoolean("GO", false);
				String hostaddress = prefs.getString("hostaddress", "Null");
				intent.putExtra("hostaddress", hostaddress);
				intent.putExtra("GO", isGroupOwner);

			}
			intent.putExtra("Name", playerNameField.getText());
			startActivity(intent);

			// Finishing takes this screen off the back stack once DeckMain has been started.
			finish();
		}
	}

	/**
	 * Show progress dialog
	 */
	protected void showProgress() {
		// Any dialog still showing is dismissed before the field is replaced, so no visible dialog
		// is left without a reference.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.progressDialog(this);
	}

	/**
	 * dismiss progress dialog
	 */
	protected void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Clears the peer list and resets the device details
	 */
	public void resetFragments() {
		DeviceListFragment fragment = (DeviceListFragment) getFragmentManager()
				.findFragmentById(R.id.frag_list);
		DeviceDetailFragment detailFragment = (DeviceDetailFragment) getFragmentManager()
				.findFragmentById(R.id.frag_detail);
		if (fragment != null) {
			fragment.clearPeers();
		}
		if (detailFragment != null) {
			detailFragment.resetView();
		}
	}

	// If wi-fi direct disconnectes silently, try again to connect
	/* (non-Javadoc)
	 * @see android.net.wifi.p2p.WifiP2pManager.ChannelListener#onChannelDisconnected()
	 */
	@Override
	public void onChannelDisconnected() {
		// The first loss clears both fragments and initialises the channel once more; when there
		// is no manager, or after that retry, only a warning is shown.
		if (p2pManager != null && !channelRetried) {
			Toast.makeText(this, "Channel lost. Trying again", Toast.LENGTH_LONG)
					.show();
			resetFragments();
			channelRetried = true;
			channel = p2pManager.initialize(this, getMainLooper(), this);
		} else {
			Toast.makeText(
					this,
					"Severe! Channel is probably lost premanently. "
							+ "Try Disable/Re-Enable P2P.", Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// setFlags comes before requestWindowFeature here; both still come before setContentView,
		// which Android requires for the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The joker option stays true until the checkbox is clicked.
		openJoker = true;
		setContentView(R.layout.settings);

		// Set UI elements
		p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing this as the ChannelListener sends a lost channel to onChannelDisconnected.
		channel = p2pManager.initialize(this, getMainLooper(), this);
		playerNameField = (EditText) findViewById(R.id.player_name);

		playerNameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit saves the name and copies it into GameState.name, which startGame
				// checks.
				Editor editor = getSharedPreferences("Deck", MODE_PRIVATE)
						.edit();
				editor.putString("Name", playerNameField.getText().toString());
				editor.commit();

				GameState.getInstance().name = playerNameField.getText()
						.toString();
			}
		});

		// The number of shows offered is 5, 10 or 20; a selection only reaches onItemSelected,
		// which logs it and shows a toast.
		List<String> noOfShows = new ArrayList<String>();
		noOfShows.add("5");
		noOfShows.add("10");
		noOfShows.add("20");

		Spinner dropdown = (Spinner) findViewById(R.id.noofshows);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, noOfShows);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdown.setAdapter(adapter);
		dropdown.setOnItemSelectedListener(this);

		SharedPreferences prefs = getSharedPreferences("Deck", MODE_PRIVATE);
		String name = prefs.getString("Name", null);
		// A saved name is copied into GameState and the field; setText also fires the watcher
		// added above, which saves the same name again.
		if (name != null) {
			GameState.getInstance().name = name;
			playerNameField.setText(name);
		}

		discoverButton = (Button) findViewById(R.id.findpeer);
		discoverButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				discoverPeers();
			}
		});

		jokerCheckBox = (CheckBox) findViewById(R.id.chkOpenJoker);
		jokerCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After each click, openJoker holds the opposite of the box's checked state, and
				// startGame passes it on as OpenJoker.
				openJoker = !((CheckBox) v).isChecked();
			}
		});

		startButton = (Button) findViewById(R.id.StartGame);
		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startGame();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a progress dialog that startGame may have left open when this screen is
		// destroyed.
		hideProgress();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
			long id) {

		Log.d("Setting", "onItemSelected");
		Toast.makeText(this, "onItemSelected", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d("Setting", "onNothingSelected");
		Toast.makeText(this, "onNothingSelected", Toast.LENGTH_SHORT).show();

	}
}
