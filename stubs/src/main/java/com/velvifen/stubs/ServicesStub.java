/*
 * Serves /crm/... and /mc/... over the JDK HttpServer on the loopback address, and keeps tokens,
 * completion flags, metadata, previews and uploaded originals as files under the data folder. A
 * client first gets a token from createToken, then authorizes it with Basic credentials that must
 * match an "account.<user>" setting. Every other call needs that token in the AuthorizationToken
 * header. An original is sent in three steps, start-mp, upload-mp and complete-mp, and each part
 * must follow the bytes received so far and match its tree hash.
 */
package com.velvifen.stubs;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in for the two services that the daemon calls, which are not here: the CRM (sign-in and
 * billing, under /crm) and the master catalog (under /mc). It serves them on a loopback port and
 * keeps what it is sent in a data folder. The CRM answers the Free plan, unpaid.
 */
public class ServicesStub {
	private final int port;
	private final File dataFolder;
	private final Properties settings;
	private final Map<String, String> createdTokens = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private HttpServer server;

	private static class Upload {
		final String photoPath;
		final File file;
		long received;

		Upload(String photoPath, File file) {
			this.photoPath = photoPath;
			this.file = file;
		}
	}

	private static class Answer extends Exception {
		final int status;

		Answer(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public ServicesStub(int port, File dataFolder, Properties settings) {
		this.port = port;
		this.dataFolder = dataFolder;
		this.settings = settings;
	}

	/**
	 * Usage: ServicesStub <port> <data folder> <settings file>
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[2])) {
			settings.load(in);
		}
		ServicesStub stub = new ServicesStub(Integer.parseInt(args[0]), new File(args[1]), settings);
		stub.start();
		System.out.println("Stand-in services on http://localhost:" + stub.getPort() + "/crm and /mc, data in " + args[1]);
	}

	public void start() throws IOException {
		dataFolder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The plan that the CRM gives every account.
	 */
	protected String plan() {
		return "Free";
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] request = readAll(exchange.getRequestBody());
			String answer;
			if (path.startsWith("/crm/")) {
				answer = crm(exchange, path.substring("/crm/".length()), request);
			} else if (path.startsWith("/mc/")) {
				answer = masterCatalog(exchange, path.substring("/mc/".length()), request);
			} else {
				throw new Answer(404, "Unknown service " + path);
			}
			body = answer.getBytes(StandardCharsets.UTF_8);
		} catch (Answer a) {
			status = a.status;
			body = a.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	//
	// CRM
	//

	private String crm(HttpExchange exchange, String call, byte[] request) throws Exception {
		String method = exchange.getRequestMethod();
		if (call.equals("createToken")) {
			String token = UUID.randomUUID().toString();
			createdTokens.put(token, "");
			return token;
		}
		if (call.equals("authorizeToken") && method.equals("POST")) {
			return authorizeToken(exchange, new String(request, StandardCharsets.UTF_8).trim());
		}
		String username = authorizedUser(exchange);
		if (call.equals("plan")) {
			return plan();
		}
		if (call.equals("quota")) {
			return settings.getProperty("quota", "0").trim();
		}
		if (call.equals("publishingCompleted")) {
			Properties completed = load("crm/publishingCompleted.properties");
			if (method.equals("POST")) {
				completed.setProperty(username, "true");
				save(completed, "crm/publishingCompleted.properties");
				return "";
			}
			return Boolean.toString(Boolean.parseBoolean(completed.getProperty(username)));
		}
		throw new Answer(404, "Unknown CRM call " + call);
	}

	private String authorizeToken(HttpExchange exchange, String token) throws Exception {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			throw new Answer(401, "No credentials given");
		}
		String pair = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String username = colon < 0 ? pair : pair.substring(0, colon);
		String password = colon < 0 ? "" : pair.substring(colon + 1);
		if (!password.equals(settings.getProperty("account." + username))) {
			throw new Answer(401, "Invalid username or password");
		}
		if (createdTokens.remove(token) == null) {
			throw new Answer(401, "Unknown token");
		}
		Properties tokens = load("crm/tokens.properties");
		tokens.setProperty(token, username);
		save(tokens, "crm/tokens.properties");
		return "";
	}

	private String authorizedUser(HttpExchange exchange) throws Exception {
		String token = exchange.getRequestHeaders().getFirst("AuthorizationToken");
		String username = token == null ? null : load("crm/tokens.properties").getProperty(token);
		if (username == null) {
			throw new Answer(401, "Token is not authorized");
		}
		return username;
	}

	//
	// Master catalog
	//

	private String masterCatalog(HttpExchange exchange, String path, byte[] request) throws Exception {
		authorizedUser(exchange);
		String method = exchange.getRequestMethod();
		String[] parts = path.split("/");

		if (method.equals("DELETE")) {
			File target = new File(dataFolder, path);
			if (!target.exists() && path.endsWith("/preview")) {
				throw new Answer(404, "No preview at " + path);
			}
			deleteAll(target);
			return "";
		}
		if (!method.equals("POST")) {
			throw new Answer(405, method + " is not served");
		}
		if (path.endsWith("/metadata")) {
			write(new File(dataFolder, path + ".xml"), request);
			return "";
		}
		if (path.endsWith("/preview")) {
			// photos/<catalog>/<photo>/preview or photos/<catalog>/<photo>/<size>/preview
			String photo = String.join("/", Arrays.copyOfRange(parts, 0, 3));
			String name = parts.length == 5 ? parts[3] : "full";
			write(new File(dataFolder, photo + "/preview/" + name + ".jpg"), request);
			return "";
		}
		int original = Arrays.asList(parts).indexOf("original");
		if (original == 3 && parts.length > 4) {
			return original(String.join("/", Arrays.copyOfRange(parts, 0, 3)),
					parts[4], Arrays.copyOfRange(parts, 5, parts.length), request);
		}
		throw new Answer(404, "Unknown master catalog call " + path);
	}

	/**
	 * start-mp/<part size>, upload-mp/<id>/<tree hash>/<first>-<last>, complete-mp/<id>/<size>/<tree hash>
	 */
	private String original(String photo, String step, String[] args, byte[] request) throws Exception {
		if (step.equals("start-mp")) {
			String id = UUID.randomUUID().toString();
			File file = new File(dataFolder, "uploads/" + id);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[0]);
			uploads.put(id, new Upload(photo, file));
			return id;
		}
		Upload upload = args.length == 3 ? uploads.get(args[0]) : null;
		if (upload == null || !upload.photoPath.equals(photo)) {
			throw new Answer(404, "Unknown upload");
		}
		if (step.equals("upload-mp")) {
			String[] range = args[2].split("-");
			long first = Long.parseLong(range[0]);
			long last = Long.parseLong(range[1]);
			if (first != upload.received || last - first + 1 != request.length) {
				throw new Answer(400, "Range " + args[2] + " does not follow " + upload.received + " bytes with " + request.length + " bytes");
			}
			if (!TreeHashGenerator.calculateTreeHash(new ByteArrayInputStream(request)).equals(args[1])) {
				throw new Answer(400, "Tree hash of part " + args[2] + " does not match");
			}
			try (OutputStream out = new FileOutputStream(upload.file, true)) {
				out.write(request);
			}
			upload.received += request.length;
			return "";
		}
		if (step.equals("complete-mp")) {
			if (Long.parseLong(args[1]) != upload.received) {
				throw new Answer(400, "Size " + args[1] + " does not match the " + upload.received + " bytes received");
			}
			if (!TreeHashGenerator.calculateTreeHash(upload.file).equals(args[2])) {
				throw new Answer(400, "Tree hash of the original does not match");
			}
			File target = new File(dataFolder, photo + "/original");
			target.getParentFile().mkdirs();
			Files.move(upload.file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			uploads.remove(args[0]);
			return "";
		}
		throw new Answer(404, "Unknown original call " + step);
	}

	//
	// Files
	//

	private synchronized Properties load(String name) throws IOException {
		Properties properties = new Properties();
		File file = new File(dataFolder, name);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	private synchronized void save(Properties properties, String name) throws IOException {
		File file = new File(dataFolder, name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	private static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	private static void deleteAll(File target) throws IOException {
		if (!target.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(target.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
