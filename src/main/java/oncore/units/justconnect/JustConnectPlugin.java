/*
 * Runs a workflow unit that builds a JustConnectConnection from its input ports, registers itself
 * as that connection's listener and copies what arrives onto its output ports. The connection is
 * opened when the unit starts up. It is opened again when the address or port input changes, and
 * whenever execute finds it closed. execute sends the text on the Message input to the host. The
 * three listener callbacks each turn one kind of incoming data (XML-derived messages, binary
 * frames, heartbeats) into output values.
 */
package oncore.units.justconnect;

import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.UnitCategory;
import com.fensabex.core.workflow.model.UnitPlugin;
import com.fensabex.core.workflow.model.UnitPluginImpl;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.ImagePort;
import com.fensabex.core.workflow.model.port.IntegerPort;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.core.workflow.model.port.UnitDoc;
import com.fensabex.core.workflow.model.port.param.BooleanPortParam;
import com.fensabex.core.workflow.model.port.param.ImagePortParam;
import com.fensabex.core.workflow.model.port.param.IntegerPortParam;
import com.fensabex.core.workflow.model.port.param.StringPortParam;
import com.fensabex.justconnect.FrameEvents;
import com.fensabex.justconnect.JustConnectConnection;
import com.fensabex.justsuite.Heartbeat;
import com.fensabex.justsuite.JustSuiteBinaryMessage;
import com.fensabex.justsuite.JustSuiteConnection;
import com.fensabex.justsuite.JustSuiteMessageListener;
import com.fensabex.justsuite.util.KeyValueDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * JustConnect plugin.
 *
 */
@UnitPluginImpl(
		        name = "just:connect",
		        uid = 6959669169494672710L,
		        version = "1.0")
@UnitDoc(
		         doc = "Gets the playout preview and other data from just:connect." +
		               "just:connect is part of the Example Vendor video playout suite." +
		               "For more info please visit www.vendor.example")
public class JustConnectPlugin extends UnitPlugin implements JustSuiteMessageListener {
	/** for serialization. */
	protected static final long serialVersionUID = 6959669169494672710L;

	/**
	 * Text that execute sends to the host as it stands; an empty value means execute sends
	 * nothing.
	 */
	@StringPortParam(
			         isInput = true,
			         name = "Message", value = "",
			         uid = "imsg")
	public StringPort inputMessage;

	/**
	 * Passed with the Port input to setHostAndPort; after start-up, changing either of these two
	 * inputs reconnects at once.
	 */
	@StringPortParam(
			         isInput = true,
			         name = "IP Address", value = "",
			         uid = "ipad")
	public StringPort inputIPAddress;

	@IntegerPortParam(
			          isInput = true,
			          name = "Port",
			          uid = "port")
	public IntegerPort inputPort;

	/**
	 * Host name, host IP address, application ID and user name go into the connection's
	 * constructor, so changes to them only apply at the next reconnect.
	 */
	@StringPortParam(
			         isInput = true,
			         name = "Host Name", value = "",
			         uid = "host")
	public StringPort inputHostName;

	@StringPortParam(
			         isInput = true,
			         name = "Host IP Address", value = "",
			         uid = "hipa")
	public StringPort inputHostIPAddress;

	@StringPortParam(
			         isInput = true,
			         name = "Application ID", value = "",
			         uid = "appi")
	public StringPort inputAppID;

	@StringPortParam(
			         isInput = true,
			         name = "User Name", value = "",
			         uid = "unam")
	public StringPort inputUserName;

	@StringPortParam(
			         isInput = true,
			         name = "Channel Name", value = "",
			         uid = "uchn")
	public StringPort inputChannelName;

	/**
	 * Set to true when an "authorized" message arrives.
	 */
	@BooleanPortParam(
			          isOutput = true,
			          name = "Is Connected",
			          uid = "conn")
	public BooleanPort outputIsConnected;

	/**
	 * Set from the second whitespace-separated token of the incoming packet.
	 */
	@StringPortParam(
			         isOutput = true,
			         name = "Video Repository",
			         uid = "vrep")
	public StringPort outputVideoRepository;

	@StringPortParam(
			         isOutput = true,
			         name = "Graphic Repository",
			         uid = "grep")
	public StringPort outputGraphicRepository;

	@StringPortParam(
			         isOutput = true,
			         name = "Playlist Repository",
			         uid = "prep")
	public StringPort outputPlaylistRepository;

	@StringPortParam(
			         isOutput = true,
			         name = "Format",
			         uid = "form")
	public StringPort outputFormat;

	@StringPortParam(
			         isOutput = true,
			         name = "Heartbeat",
			         uid = "beat")
	public StringPort outputHeartbeat;

	@StringPortParam(
			         isOutput = true,
			         name = "Message",
			         uid = "omsg")
	public StringPort outputMessage;

	@ImagePortParam(
			        isOutput = true,
			        name = "Preview",
			        uid = "oimg")
	public ImagePort outputPreview;

	// ---------------------------------------------------------------------------------------------

	private JustConnectConnection connection;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.JUST_SUITE };
	}

	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		// Connects before handing over to the base start-up; a failed connect is reported through
		// error() and the base result is still returned.
		startConnection();
		return super.startUp(_workflow, _delay);
	}

	@Override
	public boolean shutDown(Workflow _workflow) {
		// Null when no connection was ever created.
		if (connection != null) {
			connection.disconnect();
		}

		return super.shutDown(_workflow);
	}

	@Override
	protected void setupPorts() {
		// Every input change is routed to onValueChanged.
		setInputValueChangeListener((_port) -> onValueChanged(_port));
	}

	public void onValueChanged(Variable<?> _var) {
		// Changes made before start-up are ignored; startUp connects with whatever values are set
		// by then.
		if (!isStartedUp()) {
			return;
		}

		if (_var == inputIPAddress || _var == inputPort) {
			startConnection();
		}
	}

	/**
	 * Open the connection.
	 */
	private void startConnection() {
		// A fresh connection object is built on every call, so the old one is disconnected first
		// when it is still open.
		if (connection != null && connection.isConnected()) {
			connection.disconnect();
		}

		try {
			connection = new JustConnectConnection(
			                                       SAXParserFactory.newInstance(),
			                                       inputHostName.get(),
			                                       inputHostIPAddress.get(),
			                                       inputAppID.get(),
			                                       inputUserName.get());

			connection.addListener(this);
			// Must come before connect(), which opens the socket to this host and port, sends the
			// handshake and blocks for one select round.
			connection.setHostAndPort(inputIPAddress.get(), inputPort.get());
			connection.connect();

		} catch (ParserConfigurationException
				| SAXException
				| IOException e)
		{
			// On failure the field may still hold the new, unconnected object, and the next
			// execute tries again.
			error(e.getMessage());
		}
	}

	@Override
	public void execute(Workflow _workflow) {

		/* try this again in case the connection was broken */
		if (connection == null || !connection.isConnected()) {
			startConnection();
		}

		// Leaves if the retry above did not connect or there is nothing to send.
		if (connection == null || !connection.isConnected() || inputMessage.getStringValue().isEmpty()) {
			return;
		}

		try {
			connection.sendMessage(inputMessage.getStringValue());
			// The output trigger fires only after a send that threw no exception.
			setDefaultOutputTrigger();
		} catch (IOException e) {
			Logging.logException(e);
		}

	}

	@Override
	public void onMessage(
	                      JustSuiteConnection _connection,
	                      byte[] _packet,
	                      String _message,
	                      KeyValueDictionary _dict,
	                      boolean _alreadyHandled) {
		// Answers a frame event by asking the host for the toaStart attribute of the event's node
		// at its timecode, on the same connection the event came from.
		if (_message.equals("frameEvents")) {

			// Broadcasts with no dictionary carry no event fields to read.
			if (_dict == null) {
				return;
			}

			FrameEvents events = new FrameEvents();
			events.id = _dict.getString("id");
			events.nodeUID = _dict.getString("nodeUID");
			events.audioTracks = _dict.getInt("audioTracks");
			events.timecode = _dict.getString("timecode");
			events.trackID = _dict.getString("trackID");
			events.name = _dict.getString("name");

			// For example, timecode 10:00:00:00 and node n1 give <requestAttribute><attribute
			// key="toaStart" type="7">10:00:00:00</attribute> <node>n1</node></requestAttribute>.
			String msg = "<requestAttribute><attribute key=\"toaStart\" type=\"7\">" +
			             events.timecode +
			             "</attribute> <node>" +
			             events.nodeUID +
			             "</node></requestAttribute>";

			try {
				_connection.sendMessage(msg);
			} catch (IOException e) {
				Logging.logException(e);
			}

		} else if (_message.equals("videoRepository")) {
			// The first token is skipped and the second kept, so "videoRepository /media/video"
			// yields "/media/video"; a value with spaces is cut at its first space, and next()
			// throws NoSuchElementException if the packet has fewer than two tokens.
			try (Scanner scanner = new Scanner(new String(_packet))) {
				scanner.next();
				outputVideoRepository.set(scanner.next());
			}
		} else if (_message.equals("graphicRepository")) {
			try (Scanner scanner = new Scanner(new String(_packet))) {
				scanner.next();
				outputGraphicRepository.set(scanner.next());
			}
		} else if (_message.equals("playlistRepository")) {
			try (Scanner scanner = new Scanner(new String(_packet))) {
				scanner.next();
				outputPlaylistRepository.set(scanner.next());
			}
		} else if (_message.equals("format")) {
			// Keeps everything after the first space, so "format 1080i50" yields "1080i50"; with
			// no space indexOf returns -1 and the whole string is kept.
			String fmt = new String(_packet);
			int index = fmt.indexOf(" ");
			outputFormat.set(fmt.substring(index + 1, fmt.length()));
		} else if (_message.equals("authorized")) {
			outputIsConnected.set(true);
		} else {
			// Connection-state broadcasts such as "connected" and "disconnected" carry no packet,
			// so the type name itself becomes the output.
			if (_packet != null) {
				outputMessage.set(new String(_packet));
			} else {
				outputMessage.set(_message);
			}
		}
	}

	@Override
	public void onBinaryMessage(JustSuiteConnection _connection, JustSuiteBinaryMessage _message) {

		// Only preview frames are decoded; ImageIO.read returns null for data no installed reader
		// recognises, and that null is set on the output.
		if (_message.getType().equals("proxyframe")) {

			InputStream in = new ByteArrayInputStream(_message.getData());
			try {
				outputPreview.set(ImageIO.read(in));
			} catch (IOException e) {
				Logging.logException(e);
			}
		}
	}

	@Override
	public void onHeartbeat(JustSuiteConnection _connection, Heartbeat _heartbeat) {
		// The heartbeat's timecode string is passed straight through without parsing.
		outputHeartbeat.set(_heartbeat.timecode);
	}
}
