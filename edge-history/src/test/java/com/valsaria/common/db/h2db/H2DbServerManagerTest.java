/*
 * Tests that the singleton H2 server manager counts users per port. Two store names start the same
 * port, and stopping one leaves the other running. Stopping the last one makes isRunning false,
 * and stopping that name again throws. A port already bound by another socket is refused, and the
 * refused name is not reported as running.
 */
package com.valsaria.common.db.h2db;

import static org.junit.jupiter.api.Assertions.*;

import com.valsaria.common.util.exception.CirrusException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One H2 TCP server per port is shared by the history stores that use it, and stops with the last.
 */
class H2DbServerManagerTest {

	@BeforeAll
	static void localOnly() {
		// Binds the H2 server to loopback only, so the test port is never opened on other
		// interfaces.
		System.setProperty("h2.bindAddress", "127.0.0.1");
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for a free port. The socket is closed on return so the manager can
		// bind that port itself.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	void serverRunsUntilTheLastStoreLeaves() throws Exception {
		H2DbServerManager manager = H2DbServerManager.getInstance();
		int port = freePort();
		manager.start(port, "store A");
		try {
			manager.start(port, "store B");
			assertTrue(manager.isRunning(port, "store A"));
			assertTrue(manager.isRunning(port, "store B"));

			manager.stop(port, "store A");
			assertFalse(manager.isRunning(port, "store A"));
			assertTrue(manager.isRunning(port, "store B"));
		} finally {
			manager.stop(port, "store B");
		}
		assertFalse(manager.isRunning(port, "store B"));
		// "store B" was already removed by the stop in the finally block, so a second stop is
		// expected to fail.
		assertThrows(CirrusException.class, () -> manager.stop(port, "store B"));
	}

	@Test
	void portTakenByAnotherProcessIsRefused() throws Exception {
		// This socket stays open while the manager tries to start, which keeps the port busy for
		// the whole check.
		try (ServerSocket other = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			assertThrows(CirrusException.class, () -> H2DbServerManager.getInstance().start(other.getLocalPort(), "store C"));
			assertFalse(H2DbServerManager.getInstance().isRunning(other.getLocalPort(), "store C"));
		}
	}
}
