/*
 * Runs JustInConnection against a JustSuiteServer on a free local port that is given a list of XML
 * messages, then checks the state the connection keeps from them and the requests it sends back.
 * The connect helper starts the server, points the connection at the server's port and connects.
 * Tests then wait with Poll.until, which fails after five seconds, because messages are handled
 * apart from the test thread. Where retEncoderCount is the last message, waiting for its count
 * means the earlier messages are expected to be handled by then.
 */
package com.fensabex.justin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

import stubs.JustSuiteServer;
import support.Poll;

class JustInConnectionTest
{
    /**
     * The server is started before its port is read and connected to; port 0 in the constructor
     * lets it take a free one.
     */
    static JustInConnection connect(JustSuiteServer _server) throws Exception
    {
        _server.start();
        JustInConnection connection = new JustInConnection(SAXParserFactory.newInstance(), "A", "test");
        connection.setHostAndPort("127.0.0.1", _server.getPort());
        connection.connect();
        return connection;
    }

    @Test
    void keepsTheStateTheServerSends() throws Exception
    {
        // Three capture presets and three destination presets arrive, and the assertions below
        // expect the ID 3 and ID 9 messages to leave the first and second slots as IDs 1 and 2 set
        // them.
        JustSuiteServer server = new JustSuiteServer(0, List.of(
            "<retConfirmLock channel=\"A\" name=\"Studio A\"><lock>1</lock></retConfirmLock>",
            "<retLoadedSetting><capturePresetID>1</capturePresetID><name>News</name><videowidth>1920</videowidth><codec>XDCAM</codec></retLoadedSetting>",
            "<retLoadedSetting><capturePresetID>2</capturePresetID><name>Proxy</name><videowidth>640</videowidth></retLoadedSetting>",
            "<retLoadedSetting><capturePresetID>3</capturePresetID><name>Other</name><videowidth>1</videowidth></retLoadedSetting>",
            "<retLoadedDestinationPreset><destinationPresetID>1</destinationPresetID><name>SAN</name><path>/san</path></retLoadedDestinationPreset>",
            "<retLoadedDestinationPreset><destinationPresetID>2</destinationPresetID><name>NAS</name><path>/nas</path></retLoadedDestinationPreset>",
            "<retLoadedDestinationPreset><destinationPresetID>9</destinationPresetID><name>X</name><path>/x</path></retLoadedDestinationPreset>",
            "<retRequestSettingFileNames><name>News</name><name>Proxy</name></retRequestSettingFileNames>",
            "<destinationPresets><preset>SAN</preset><preset>NAS</preset></destinationPresets>",
            "<audioMasterLevels><dbValue>-inf</dbValue><dbValue>-12.5</dbValue></audioMasterLevels>",
            "<engineMemoryData><freeRam>100</freeRam><usedRam>20</usedRam><appRam>5</appRam></engineMemoryData>",
            "<canControlVTR><flag>5</flag></canControlVTR>",
            "<retEncoderCount><encoderCount>2</encoderCount></retEncoderCount>"));
        JustInConnection connection = connect(server);
        // retEncoderCount is the last message, so its count of 2 showing up lets the assertions
        // below read the state left by all earlier ones.
        Poll.until(() -> connection.getEncoderCount() == 2);

        assertEquals("News", connection.getCapturePreset().name);
        assertEquals(1920, connection.getCapturePreset().videoWidth);
        assertEquals("XDCAM", connection.getCapturePreset().codecName);
        assertEquals("Proxy", connection.getCapturePreset2().name);
        assertEquals(640, connection.getCapturePreset2().videoWidth);
        assertEquals("/san", connection.getDestinationPreset().path);
        assertEquals("NAS", connection.getDestinationPreset2().name);
        assertEquals(2, connection.getDestinationPreset2().destinationPresetID);
        assertEquals(List.of("News", "Proxy"), connection.getCapturePresetNames());
        assertEquals(List.of("SAN", "NAS"), connection.getDestinationPresetNamesNames());
        // "-inf" is expected to become negative infinity, while "-12.5" parses as a plain number.
        assertEquals(List.of(Double.NEGATIVE_INFINITY, -12.5), connection.getAudioMasterLevels().dbValues);
        // engineMemoryData is read back by child name through typed getters.
        assertEquals(100, connection.getEngineMemoryData().getInt("freeRam"));
        assertEquals(5L, connection.getEngineMemoryData().getLong("appRam"));
        // Flag 5 must give false even though it is non-zero.
        assertFalse(connection.isVTRControllable(), "a deck error is not controllable");

        connection.sendRequestLoadCapturePreset("News", 1);
        // The channel attribute is expected to carry "Studio A", the name from retConfirmLock, not
        // the "A" the connection was built with.
        String request = "<requestLoadCapturePreset channel=\"Studio A\"><capturePresetName>News</capturePresetName>"
            + "<capturePresetID>1</capturePresetID></requestLoadCapturePreset>";
        Poll.until(() -> server.received.contains(request));
        // A requestEngineStatus with the same channel name is expected to have reached the server
        // by now.
        assertTrue(server.received.contains("<requestEngineStatus channel=\"Studio A\"></requestEngineStatus>"));
        connection.disconnect();
    }

    @Test
    void emptyPresetNameListsStayLists() throws Exception
    {
        // Name-list messages with no child elements must still give empty lists rather than null.
        JustInConnection connection = connect(new JustSuiteServer(0, List.of(
            "<retRequestSettingFileNames channel=\"A\"></retRequestSettingFileNames>",
            "<destinationPresets channel=\"A\"></destinationPresets>",
            "<retEncoderCount><encoderCount>1</encoderCount></retEncoderCount>")));
        // Waits for the last message's count of 1, so the two list messages before it are expected
        // to be handled.
        Poll.until(() -> connection.getEncoderCount() == 1);
        assertEquals(List.of(), connection.getCapturePresetNames());
        assertEquals(List.of(), connection.getDestinationPresetNamesNames());
        connection.disconnect();
    }

    @Test
    void channelOccupiedDisconnectsAndKeepsItsMessage() throws Exception
    {
        // channelOccupied's message text must be kept as the last message, and the connection must
        // be closed after it.
        JustInConnection connection = connect(new JustSuiteServer(0, List.of(
            "<channelOccupied channel=\"A\"><message>taken by Studio 2</message></channelOccupied>")));
        Poll.until(() -> connection.getLastMessage() != null);
        assertEquals("taken by Studio 2", connection.getLastMessage());
        assertFalse(connection.isConnected());
    }
}
