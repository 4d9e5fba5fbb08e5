/*
 * Drives JustInPlugin through its ports against a JustSuiteServer. The tests cover monitoring a
 * channel from the lines of a session file, starting and stopping a recording, reconnecting when
 * the port input changes, and behaviour when no server listens. UNLOCK is the request the plugin
 * is expected to send to release channel A when it leaves a server, on shutDown or on a port
 * change. Waits go through Poll.until, which fails after five seconds.
 */
package oncore.units.justin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.JustSuiteServer;
import support.Poll;

class JustInPluginTest {

    static final String UNLOCK = "<requestLock channel=\"A\"><lock>0</lock><channelIdentifier>on:Core</channelIdentifier></requestLock>";

    static JustInPlugin start(JustSuiteServer _server) {
        _server.start();
        JustInPlugin unit = new JustInPlugin();
        unit.inputIPAddress.set("127.0.0.1");
        unit.inputPort.set(_server.getPort());
        unit.inputChannelName.set("A");
        unit.startUp(null, 0);
        return unit;
    }

    static JustSuiteServer sessionServer() throws Exception {
        return new JustSuiteServer(0, Files.readAllLines(Path.of("stubs/justin.session")));
    }

    @Test
    void monitorsTheLockedChannelAndUnlocksOnShutDown() throws Exception {
        JustSuiteServer server = sessionServer();
        JustInPlugin unit = start(server);
        Poll.until(() -> unit.outputPreview.get() != null);

        assertEquals(4, unit.outputPreview.get().getWidth());
        assertEquals("10:02:30:12", unit.outputTimecode.get());
        assertTrue(unit.outputIsConnected.get());
        assertTrue(unit.outputCanRecord.get());
        assertTrue(unit.outputCanControlVTR.get());
        // The preview quality and modulo requests are expected to be sent without any execute from
        // the test.
        Poll.until(() -> server.received.contains("<setPreviewQualityLevel channel=\"A\">50</setPreviewQualityLevel>"));
        assertTrue(server.received.contains("<setPreviewModulo channel=\"A\">1</setPreviewModulo>"));

        // shutDown is expected both to send UNLOCK and to drop the connection, checked in that
        // order below.
        unit.shutDown(null);
        Poll.until(() -> server.received.contains(UNLOCK));
        Poll.until(() -> !unit.outputIsConnected.get());
    }

    @Test
    void doRecordStartsAndStopsRecording() throws Exception {
        JustSuiteServer server = sessionServer();
        JustInPlugin unit = start(server);
        // Waiting for outputCanRecord lets the session grant recording before doRecord is set.
        Poll.until(() -> unit.outputCanRecord.get());
        unit.inputFilename.set("take1.mov");
        unit.inputMetadata.set("<scene>1</scene>");
        // True makes execute send requestRecordingWithMetadata with the filename as text and the
        // metadata inside a metadata element; false later sends the stop request with only the
        // metadata.
        unit.inputDoRecord.set(true);
        unit.execute(null);
        assertTrue(unit.takeOutputTrigger());
        Poll.until(() -> server.received.contains(
            "<requestRecordingWithMetadata channel=\"A\">take1.mov<metadata><scene>1</scene></metadata></requestRecordingWithMetadata>"));

        unit.inputDoRecord.set(false);
        unit.execute(null);
        assertTrue(unit.takeOutputTrigger());
        Poll.until(() -> server.received.contains(
            "<stopRecordingWithMetadata channel=\"A\"><metadata><scene>1</scene></metadata></stopRecordingWithMetadata>"));
        unit.shutDown(null);
    }

    @Test
    void reconnectsWhenThePortChanges() throws Exception {
        JustSuiteServer first = sessionServer();
        JustInPlugin unit = start(first);
        Poll.until(() -> unit.outputCanRecord.get());
        // An empty list gives a second server that sends nothing, so the handshake it receives
        // comes only from the port change, and UNLOCK on the first server shows the old channel
        // was released.
        JustSuiteServer second = new JustSuiteServer(0, List.of());
        second.start();
        unit.inputPort.set(second.getPort());
        Poll.until(() -> second.received.contains("handshake"));
        Poll.until(() -> first.received.contains(UNLOCK));
        unit.shutDown(null);
    }

    @Test
    void nothingIsSentAndShutDownEndsWhenTheServerCouldNotBeReached() throws Exception {
        JustInPlugin unit = new JustInPlugin();
        // Binding port 0 and closing the socket right away yields a port number with nothing
        // listening on it.
        try (ServerSocket nothingListens = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            unit.inputPort.set(nothingListens.getLocalPort());
        }
        unit.inputIPAddress.set("127.0.0.1");
        unit.inputChannelName.set("A");
        unit.startUp(null, 0);
        // inputDoRecord is left unset, so execute attempts the stop request, and without a
        // connection it must not fire.
        unit.execute(null);
        assertFalse(unit.takeOutputTrigger(), "the stop request could not be sent");
        // assertTimeoutPreemptively runs shutDown on another thread and fails after five seconds,
        // so a shutDown stuck on the failed connection cannot hang the test run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> unit.shutDown(null));
    }
}
