/*
 * Runs JustConnectPlugin against a JustSuiteServer on a free local port and checks its output
 * ports. The tests cover what the plugin reports from the lines of a session file, the requests it
 * sends on its own and on execute, and a large binary frame reaching outputPreview. The start
 * helper sets every connection input before startUp. Waits go through Poll.until, because server
 * messages are handled apart from the test thread.
 */
package oncore.units.justconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import stubs.JustSuiteServer;
import support.Poll;

class JustConnectPluginTest {

	static JustConnectPlugin start(JustSuiteServer _server) {
		_server.start();
		JustConnectPlugin unit = new JustConnectPlugin();
		unit.inputIPAddress.set("127.0.0.1");
		unit.inputPort.set(_server.getPort());
		unit.inputHostName.set("studio-1");
		unit.inputHostIPAddress.set("127.0.0.1");
		unit.inputAppID.set("oncore");
		unit.inputUserName.set("operator");
		unit.startUp(null, 0);
		return unit;
	}

	@Test
	void monitorsTheServer() throws Exception {
		// Path.of resolves the session file against the working directory, so the test expects to
		// run from the project root.
		JustSuiteServer server = new JustSuiteServer(0, Files.readAllLines(Path.of("stubs/justconnect.session")));
		JustConnectPlugin unit = start(server);
		// Also waiting for five received lines ensures the login sequence is complete before it is
		// compared.
		Poll.until(() -> unit.outputPreview.get() != null && server.received.size() >= 5);

		// Login must go out in this order: handshake, then the host name, IPv4 address, app ID and
		// user name, each taken from its input.
		assertEquals(List.of("handshake", "host studio-1", "ipv4 127.0.0.1", "appID oncore", "user operator"),
		             server.received.subList(0, 5));
		assertTrue(unit.outputIsConnected.get());
		assertEquals("/media/video", unit.outputVideoRepository.get());
		assertEquals("/media/graphics", unit.outputGraphicRepository.get());
		assertEquals("/media/playlists", unit.outputPlaylistRepository.get());
		assertEquals("1080i50", unit.outputFormat.get());
		assertEquals("10:00:05:00", unit.outputHeartbeat.get());
		assertEquals(8, unit.outputPreview.get().getWidth());
		unit.shutDown(null);
	}

	@Test
	void frameEventRequestsTheNodesStartAttribute() throws Exception {
		JustSuiteServer server = new JustSuiteServer(0, List.of(
		        "<frameEvents><nodeUID>node-42</nodeUID><timecode>10:00:05:00</timecode></frameEvents>"));
		JustConnectPlugin unit = start(server);
		// The frameEvents timecode and nodeUID are expected back inside a requestAttribute for
		// toaStart of type 7.
		Poll.until(() -> server.received.contains("<requestAttribute><attribute key=\"toaStart\" type=\"7\">10:00:05:00"
		                                          + "</attribute> <node>node-42</node></requestAttribute>"));
		unit.shutDown(null);
	}

	@Test
	void executeSendsTheMessageAndAnEmptyOneNothing() throws Exception {
		JustSuiteServer server = new JustSuiteServer(0, List.of("channelConnected"));
		JustConnectPlugin unit = start(server);
		// Waiting for channelConnected on outputMessage ensures the connection is up before
		// execute is called.
		Poll.until(() -> "channelConnected".equals(unit.outputMessage.get()));

		// With inputMessage unset, execute must not fire, and the check for an empty received line
		// below shows nothing was sent either.
		unit.execute(null);
		assertFalse(unit.takeOutputTrigger());
		unit.inputMessage.set("<getStatus/>");
		unit.execute(null);
		assertTrue(unit.takeOutputTrigger());
		Poll.until(() -> server.received.contains("<getStatus/>"));
		assertFalse(server.received.contains(""));
		unit.shutDown(null);
	}

	@Test
	void largeProxyframeReachesPreviewAndTheConnectionStaysUp() throws Exception {
		// Random pixels from a fixed seed keep the PNG from compressing, so it stays above 450000
		// bytes on every run.
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int i = 0; i < 400 * 400; i++) {
			image.setRGB(i % 400, i / 400, random.nextInt());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		assertTrue(png.size() > 450_000);
		// The heartbeat is sent after the frame, so its timecode arriving shows the connection
		// kept reading after the large frame.
		JustSuiteServer server = new JustSuiteServer(0, List.of(
		        "!bin! proxyframe " + Base64.getEncoder().encodeToString(png.toByteArray()),
		        "heartbeat host-1 01:00:00:00"));
		JustConnectPlugin unit = start(server);
		Poll.until(() -> "01:00:00:00".equals(unit.outputHeartbeat.get()));
		assertEquals(400, unit.outputPreview.get().getHeight());
		unit.shutDown(null);
	}
}
