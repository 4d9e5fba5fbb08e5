/*
 * Stand-in for a just:in or just:connect server: listens on 127.0.0.1:<port>, serves one client
 * at a time with zero-terminated packets, prints every packet it receives, answers the client's
 * "handshake" with "handshake" and then sends each line of a session file as one packet.
 * A line "!bin! <type> <base64>" is sent as the packet "!bin! <length> <type>", followed by the
 * decoded bytes and a zero, as JustConnectConnection reads a binary message.
 *
 *   JustSuiteServer <port> <session file>
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JustSuiteServer extends Thread {

	private final ServerSocket serverSocket;

	private final List<String> session;

	/** every packet received, in order. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	public JustSuiteServer(int _port, List<String> _session) throws IOException {
		serverSocket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
		session = _session;
		setDaemon(true);
	}

	public static void main(String[] _args) throws IOException {
		new JustSuiteServer(Integer.parseInt(_args[0]), Files.readAllLines(Path.of(_args[1]))).run();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket client = serverSocket.accept()) {
				serve(client.getInputStream(), new BufferedOutputStream(client.getOutputStream()));
			} catch (IOException e) {
				System.out.println("client gone: " + e.getMessage());
			}
		}
	}

	private void serve(InputStream _in, OutputStream _out) throws IOException {
		InputStream in = new BufferedInputStream(_in);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			if (b != 0) {
				packet.write(b);
				continue;
			}
			String text = packet.toString(StandardCharsets.UTF_8);
			packet.reset();
			System.out.println("received: " + text);
			received.add(text);
			if (text.equals("handshake")) {
				send(_out, text.getBytes(StandardCharsets.UTF_8));
				for (String line : session) {
					String[] words = line.trim().split(" ");
					if (words[0].equals("!bin!")) {
						byte[] data = Base64.getMimeDecoder().decode(words[2]);
						send(_out, ("!bin! " + data.length + " " + words[1]).getBytes(StandardCharsets.UTF_8));
						send(_out, data);
					} else if (!line.isBlank()) {
						send(_out, line.trim().getBytes(StandardCharsets.UTF_8));
					}
				}
				_out.flush();
			}
		}
		System.out.println("client closed the connection");
	}

	private static void send(OutputStream _out, byte[] _packet) throws IOException {
		_out.write(_packet);
		_out.write(0);
	}
}
