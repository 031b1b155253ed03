// A stand-in for an Alfresco repository's CMIS 1.1 AtomPub API, for trying and testing the connector
// without Alfresco: it serves FOLDER of this machine as the repository, each directory a folder and
// each file a document, and answers only the calls the connector makes.
// Start: java stubs/AlfrescoStandIn.java PORT FOLDER USER PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AlfrescoStandIn {

	static final String API = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";
	static Path root;

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[1]).toAbsolutePath().normalize();
		String auth = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext(API, exchange -> {
			try {
				if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					answer(exchange, 401, null);
				} else {
					handle(exchange);
				}
			} catch (Exception e) {
				e.printStackTrace();
				answer(exchange, 500, null);
			}
		});
		server.start();
		System.out.println("serving " + root + " on 127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange exchange) throws Exception {
		String call = exchange.getRequestURI().getPath().substring(API.length());
		String query = exchange.getRequestURI().getRawQuery();
		// Only the text after the first '=' is read, whatever the parameter is named, and any
		// later parameters stay part of it, whereas a CMIS server reads each query parameter by
		// its name.
		String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
		Optional<Path> object = call.equals("path") ? Optional.of(root.resolve("." + value).normalize()).filter(Files::exists)
				: find(value);
		if (!object.isPresent()) {
			answer(exchange, 404, null);
		} else if (call.equals("path") && exchange.getRequestMethod().equals("GET")) {
			answer(exchange, 200, entry(object.get()));
		} else if (call.equals("children") && exchange.getRequestMethod().equals("GET")) {
			try (Stream<Path> children = Files.list(object.get())) {
				List<String> entries = children.sorted().map(AlfrescoStandIn::entry).collect(Collectors.toList());
				answer(exchange, 200, "<atom:feed xmlns:atom=\"http://www.w3.org/2005/Atom\">" + String.join("", entries) + "</atom:feed>");
			}
		} else if (call.equals("entry") && exchange.getRequestMethod().equals("DELETE")
				&& !Files.getPosixFilePermissions(object.get()).contains(PosixFilePermission.OWNER_WRITE)) {
			// a read-only file or directory stands for an object the user may not delete
			answer(exchange, 403, null);
		} else if (call.equals("entry") && exchange.getRequestMethod().equals("DELETE")) {
			try {
				Files.delete(object.get());
				answer(exchange, 204, null);
			} catch (DirectoryNotEmptyException e) {
				answer(exchange, 409, null);
			}
		} else {
			answer(exchange, 405, null);
		}
	}

	static String bareId(Path path) {
		return UUID.nameUUIDFromBytes(("/" + root.relativize(path)).getBytes(StandardCharsets.UTF_8)).toString();
	}

	static String id(Path path) {
		return Files.isDirectory(path) ? bareId(path) : "workspace://SpacesStore/" + bareId(path);
	}

	static Optional<Path> find(String id) throws Exception {
		try (Stream<Path> all = Files.walk(root)) {
			return all.filter(path -> bareId(path).equals(id)).findFirst();
		}
	}

	/**
	 * Each entry carries only cmis:objectId, whereas a CMIS repository's entries also hold the
	 * object's other properties and links.
	 */
	static String entry(Path path) {
		return "<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">"
				+ "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\">" + id(path) + "</cmis:propertyId></atom:entry>";
	}

	static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=UTF-8");
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
