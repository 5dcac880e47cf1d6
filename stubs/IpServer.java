// Stand-in for the IP database server, for tests and tries: java stubs/IpServer.java
// serves /api.php (client address|database version|download url) and /ip.dat (stubs/ip.dat) on 127.0.0.1:80
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class IpServer {
	static final Path DB = Path.of("stubs/ip.dat");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api.php", ex -> send(ex, (ex.getRemoteAddress().getAddress().getHostAddress() + "|"
				+ Files.readAllLines(DB).get(0).trim() + "|http://" + ex.getRequestHeaders().getFirst("Host") + "/ip.dat")
				.getBytes("UTF-8")));
		server.createContext("/ip.dat", ex -> send(ex, Files.readAllBytes(DB)));
		server.start();
	}

	static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
