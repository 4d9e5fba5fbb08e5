/*
 * Exercises JustOutPlugin's listener on a local port. UDP datagrams set outputMessage and renew
 * the heartbeat, and execute fails the heartbeat when no datagram came since the previous check.
 * TCP data is echoed back, and changing inputPort moves the listener. Tests that listen call
 * start, and the @AfterEach method shuts the unit down after each test.
 */
package oncore.units.justout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import support.Poll;

class JustOutPluginTest {

    final JustOutPlugin unit = new JustOutPlugin();

    /**
     * Binds and releases a UDP socket on loopback to learn a free port number for the plugin to
     * listen on.
     */
    static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static void send(String _text, int _port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // _text.length() serves as the byte count, which matches the byte length for the ASCII
            // texts sent here.
            socket.send(new DatagramPacket(_text.getBytes(), _text.length(), InetAddress.getLoopbackAddress(), _port));
        }
    }

    int start() throws IOException {
        int port = freePort();
        unit.inputIPAddress.set("127.0.0.1");
        unit.inputPort.set(port);
        unit.startUp(null, 0);
        return port;
    }

    @AfterEach
    void shutDown() {
        unit.shutDown(null);
    }

    @Test
    void heartbeatDatagramKeepsItAliveAndAnExecuteWithoutOneFails() throws Exception {
        int port = start();
        unit.execute(null);
        assertTrue(unit.takeOutputTrigger());
        // The 10 ms pause places the datagram's arrival after the first execute.
        Thread.sleep(10);
        send("heartbeat 1", port);
        Poll.until(() -> "heartbeat 1".equals(unit.outputMessage.get()));

        // The second execute sees the datagram as new, so the heartbeat holds. The third sees none
        // since the second, so it marks the heartbeat failed and fires once. The fourth stays
        // silent while failed.
        unit.execute(null);
        assertFalse(unit.outputHearbeatFailed.get(), "a new Timestamp came with the datagram");
        unit.execute(null);
        assertTrue(unit.outputHearbeatFailed.get());
        assertTrue(unit.takeOutputTrigger());
        unit.execute(null);
        assertFalse(unit.takeOutputTrigger(), "no output while the heartbeat is failed");
    }

    @Test
    void tcpDataIsEchoedAndItsClosedConnectionSetsErrorUntilTheNextDatagram() throws Exception {
        int port = start();
        // The four echoed bytes are read before the socket closes, and closing it is expected to
        // set outputError and fail the heartbeat.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write("ping".getBytes());
            assertEquals("ping", new String(socket.getInputStream().readNBytes(4)));
        }
        Poll.until(() -> "Connection closed.".equals(unit.outputError.get()));
        assertTrue(unit.outputHearbeatFailed.get());

        // A datagram is expected to reset outputError to an empty string and restore the
        // heartbeat.
        send("heartbeat 2", port);
        Poll.until(() -> "".equals(unit.outputError.get()));
        assertFalse(unit.outputHearbeatFailed.get());
    }

    @Test
    void listensOnTheNewPortAfterAPortChange() throws Exception {
        start();
        int newPort = freePort();
        unit.inputPort.set(newPort);
        send("heartbeat 3", newPort);
        Poll.until(() -> "heartbeat 3".equals(unit.outputMessage.get()));
    }

    @Test
    void routerSourceIsMirrored() {
        // No startUp is needed: setting the input alone is expected to mirror it to the output.
        unit.inputRouterSource.set(3);
        assertEquals(3, unit.outputRouterSource.get());
    }
}
