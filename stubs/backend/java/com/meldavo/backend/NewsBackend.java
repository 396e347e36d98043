package com.meldavo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the event's news feed server: GET /news/&lt;name&gt; answers the file
 * stubs/backend/data/news/&lt;name&gt;: the RSS feed feed.xml (the sample event's More-tab row
 * "news_feed" points at http://localhost:18080/news/feed.xml) and the pages and images its items
 * link to.
 */
public class NewsBackend implements HttpHandler {

	public static final String CONTEXT = "/news/";

	private final File newsDir;

	public static void register(HttpServer server, File dataDir) {
		server.createContext(CONTEXT, new NewsBackend(new File(dataDir, "news")));
	}

	NewsBackend(File newsDir) {
		this.newsDir = newsDir;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring(CONTEXT.length());
			File file = new File(newsDir, name);
			boolean found = "GET".equals(ex.getRequestMethod()) && !name.contains("..") && file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			if (found) {
				ex.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
						: name.endsWith(".html") ? "text/html; charset=utf-8" : "image/png");
			}
			ex.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
			if (body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		} finally {
			ex.close();
		}
	}
}
