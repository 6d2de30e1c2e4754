package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game guide's web API and its image hosts, which can't be had here. The app
 * reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port), so any host
 * of the app's URLs ends here. It answers from data/articles.tsv (ID, list, title, content; the
 * list is jinghua, putong or block:PAGE; pages of a content are split by <!--page-->) and serves
 * data/images/NAME for any image URL ending in NAME.
 * Run: java stubs/guideapi/server/GuideApiStub.java [port] [data folder]
 */
public class GuideApiStub {

	private static final String PAGE_BREAK = "<!--page-->";

	private final List<String[]> _Articles = new ArrayList<String[]>();
	private final Path _DataDir;

	private GuideApiStub(Path datadir) throws IOException {
		_DataDir = datadir;
		for (String line : Files.readAllLines(datadir.resolve("articles.tsv"), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				_Articles.add(line.split("\t", 4));
			}
		}
	}

	public static HttpServer start(int port, String datadir) throws IOException {
		final GuideApiStub stub = new GuideApiStub(Paths.get(datadir));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				stub.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = start(port, args.length > 1 ? args[1] : "stubs/guideapi/data");
		System.out.println("guide API stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String json = null;
		if (path.equals("/open/news/list.json")) {
			json = list(query);
		} else if (path.equals("/open/news/details.json")) {
			json = details(query);
		} else if (path.equals("/open/zt/block.json") && "41".equals(query.get("id"))) {
			json = block();
		} else if (path.matches(".*\\.(jpg|jpeg|png|gif)")) {
			Path image = _DataDir.resolve("images").resolve(Paths.get(path).getFileName().toString());
			if (Files.isRegularFile(image)) {
				send(exchange, 200, Files.readAllBytes(image));
				return;
			}
		}
		if (json == null) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String callback = query.get("callback");
		String body = callback == null ? json : callback.replace("$data", json);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private String list(Map<String, String> query) {
		List<String> items = new ArrayList<String>();
		if ("jinghua".equals(query.get("type"))) {
			int count = number(query.get("count"), Integer.MAX_VALUE);
			for (String[] article : _Articles) {
				if (article[1].equals("jinghua") && items.size() < count) {
					items.add(item(article, ""));
				}
			}
		} else {
			int page = number(query.get("page"), 1);
			int pagesize = number(query.get("pagesize"), 8);
			int index = 0;
			for (String[] article : _Articles) {
				if (article[1].equals("putong")) {
					if (index >= (page - 1) * pagesize && index < page * pagesize) {
						items.add(item(article, ""));
					}
					index++;
				}
			}
		}
		return "{\"data\":[" + String.join(",", items) + "]}";
	}

	private String block() {
		List<String> items = new ArrayList<String>();
		for (String[] article : _Articles) {
			if (article[1].startsWith("block:")) {
				items.add(item(article, ",\"page\":" + article[1].substring("block:".length())));
			}
		}
		return "{\"data\":[" + String.join(",", items) + "]}";
	}

	private String details(Map<String, String> query) {
		for (String[] article : _Articles) {
			if (article[0].equals(query.get("id"))) {
				String content = article[3];
				if ("true".equals(query.get("setpage"))) {
					String[] pages = content.split(PAGE_BREAK);
					int page = number(query.get("page"), 1);
					if (page < 1 || page > pages.length) {
						return null;
					}
					content = pages[page - 1];
				} else {
					content = content.replace(PAGE_BREAK, "");
				}
				return "{\"ID\":" + article[0] + ",\"title\":" + quote(article[2]) + ",\"content\":" + quote(content) + "}";
			}
		}
		return null;
	}

	private static String item(String[] article, String more) {
		return "{\"ID\":" + article[0] + ",\"title\":" + quote(article[2]) + more + "}";
	}

	// JSON string as the app reads it: quotes escaped, slashes left as they are.
	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
