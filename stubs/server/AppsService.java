/*
 * Stand-in for the app's own "more apps" web service (its backend, which can't be had here).
 * POST /json_data/destiny_3.php with the form field developername answers
 * {"data":[{"id","app_name","app_link","app_icon"}, ...]} with that developer's apps from
 * apps.tsv in its folder; GET /NAME.png serves the icon files named there from the same folder.
 * It listens on 127.0.0.1 only. Start: see README.md.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsService {

	public static final String PATH = "/json_data/destiny_3.php";
	/** the developername of each POST, in order */
	public final List<String> developers = Collections.synchronizedList(new ArrayList<String>());
	private final File folder;
	private final HttpServer server;

	public AppsService(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return base() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File icon = new File(folder, new File(path).getName());
		byte[] body;
		String type;
		if (ex.getRequestMethod().equals("POST") && path.equals(PATH)) {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String developer = field(form, "developername");
			developers.add(developer);
			body = apps(developer).getBytes(StandardCharsets.US_ASCII);
			type = "application/json";
		} else if (ex.getRequestMethod().equals("GET") && path.endsWith(".png") && icon.isFile()) {
			body = Files.readAllBytes(icon.toPath());
			type = "image/png";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private String apps(String developer) throws IOException {
		StringBuilder json = new StringBuilder("{\"data\":[");
		String sep = "";
		for (String line : Files.readAllLines(new File(folder, "apps.tsv").toPath(), StandardCharsets.UTF_8)) {
			String[] col = line.split("\t");
			if (line.startsWith("#") || col.length < 5 || !col[0].equals(developer)) {
				continue;
			}
			json.append(sep).append("{\"id\":").append(quote(col[1]))
					.append(",\"app_name\":").append(quote(col[2]))
					.append(",\"app_link\":").append(quote(col[3]))
					.append(",\"app_icon\":").append(quote(base() + "/" + col[4])).append('}');
			sep = ",";
		}
		return json.append("]}").toString();
	}

	/** A JSON string, with all but printable ASCII escaped. */
	private static String quote(String s) {
		StringBuilder q = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				q.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				q.append(String.format("\\u%04x", (int) c));
			} else {
				q.append(c);
			}
		}
		return q.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		AppsService service = new AppsService(new File(args.length > 1 ? args[1] : "stubs/server"), port);
		System.out.println("apps service at " + service.url());
	}
}
