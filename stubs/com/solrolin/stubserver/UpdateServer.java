package com.solrolin.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the update, report and error server, on localhost. GET serves the file under the
 * root folder at the request's path (the query is ignored), or 404. POST, and GET under /error,
 * answer 200 and print their parameters; each request is also kept in requests as
 * "METHOD path params".
 */
public class UpdateServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final File root;

	public UpdateServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String params = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(method)) {
			InputStream in = exchange.getRequestBody();
			params = new String(in.readAllBytes(), "UTF-8");
			in.close();
		}
		String line = method + " " + path + " " + URLDecoder.decode(params == null ? "" : params, "UTF-8");
		requests.add(line);
		System.out.println("[server] " + line);

		byte[] body = new byte[0];
		int status = 200;
		if ("GET".equals(method) && !path.startsWith("/error")) {
			File file = new File(root, path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
