/*
 * Starts one embedded Jetty server per test class, serving src/main/webapp at the root path, and
 * keeps it in static fields that every test of that class shares. Subclasses send each request
 * through call(), which collects the status, the connection for its headers and the body.
 */
package bxm.web.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the module from its real web.xml in an embedded Jetty on a free loopback port.
 */
public abstract class WebAppTestSupport {

	protected static Server server;
	protected static WebAppContext webApp;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; call reads the actual port back from the
		// first connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		webApp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webApp);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** An HTTP answer: its status, headers and body. */
	protected static class Reply {
		protected int status;
		protected HttpURLConnection connection;
		protected byte[] body;

		protected String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	protected static Reply call(String method, String path, String contentType, byte[] body, String cookie)
			throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		Reply reply = new Reply();
		reply.connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		reply.connection.setRequestMethod(method);
		if (cookie != null) {
			reply.connection.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			// setDoOutput must come before getOutputStream, or HttpURLConnection throws a
			// ProtocolException.
			reply.connection.setDoOutput(true);
			reply.connection.setRequestProperty("Content-Type", contentType);
			reply.connection.getOutputStream().write(body);
		}
		reply.status = reply.connection.getResponseCode();
		// getInputStream throws for a status of 400 or more, so error bodies come from
		// getErrorStream, which can be null when there is no body; that case becomes an empty
		// array.
		InputStream in = reply.status < 400 ? reply.connection.getInputStream() : reply.connection.getErrorStream();
		reply.body = in == null ? new byte[0] : IO.readBytes(in);
		return reply;
	}
}
