/*
 * Stand-in for the game's HTTP(S) gateway (the real one is the game's web server). HTTP serves the
 * asset update: /upt lists the files of the asset folder newer than the client's last update and
 * /home/assets/<name> serves them; HTTPS serves /token (a token for the social server), /shop (no
 * billing here: every purchase answers unpaid) and the account page under /home/ that the website
 * button opens. Parameters come as the client sends them: "?p1_&p2_&...".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {
	final File assets;

	public Gateway(File assets) {
		this.assets = assets;
	}

	/** Starts HTTP on httpPort and, with a key store, HTTPS on httpsPort, both on lo. */
	public void start(InetAddress lo, int httpPort, int httpsPort, File keyStore, char[] storePass) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/upt", handler(this::upt));
		http.createContext("/home/assets/", this::asset);
		http.start();
		if (keyStore == null)
			return;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, storePass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/token", handler(this::token));
		https.createContext("/shop", handler(p -> "ko"));
		https.createContext("/home/", this::accountPage);
		https.start();
	}

	interface Answer {
		String answer(String[] params) throws IOException;
	}

	static HttpHandler handler(final Answer a) {
		return ex -> {
			String q = ex.getRequestURI().getRawQuery();
			String[] params = q == null || q.isEmpty() ? new String[0] : q.split("_&", -1);
			for (int i = 0; i < params.length; i++)
				params[i] = URLDecoder.decode(params[i], "UTF-8");
			send(ex, 200, a.answer(params).getBytes("UTF-8"));
		};
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getRequestBody().close();
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** "014<device><lastUpt>": UP2DATE, or "<date>$<a>:<b>..." for the files changed since lastUpt. */
	String upt(String[] params) {
		String q = params[0];
		long last = Long.parseLong(q.substring(5));
		List<String> names = new ArrayList<String>();
		long newest = list(assets, "", last, names);
		if (names.isEmpty())
			return "UP2DATE";
		StringBuilder sb = new StringBuilder().append(newest).append('$');
		for (int i = 0; i < names.size(); i++)
			sb.append(i == 0 ? "" : ":").append(names.get(i));
		return sb.toString();
	}

	static long list(File dir, String prefix, long since, List<String> names) {
		long newest = 0;
		File[] files = dir.listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			if (f.isDirectory()) {
				newest = Math.max(newest, list(f, prefix + f.getName() + "/", since, names));
				continue;
			}
			newest = Math.max(newest, f.lastModified());
			if (f.lastModified() > since)
				names.add(prefix + f.getName());
		}
		return newest;
	}

	void asset(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/home/assets/".length());
		File f = new File(assets, name);
		if (name.contains("..") || !f.isFile())
			send(ex, 404, new byte[0]);
		else
			send(ex, 200, Files.readAllBytes(f.toPath()));
	}

	/** The account page the website button opens (sso.html, ssomob.html): "?token=...&usr=...". */
	void accountPage(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getQuery();
		String token = q == null ? "" : q.replaceAll("^.*token=([^&]*).*$", "$1");
		Accounts.Entry e = Accounts.byToken(token);
		String body = "<html><body><p>" + (e == null ? "Not logged in." : "Account: " + e.user) + "</p></body></html>";
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		send(ex, 200, body.getBytes("UTF-8"));
	}

	/** "user_&password_&look": a token for the account, or "ko". */
	String token(String[] params) {
		String t = params.length < 3 ? null : Accounts.issueToken(params[0], params[1]);
		return t == null ? "ko" : t;
	}
}
