package com.connection.wifi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelnetec.deck.GameClient;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * The link between the two phones, once open: every message GameClient queues goes to the other
 * phone, and every message from it goes to GameClient's inbox, one writeUTF frame a message so that
 * chat text arrives whole.
 */
abstract class PeerConnection extends Thread {
	protected final String host;
	protected final int port;
	/** The linked socket, or the host's listening socket while it waits; close() closes it. */
	protected volatile Closeable opened;

	PeerConnection(String host, int port) {
		this.host = host;
		this.port = port;
		setDaemon(true);
	}

	/**
	 * Opens the socket to the other phone, blocking until it is up.
	 */
	protected abstract Socket open() throws IOException, InterruptedException;

	/**
	 * Called once the link is up, before any message is carried.
	 */
	protected void onLinked(DataOutputStream out) throws IOException {
	}

	@Override
	public void run() {
		try {
			final Socket socket = open();
			opened = socket;
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			onLinked(out);
			final GameClient client = boardClient();

			Thread reader = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							client.enqueueInbound(in.readUTF());
						}
					} catch (IOException e) {
						Log.d("Deck", "Link closed: " + e);
					}
					try {
						socket.close();
					} catch (IOException e) {
						Log.d("Deck", "Close failed: " + e);
					}
				}
			};
			reader.setDaemon(true);
			reader.start();

			while (!socket.isClosed()) {
				String msg = client.pollOutgoing();
				if (msg == null) {
					Thread.sleep(50);
				} else {
					out.writeUTF(msg);
					out.flush();
				}
			}
		} catch (IOException e) {
			Log.d("Deck", "Link failed: " + e);
		} catch (InterruptedException e) {
			Log.d("Deck", "Link stopped");
		}
	}

	/**
	 * Stops the link when its game closes: ends the waiting or carrying and closes the socket.
	 */
	public void close() {
		interrupt();
		try {
			if (opened != null) {
				opened.close();
			}
		} catch (IOException e) {
			Log.d("Deck", "Close failed: " + e);
		}
	}

	/**
	 * Gets GameClient on the main thread, which runs this only after DeckMain.onCreate has built
	 * the board, so the board's own call decides GameClient's listener.
	 */
	private GameClient boardClient() throws InterruptedException {
		final GameClient[] client = new GameClient[1];
		final CountDownLatch ready = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				client[0] = GameClient.getInstance(null);
				ready.countDown();
			}
		});
		ready.await();
		return client[0];
	}
}
