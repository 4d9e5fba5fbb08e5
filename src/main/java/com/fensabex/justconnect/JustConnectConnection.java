/*
 * Extends the shared suite connection with a handshake and a dispatcher for packets that the
 * superclass does not handle. Each incoming packet goes first to any binary message being
 * received, then to the superclass's XML handling, and is otherwise matched by prefix or by exact
 * bytes and broadcast under a type name. A binary header packet sets binaryMsg and swaps the
 * socket's packet reader for a fixed-length one. Later packets are fed to binaryMsg until it
 * reports complete, which broadcasts it and restores zero-delimited reading.
 */
package com.fensabex.justconnect;

import com.fensabex.justsuite.Heartbeat;
import com.fensabex.justsuite.JustSuiteBinaryMessage;
import com.fensabex.justsuite.JustSuiteConnection;
import com.fensabex.justsuite.util.KeyValueDictionary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;
import naga.packetreader.ZeroDelimitedPacketReader;

import org.xml.sax.SAXException;

public class JustConnectConnection extends JustSuiteConnection {	
	final String hostName;
	final String ipAddress;
	final String appID;
	final String userName;
	
	/**
	 * Given to the superclass, and also the exclusive upper bound on a binary payload length
	 * accepted by decodeBinaryPacket.
	 */
	static final int BUFFER_SIZE = 1024000; 
	
	//Input packets:
	static byte[] authorizedPacket = JustConnectMessages.AUTHORIZED.getBytes();
	static byte[] channelConnectedPacket = JustConnectMessages.CHANNEL_CONNECTED.getBytes();
	static byte[] binaryPacket = JustConnectMessages.BINARY.getBytes(); //this packet identifies that a binary message is about to come in
	
	//Input messages
	static final String HEARTBEAT = "heartbeat";
	static byte[] heartbeatPacket = HEARTBEAT.getBytes();
	
	public static final String VIDEO_REPOSITORY = "videoRepository";
	static byte[] videoRepositoryPacket = VIDEO_REPOSITORY.getBytes();
	
	public static final String GRAPHIC_REPOSITORY = "graphicRepository";
	static byte[] graphicRepositoryPacket = GRAPHIC_REPOSITORY.getBytes();
	
	public static final String PLAYLIST_REPOSITORY = "playlistRepository";
	static byte[] playlistRepositoryPacket = PLAYLIST_REPOSITORY.getBytes();
	
	public static final String FORMAT = "format";
	static byte[] formatPacket = FORMAT.getBytes();
	
	
	/**
	 * Non-null only while a binary payload is being received. While it is set, every packet goes
	 * to setData before any other handling, and the anonymous packet reader reads its length.
	 */
	JustSuiteBinaryMessage binaryMsg;
	
	public JustConnectConnection(SAXParserFactory _saxFactory, String _hostName, String _ipAddress, String _appID, String _userName) throws ParserConfigurationException, SAXException {
    	super(_saxFactory, BUFFER_SIZE, new JustConnectMessageHandler());
    	hostName = _hostName;
    	ipAddress = _ipAddress;
    	appID = _appID;
    	userName = _userName;
    }
	
	/**
	 * Sends the literal handshake, then host, IPv4 and app ID in that order. The user name is not
	 * sent here but from handshakeReceived.
	 */
	public void sendHandshake() throws IOException {
		sendMessage("handshake");
		sendMessage(String.format(JustConnectMessages.S_HOST, hostName));
		sendMessage(String.format(JustConnectMessages.S_IPV4, ipAddress));
		sendMessage(String.format(JustConnectMessages.S_APPID, appID));
	}
	
	public void disconnect() {
		super.disconnect();
	}
	
	@Override
	protected boolean evaluateMessage(String _msgType, KeyValueDictionary _dict) {
		// Marks "frameEvents" as handled without acting on it; every other type returns false.
		boolean handled = true;
		switch (_msgType) {
		case "frameEvents" : 
			break;
		default:
			handled = false;
		}
		return handled;
	}
	
	@Override
	protected void handshakeReceived() {
		// Sends the user name only once the peer's handshake has arrived. A send failure is
		// printed and dropped, so the caller never sees it.
		try { sendMessage(String.format(JustConnectMessages.S_USER, userName)); } catch ( Exception e ) { e.printStackTrace(); }
	}
	
	@Override
	protected boolean handlePacket(byte[] _packet) {
		if ( binaryMsg != null ) {
			//binary message
			boolean msgcomplete = binaryMsg.setData(_packet);
			if ( msgcomplete ) {
				broadcastBinaryMessage( binaryMsg );
				binaryMsg = null;
				// Without this reset, later XML messages would still be cut into fixed-size binary
				// chunks.
				nioSocket.setPacketReader(new ZeroDelimitedPacketReader()); //puts it back in XML message mode
			}
			return true;
		} else if ( super.handlePacket(_packet) ) {
			//General JSIP message
			//The superclass handled this reading operation. This will have covered all incoming XML messages, so only the others are left for us
			return true;
		} else {
			// Checks run in order, so the first prefix that matches decides the type. The
			// repository and format types match by prefix, while authorized and channel-connected
			// must equal the whole packet.
			if ( isBinaryPacket(_packet) ) {
				//Binary packet start	
				decodeBinaryPacket(_packet);
				return true;
			} else if ( packetStartsWith(_packet, heartbeatPacket) ) {
				Heartbeat heartbeat = new Heartbeat();
				//Get timecode
		        try ( Scanner scanner = new Scanner( new String(_packet)) ) {
		        	scanner.next(); //discard "heartbeat"
		        	scanner.next(); //discard host UID
		        	// Tokens split on whitespace: a packet "heartbeat x 12" gives timecode "12".
		        	heartbeat.timecode = scanner.next();
		        	broadcastHeartbeat(heartbeat);
		        }
				return true;
			} else if ( packetStartsWith(_packet, videoRepositoryPacket) ) {
				//Contents entire line
				broadcastMessage(_packet, VIDEO_REPOSITORY, null, true);
				return true;
			} else if ( packetStartsWith(_packet, graphicRepositoryPacket) ) {
				//Contents entire line
				broadcastMessage(_packet, GRAPHIC_REPOSITORY, null, true);
				return true;
			} else if ( packetStartsWith(_packet, playlistRepositoryPacket) ) {
				//Contents entire line
				broadcastMessage(_packet, PLAYLIST_REPOSITORY, null, true);
				return true;
			} else if ( packetStartsWith(_packet, formatPacket) ) {
				//Contents entire line
				broadcastMessage(_packet, FORMAT, null, true);
				return true;
			} else if ( Arrays.equals(_packet, authorizedPacket) ) {
				//Contents entire line
				broadcastMessage(_packet, JustConnectMessages.AUTHORIZED, null, true);
				return true;
			} else if ( Arrays.equals(_packet, channelConnectedPacket) ) {
				//Contents entire line
				broadcastMessage(_packet, JustConnectMessages.CHANNEL_CONNECTED, null, true);
				return true;
			} else {
				//It's something we couldn't handle
			}
		}
		return false;
	}
	
	/**
	 * Compares byte by byte. A packet shorter than the prefix fails early, and an empty prefix
	 * matches any packet.
	 */
	private static boolean packetStartsWith(byte[] _packet, byte[] _start) {
		if ( _packet.length < _start.length ) {
			return false;
		}
        for ( int i = 0; i < _start.length; i++ ) {
        	if ( _packet[i] != _start[i] ) {
        		return false;
        	}
        }
        return true;
	}
	
	private boolean isBinaryPacket(byte[] _packet) {
		if ( _packet.length < binaryPacket.length ) {
			return false;
		}
        // Same test as packetStartsWith(_packet, binaryPacket), done by copying the leading bytes.
        return Arrays.equals(Arrays.copyOf(_packet, binaryPacket.length), binaryPacket);
	}
	
	private void decodeBinaryPacket(byte[] _packet) {
		try {
	        // Any parse failure here, such as a missing or non-numeric length token, is caught
	        // below and ignored, leaving binaryMsg null and the reader unchanged.
	        try ( Scanner scanner = new Scanner( new String(_packet)) ) {
	        	scanner.next(); //discard "!bin!"
	        	int length = scanner.nextInt();
	        	// Accepts 0 through BUFFER_SIZE - 1: 1023999 passes and 1024000 is dropped.
	        	if ( length < 0 || length >= BUFFER_SIZE ) {
	        		return;
	        	}
	        	// Must be assigned before the reader is installed, because the reader reads
	        	// binaryMsg's length on every call.
	        	binaryMsg = new JustSuiteBinaryMessage(length, scanner.next());
	        	nioSocket.setPacketReader(new PacketReader(){

	        		@Override
	        		public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
	        			// Returns null until length + 1 bytes are buffered, then takes exactly
	        			// that many bytes: a length of 10 waits for 11 bytes.
	        			if ( byteBuffer.remaining() < binaryMsg.getLength() + 1 ) return null; //wait until the whole message is in
	        			byte[] p = new byte[binaryMsg.getLength() + 1];
	        			byteBuffer.get(p);
	        			return p;
	        		}
	        		
	        	});  
	        }
		} catch ( Exception e ) {
		}
	}

}
