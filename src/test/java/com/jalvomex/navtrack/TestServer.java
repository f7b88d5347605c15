package com.jalvomex.navtrack;

import navtrackserver.NavTrackServer;

/**
 * Runs the backend replacement (stubs/server) in-process for the tests and points the app at it.
 */
public class TestServer {

	private static NavTrackServer server;

	/**
	 * Starts the server on a free port the first time, setting navtrack.server and
	 * navtrack.directions to it; on later calls it restores the seed data instead.
	 */
	public static synchronized NavTrackServer start() throws Exception {
		if (server == null) {
			server = new NavTrackServer(0);
			System.setProperty("navtrack.server", server.url());
			System.setProperty("navtrack.directions", server.url() + "/directions");
		} else {
			server.reset();
		}
		return server;
	}
}
