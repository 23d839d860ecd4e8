package com.connection.wifi;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The client's end of the link: connects to the host's address and port, trying again until the
 * host listens, then asks the host for its table.
 */
public class ClientConnection extends PeerConnection {

	public ClientConnection(String host, int port) {
		super(host, port);
	}

	@Override
	protected Socket open() throws InterruptedException {
		while (true) {
			try {
				return new Socket(host, port);
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
	}

	@Override
	protected void onLinked(DataOutputStream out) throws IOException {
		// Type 16 reaches the host's onDealRequested, which deals this side its table.
		out.writeUTF("16");
		out.flush();
	}
}
