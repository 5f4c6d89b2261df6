/*
 * Replacement for the Google Drive server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 for the Drive v2 calls the app's backup and restore make (files.list with its q
 * clauses and maxResults, files.insert of a folder and, by resumable upload, of a file,
 * files.delete, files.get and the downloadUrl it gives). Files are kept in memory, per account
 * token. Point the app at it with the system property medhelper.drive.url (see the README).
 */
package localdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves an in-memory imitation of Drive v2 over HTTP. handle checks the bearer token, picks that
 * token's file map and routes each request by path and, for most routes, by method: listing,
 * folder insert, the two steps of a resumable upload, delete, metadata get and content download.
 * An upload waits in uploads until its last chunk, when store moves it into the token's map,
 * giving it an id, a root parent if it has none, and a downloadUrl. Upload ids and file ids both
 * count up from the shared lastId. handle and contents synchronize on the server.
 */
public class DriveServer {

	private static final Pattern FIELD = Pattern.compile("(\\w+)\\s*(=|contains)\\s*'([^']*)'");
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");
	private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	/** A stored file: its metadata as Drive returns it, and its content. */
	static class StoredFile {
		JsonObject metadata;
		byte[] content = new byte[0];
	}

	/** An upload begun but not finished. */
	static class Upload {
		String token;
		JsonObject metadata;
		ByteArrayOutputStream content = new ByteArrayOutputStream();
	}

	private final HttpServer server;
	private final Map<String, Map<String, StoredFile>> filesByToken = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private int lastId;

	public DriveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The root URL to give the Drive client. */
	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The contents of the files with this title in the folder with that title. */
	public synchronized List<byte[]> contents(String token, String folderTitle, String title) {
		List<byte[]> contents = new ArrayList<>();
		Map<String, StoredFile> files = files(token);
		for (StoredFile file : files.values()) {
			String parent = file.metadata.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
			StoredFile folder = files.get(parent);
			if (title.equals(file.metadata.get("title").getAsString()) && folder != null
					&& folderTitle.equals(folder.metadata.get("title").getAsString())) {
				contents.add(file.content);
			}
		}
		return contents;
	}

	/** Runs the server until stopped: java localdrive.DriveServer [port] */
	public static void main(String[] args) throws IOException {
		DriveServer drive = new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Drive replacement at " + drive.rootUrl());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(exchange, 401, error(401, "Login Required"));
			return;
		}
		// Any bearer token is accepted and only selects its own file set, while real Drive rejects
		// an invalid or expired token with 401.
		String token = auth.substring("Bearer ".length());
		Map<String, StoredFile> files = files(token);
		String method = exchange.getRequestMethod();
		String id = path.startsWith("/drive/v2/files/") ? path.substring("/drive/v2/files/".length()) : null;

		if (path.equals("/drive/v2/files") && method.equals("GET")) {
			send(exchange, 200, list(files, query.getOrDefault("q", ""), query.get("maxResults")));
		} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
			send(exchange, 200, store(files, parse(body), new byte[0]).metadata);
		} else if (path.equals("/upload/drive/v2/files") && query.get("upload_id") == null) {
			Upload upload = new Upload();
			upload.token = token;
			upload.metadata = parse(body);
			String uploadId = "u" + (++lastId);
			uploads.put(uploadId, upload);
			exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			send(exchange, 200, new JsonObject());
		} else if (path.equals("/upload/drive/v2/files") && uploads.containsKey(query.get("upload_id"))) {
			receive(exchange, query.get("upload_id"), body);
		} else if (id != null && files.containsKey(id) && method.equals("DELETE")) {
			files.remove(id);
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		} else if (id != null && files.containsKey(id) && method.equals("GET")) {
			send(exchange, 200, files.get(id).metadata);
		} else if (path.startsWith("/download/") && files.containsKey(path.substring("/download/".length()))) {
			byte[] content = files.get(path.substring("/download/".length())).content;
			exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
			exchange.getResponseBody().write(content);
			exchange.close();
		} else {
			send(exchange, 404, error(404, "File not found: " + path));
		}
	}

	/** A chunk of a resumable upload: 308 with the range held so far, or the stored file. */
	private void receive(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
		Upload upload = uploads.get(uploadId);
		upload.content.write(body);
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches() && Long.parseLong(matcher.group(2)) + 1 < Long.parseLong(matcher.group(3))) {
			exchange.getResponseHeaders().add("Range", "bytes=0-" + matcher.group(2));
			exchange.sendResponseHeaders(308, -1);
			exchange.close();
			return;
		}
		uploads.remove(uploadId);
		send(exchange, 200, store(files(upload.token), upload.metadata, upload.content.toByteArray()).metadata);
	}

	private StoredFile store(Map<String, StoredFile> files, JsonObject metadata, byte[] content) {
		StoredFile file = new StoredFile();
		String id = "f" + (++lastId);
		metadata.addProperty("kind", "drive#file");
		metadata.addProperty("id", id);
		if (!metadata.has("parents")) {
			JsonObject root = new JsonObject();
			root.addProperty("id", "root");
			metadata.add("parents", new JsonArray());
			metadata.getAsJsonArray("parents").add(root);
		}
		metadata.addProperty("downloadUrl", rootUrl() + "download/" + id);
		file.metadata = metadata;
		file.content = content;
		files.put(id, file);
		return file;
	}

	/** The files matching every clause of q (joined by "and"). */
	private JsonObject list(Map<String, StoredFile> files, String q, String maxResults) {
		JsonArray items = new JsonArray();
		// Unlike Drive, which caps each page and returns a nextPageToken for the rest, this list
		// has no pages: every match up to maxResults comes back in one reply.
		int max = maxResults == null ? Integer.MAX_VALUE : Integer.parseInt(maxResults);
		for (StoredFile file : files.values()) {
			if (items.size() < max && matches(file.metadata, q)) {
				items.add(file.metadata);
			}
		}
		JsonObject list = new JsonObject();
		list.addProperty("kind", "drive#fileList");
		list.add("items", items);
		return list;
	}

	private boolean matches(JsonObject metadata, String q) {
		for (String clause : q.trim().split("(?i)\\s+and\\s+")) {
			Matcher field = FIELD.matcher(clause.trim());
			Matcher parent = IN_PARENTS.matcher(clause.trim());
			// A clause of neither form is ignored here and so counts as matching, where Drive
			// answers a query it cannot parse with an error.
			if (parent.matches()) {
				boolean found = false;
				for (int i = 0; i < metadata.getAsJsonArray("parents").size(); i++) {
					found |= parent.group(1).equals(metadata.getAsJsonArray("parents").get(i).getAsJsonObject()
							.get("id").getAsString());
				}
				if (!found) {
					return false;
				}
			} else if (field.matches()) {
				String value = metadata.has(field.group(1)) ? metadata.get(field.group(1)).getAsString() : "";
				if (field.group(2).equals("=") ? !value.equals(field.group(3)) : !value.contains(field.group(3))) {
					return false;
				}
			}
			// "trashed = false" holds for every file: nothing is ever trashed here
		}
		return true;
	}

	private Map<String, StoredFile> files(String token) {
		return filesByToken.computeIfAbsent(token, t -> new LinkedHashMap<>());
	}

	private static JsonObject parse(byte[] body) {
		return body.length == 0 ? new JsonObject()
				: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject wrapper = new JsonObject();
		wrapper.add("error", error);
		return wrapper;
	}

	private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
