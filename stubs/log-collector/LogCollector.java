// Stand-in for a log collector (Graylog and the like), for trying the service's remote logging here.
// Receives GELF/JSON log messages over HTTP (any path, POST) and over UDP (one JSON datagram per
// message) on the same port number, and prints each message as received.
// Run: java stubs/log-collector/LogCollector.java 12201
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogCollector {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "12201");
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", ex -> {
			print("http " + ex.getRequestMethod() + " " + ex.getRequestURI(), ex.getRequestBody().readAllBytes());
			ex.sendResponseHeaders(202, -1);
			ex.close();
		});
		http.start();
		System.out.println("log collector listening on http and udp port " + port);
		try (DatagramSocket udp = new DatagramSocket(port)) {
			byte[] buf = new byte[65536];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				byte[] data = new byte[packet.getLength()];
				System.arraycopy(buf, 0, data, 0, data.length);
				// Chunked or compressed GELF datagrams print as raw bytes here; Graylog
				// reassembles and inflates them.
				print("udp", data);
			}
		}
	}

	private static synchronized void print(String from, byte[] body) {
		System.out.println(from + ": " + new String(body, StandardCharsets.UTF_8));
		System.out.flush();
	}
}
