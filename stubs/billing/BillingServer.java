/*
 * Stand-in for the carrier's order server behind the WAP gateway, written for this project.
 * It is a small HTTP server on loopback that reads the game's order request and answers in the
 * carrier's format ("hRet=... status=..."). It always answers unpaid; it is not the real
 * billing service and charges nothing.
 */
package billing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BillingServer implements HttpHandler {
	private final HttpServer server;

	public BillingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public final int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public final void stop() {
		server.stop(0);
	}

	public final void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		while (in.read() != -1) {
		}
		String query = exchange.getRequestURI().getRawQuery();
		String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
		boolean order = host != null && exchange.getRequestURI().getPath().endsWith("/OrderSingleGame")
				&& query != null && query.indexOf("cpServiceId=") >= 0;
		byte[] body = (order ? answer(query) : "hRet=1 status=9999").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The answer to a well-formed order: unpaid ("single game not paid").
	 */
	protected String answer(String query) {
		return "hRet=1 status=1324";
	}

	public static void main(String[] args) throws IOException {
		int port = new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8472).start();
		System.out.println("billing stand-in listening on 127.0.0.1:" + port);
	}
}
