package com.connection.wifi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The group owner's (host's) end of the link: listens on its address and port for the other
 * phone, and takes the first that connects.
 */
public class ServerConnection extends PeerConnection {

	public ServerConnection(String host, int port) {
		super(host, port);
	}

	@Override
	protected Socket open() throws IOException {
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(host));
		opened = server;
		try {
			return server.accept();
		} finally {
			server.close();
		}
	}
}
