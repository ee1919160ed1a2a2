package com.valsaria.common.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Network helpers of the modules.
 */
public class NetworkUtils {

	/**
	 * True when a server socket can be bound to the port right now.
	 */
	public static boolean isTcpPortAvailable(Integer port) {
		// The socket closes on return, so the port is free again; a null port throws on unboxing.
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			serverSocket.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
