package com.fensabex.justsuite;

import com.fensabex.justsuite.util.KeyValueDictionary;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.packetreader.ZeroDelimitedPacketReader;
import naga.packetwriter.ZeroDelimitedPacketWriter;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Base connection thread. After the first connect, run() keeps selecting on the service while
 * isConnected is true and polls every 1000 ms otherwise. Subclasses decide what a handshake and an
 * XML message mean.
 */
public abstract class JustSuiteConnection extends Thread {

	public static final String KEY_MESSAGE_TYPE = "messageType";

	public static final String HANDSHAKE = "handshake";

	/**
	 * Byte form of the handshake text, compared with incoming non-XML packets. It uses the
	 * platform charset, as sendMessage does.
	 */
	byte[] handshakePacket = HANDSHAKE.getBytes();

	public static final String CONNECTED = "connected";

	public static final String DISCONNECTED = "disconnected";

	SAXParser saxParser;

	/** we supply our own stream so we can reuse the same memory. */
	ReusableByteArrayInputStream networkInputStream = new ReusableByteArrayInputStream(new byte[] { 0, 0 });

	/* the java.nio Buffer size */
	private final int nioBufferSize;

	private String hostName;

	private int portNumber;

	NIOService nioService;

	protected NIOSocket nioSocket;

	volatile boolean isConnected;

	Vector<JustSuiteMessageListener> messageListeners = new Vector<JustSuiteMessageListener>();

	protected JustSuiteMessageHandler msgHandler;

	/**
	 * Constructor.
	 */
	protected JustSuiteConnection(SAXParserFactory _saxFactory, int _bufferSize, JustSuiteMessageHandler _msgHandler)
			throws ParserConfigurationException, SAXException {
		isConnected = false;
		msgHandler = _msgHandler;
		nioBufferSize = _bufferSize;
		saxParser = _saxFactory.newSAXParser();
		/* messages come from the network, so no DOCTYPE or external entities */
		try {
			saxParser.getXMLReader().setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			/* parser does not support this feature */
		}
	}

	/**
	 * Set the host and port to this connector.
	 *
	 * @param _hostName
	 *            - host location
	 * @param _portNumber
	 *            - port
	 */
	public void setHostAndPort(String _hostName, int _portNumber) {
		hostName = _hostName;
		portNumber = _portNumber;
	}

	/**
	 * Connects to the host.
	 *
	 * @throws UnknownHostException , IOException
	 */
	public void connect() throws UnknownHostException, IOException {
		if (isConnected) {
			// A reconnect first tears down the old service so only one service is ever selected.
			disconnect();
		}

		nioService = new NIOService();

		nioSocket = nioService.openSocket(hostName, portNumber);
		nioSocket.listen(createMessageListener());
		// The reader and writer must be set before sendHandshake so the handshake goes out
		// zero-delimited.
		nioSocket.setPacketReader(new ZeroDelimitedPacketReader());
		nioSocket.setPacketWriter(new ZeroDelimitedPacketWriter());
		nioService.setBufferSize(nioBufferSize);
		sendHandshake();

		// One select on the caller's thread pushes out the connect and the queued handshake before
		// the service thread starts.
		nioService.selectBlocking();

		// The run loop only selects while this is true, so it is set here and not left to
		// connectionOpened.
		isConnected = true;

		// A Thread can be started only once; later reconnects reuse the running loop.
		if (!this.isAlive()) {
			this.start();
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Closes connection
	 *
	 */
	public void disconnect() {
		if (isConnected) {
			// Cleared before the flush so the run loop stops selecting, and queued writes still go
			// out before the socket closes.
			isConnected = false;
			serviceNIORequests(false);
			if (nioSocket != null) {
				nioSocket.close();
			}
		}

		if (nioService != null) {
			nioService.close();
			/* the service thread no longer selects once disconnected, so run the close requests here */
			serviceNIORequests(false);
		}
	}

	/**
	 * Runs one select only when requests or writes are pending, so it never waits on an idle
	 * service. Errors are ignored.
	 */
	private void serviceNIORequests(boolean _blocking) {
		/* pending writes on an open socket too: the service thread may have taken their requests and stopped before writing */
		if (nioService != null && (nioService.getQueue().size() > 0 || (nioSocket != null && nioSocket.isOpen() && nioSocket.getWriteQueueSize() > 0))) {
			try {
				if (_blocking) {
					nioService.selectBlocking();
				} else {
					nioService.selectNonBlocking();
				}
			} catch (Exception e) {
				/* do nothing about it */
			}
		}
	}

	/**
	 * Sends the initial handshake to the host.
	 *
	 * @throws IOException
	 */
	public void sendHandshake() throws IOException {
		sendMessage(HANDSHAKE);
	}

	/**
	 * Send a string to the host.
	 *
	 * @param _message
	 * @throws IOException
	 *             if there is no open socket to the host
	 */
	public void sendMessage(String _message) throws IOException {
		if (nioSocket == null || !nioSocket.isOpen()) {
			throw new IOException("not connected to " + hostName + ":" + portNumber);
		}
		nioSocket.write(_message.getBytes());
	}

	/**
	 * Creates an implementation of the {@link SocketObserver} interface.
	 *
	 * @return a new implementation object.
	 */
	SocketObserver createMessageListener() {
		return new SocketObserver() {

			@Override
			public void connectionOpened(NIOSocket _nioSocket) {
				isConnected = true;
				broadcastMessage(null, CONNECTED, null, false);
			}

			@Override
			public void connectionBroken(NIOSocket _nioSocket, Exception exception) {
				isConnected = false;
				broadcastMessage(null, DISCONNECTED, null, false);
			}

			@Override
			public void packetSent(NIOSocket socket, Object tag) {
			}

			@Override
			public void packetReceived(NIOSocket socket, byte[] packet) {

				if (!isXMLMessage(packet)) {
					if (!handlePacket(packet)) {
						Logger.getRootLogger()
								.trace("warning: unhandled packet(" + packet.length + "): " + new String(packet));
					}
				} else {
					// The one stream is rebuffered for each packet, so only one packet may be
					// parsed at a time.
					networkInputStream.setBuffer(packet);
					try {
						saxParser.parse(networkInputStream, msgHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}

					KeyValueDictionary kvd = msgHandler.getDictionary();

					if (kvd != null) {
						String msg_type = kvd.getString(KEY_MESSAGE_TYPE);

						// Without a messageType nothing is broadcast, and the dictionary is left
						// as filled.
						if (msg_type != null) {
							boolean handled = evaluateMessage(msg_type, kvd);
							broadcastMessage(packet, msg_type, kvd, handled);

							// Values are nulled and the map cleared so the handler's dictionary
							// starts empty for the next packet. Listeners must not keep it past
							// onMessage.
							for (Map.Entry<String, Object> entry : kvd.entrySet()) {
								entry.setValue(null);
							}

							kvd.clear();
						}
					}
				}
			}
		};
	}

	/**
	 * Override to handle non-XML packets.
	 *
	 * @param _packet
	 * @return boolean
	 */
	protected boolean handlePacket(byte[] _packet) {
		if (_packet.length == handshakePacket.length && Arrays.equals(_packet, handshakePacket)) {
			handshakeReceived();
			broadcastMessage(_packet, HANDSHAKE, null, true);
			return true;
		}
		return false;
	}

	/**
	 * Broadcast message to all listeners.
	 *
	 * @param _packet
	 * @param _type
	 * @param _dict
	 * @param _handled
	 */
	protected void broadcastMessage(byte[] _packet, String _type, KeyValueDictionary _dict, boolean _handled) {
		for (int i = 0; i < messageListeners.size(); i++) {
			JustSuiteMessageListener listener = messageListeners.get(i);
			listener.onMessage(this, _packet, _type, _dict, _handled);
		}
	}

	/**
	 * Broadcast binary message to all listeners.
	 *
	 * @param _message
	 */
	protected void broadcastBinaryMessage(JustSuiteBinaryMessage _message) {
		for (int i = 0; i < messageListeners.size(); i++) {
			JustSuiteMessageListener listener = messageListeners.get(i);
			listener.onBinaryMessage(this, _message);
		}
	}

	/**
	 * Broadcast heartbeat message to all listeners.
	 *
	 * @param _heartbeat
	 */
	protected void broadcastHeartbeat(Heartbeat _heartbeat) {
		for (int i = 0; i < messageListeners.size(); i++) {
			JustSuiteMessageListener listener = messageListeners.get(i);
			listener.onHeartbeat(this, _heartbeat);
		}
	}

	/**
	 * add a listener for connection messages.
	 *
	 * @param _listener
	 */
	public void addListener(JustSuiteMessageListener _listener) {
		// Duplicates are ignored, so a listener gets each message once.
		if (!messageListeners.contains(_listener)) {
			messageListeners.add(_listener);
		}
	}

	/**
	 * remove the listener.
	 *
	 * @param _listener
	 */
	public void removeListener(JustSuiteMessageListener _listener) {
		if (messageListeners.contains(_listener)) {
			messageListeners.remove(_listener);
		}
	}

	@Override
	public void run() {
		while (true) {
			if (isConnected) {
				try {
					nioService.selectBlocking();
				} catch (Exception ce) {
					// A failed select marks the connection down. The loop then sleeps until
					// connect sets the flag again.
					isConnected = false;
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* ******************************************************** */
	/* sub classes must implement these */

	protected abstract void handshakeReceived();

	protected abstract boolean evaluateMessage(String _messageType, KeyValueDictionary _data);

	/* ******************************************************** */

	static boolean isXMLMessage(byte[] _packet) {
		if (_packet == null || _packet.length == 0) {
			return false;
		}

		// Only the first and last bytes are checked. "<a/>" counts as XML, while "handshake" or "
		// <a/>" with a leading space does not.
		return ((_packet[0] == '<') && (_packet[_packet.length - 1] == '>'));
	}

}
