/*
 * Starts an embedded Jetty server to check that ServletUtilListener hands the servlet context to
 * ServletUtil.
 */
package com.jalrolix.eafs.web.listener;

import static org.junit.Assert.assertEquals;

import com.jalrolix.eafs.util.ServletUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class ServletUtilListenerTest {

    @Test
    public void handsTheWebApplicationsContextToServletUtilAtStartUp() throws Exception {
	// Port 0 lets the OS pick a free port, so the test never clashes with a port already in use.
	Server server = new Server(0);
	ServletContextHandler handler = new ServletContextHandler();
	handler.setContextPath("/app");
	handler.addEventListener(new ServletUtilListener());
	server.setHandler(handler);
	server.start();
	try {
	    // This passes only if the listener ran during start() and stored the "/app" context for
	    // ServletUtil.
	    assertEquals("/app", ServletUtil.getServletContext().getContextPath());
	} finally {
	    server.stop();
	}
    }
}
