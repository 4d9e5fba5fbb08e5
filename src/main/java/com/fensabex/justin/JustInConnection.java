/*
 * Keeps a client session with a JustIn server on top of JustSuiteConnection. It formats outgoing
 * XML commands from string templates that carry the channel name, and keeps the server's replies
 * in fields that callers read through getters. When the handshake arrives, handshakeReceived asks
 * for the channel lock. A confirming retConfirmLock reply stores the server's channel name and
 * sends a burst of requests that fill in engine, encoder and preset state. Incoming messages reach
 * evaluateMessage, which reads repeated fields from the JustInMessageHandler lists. disconnect
 * releases a held lock before the base class closes the connection.
 */
package com.fensabex.justin;

import com.fensabex.justin.messages.AudioMasterLevels;
import com.fensabex.justin.messages.CapturePreset;
import com.fensabex.justin.messages.DestinationPreset;
import com.fensabex.justin.messages.MasterTimecode;
import com.fensabex.justin.messages.ToaXmlEngineMemoryData;
import com.fensabex.justin.messages.ToaXmlRecordingStatus;
import com.fensabex.justin.messages.ToaXmlRetEncoderCount;
import com.fensabex.justsuite.JustSuiteConnection;
import com.fensabex.justsuite.JustSuiteUtils;
import com.fensabex.justsuite.util.KeyValueDictionary;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Client to receive updates from a JustIn server
 * 
 */
public class JustInConnection extends JustSuiteConnection
{
    /**
     * Passed to the base connection as its buffer size in the constructor.
     */
    static final int BUFFER_SIZE = 1024000;

    // regular, outgoing message strings:
    static final String S_REQ_LOCK =
    "<requestLock channel=\"%s\"><lock>%s</lock><channelIdentifier>%s</channelIdentifier></requestLock>";
    /**
     * In every template the first %s is the channel attribute, filled with channelName at send
     * time, and each %d slot needs an integer argument, which is why boolean flags go through
     * bool2Int first.
     */
    static final String S_SET_PREVIEW_MODULO =
    "<setPreviewModulo channel=\"%s\">%d</setPreviewModulo>";
    static final String S_SET_PREVIEW_QUALITY_LEVEL =
    "<setPreviewQualityLevel channel=\"%s\">%d</setPreviewQualityLevel>";
    static final String S_REQ_ENCODER_COUNT =
    "<requestEncoderCount channel=\"%s\"></requestEncoderCount>";
    static final String S_REQ_LOAD_USER_DEFAULTS =
    "<requestLoadUserDefaults channel=\"%s\"></requestLoadUserDefaults>";
    static final String S_REQ_SETTING_FILE_NAMES =
    "<requestSettingFileNames channel=\"%s\"></requestSettingFileNames>";
    static final String S_REQ_DESTINATION_SETTING_FILE_NAMES =
    "<requestDestinationSettingFileNames channel=\"%s\"></requestDestinationSettingFileNames>";
    static final String S_REQ_ENGINE_STATUS =
    "<requestEngineStatus channel=\"%s\"></requestEngineStatus>";
    static final String S_REQ_LOAD_CAPTURE_PRESET =
    "<requestLoadCapturePreset channel=\"%s\"><capturePresetName>%s</capturePresetName><capturePresetID>%d</capturePresetID></requestLoadCapturePreset>";
    static final String S_REQ_LOAD_DESTINATION_PRESET =
    "<requestLoadDestinationPreset channel=\"%s\"><destinationPresetName>%s</destinationPresetName><destinationPresetID>%d</destinationPresetID></requestLoadDestinationPreset>";
    static final String S_REQ_FILENAME =
    "<requestFilename channel=\"%s\">%s</requestFilename>";
    /**
     * The file name is placed directly inside the element, ahead of the metadata child, with no
     * wrapping element of its own.
     */
    static final String S_REQ_RECORDING =
    "<requestRecordingWithMetadata channel=\"%s\">%s<metadata>%s</metadata></requestRecordingWithMetadata>";
    static final String S_STOP_RECORDING =
    "<stopRecordingWithMetadata channel=\"%s\"><metadata>%s</metadata></stopRecordingWithMetadata>";
    static final String S_SEND_VIDEO_PREVIEW =
    "<sendVideoPreview channel=\"%s\">%d</sendVideoPreview>";
    static final String S_SEND_AUDIO_PREVIEW =
    "<sendAudioPreview channel=\"%s\">%d</sendAudioPreview>";
    static final String S_SEND_TIMECODE_PREVIEW =
    "<sendTimecodePreview channel=\"%s\">%d</sendTimecodePreview>";
    static final String S_REQUEST_DEVICE_PLAYING =
    "<requestDevicePlaying channel=\"%s\"><play>%d</play></requestDevicePlaying>";
    static final String S_REQUEST_DEVICE_REWIND =
    "<requestDeviceRewind channel=\"%s\"><rewind>%d</rewind></requestDeviceRewind>";
    static final String S_REQUEST_DEVICE_FASTFORWARD =
    "<requestDeviceFastForward channel=\"%s\"><fastforward>%d</fastforward></requestDeviceFastForward>";
    static final String S_SEND_EXTENDED_VTR_INFO =
    "<sendExtendedVTRInfo channel=\"%s\">%d</sendExtendedVTRInfo>";

    
    /**
     * Bit flags that the canControlVTR message can combine, e.g. 0x0003 means the deck is
     * connected and in remote mode, and 0x0004 marks an error whatever else is set.
     */
    public static final int VTR_DeckConnected = 0x0001;
    public static final int VTR_DeckRemoteOn  = 0x0002;
    public static final int VTR_DeckError     = 0x0004;
    
    // received messages:
    private final ToaXmlRecordingStatus recStatus = new ToaXmlRecordingStatus();
    /**
     * The reply holders are final and updated in place, so a reference taken from a getter sees
     * later server updates.
     */
    private final ToaXmlEngineMemoryData engineMemoryData = new ToaXmlEngineMemoryData();
    private final ToaXmlRetEncoderCount encoderCount = new ToaXmlRetEncoderCount();

    private final MasterTimecode masterTimecode = new MasterTimecode();

    // retAudioMasterLevels
    private final AudioMasterLevels audioMasterLevels = new AudioMasterLevels();
    
    /**
     * Set only by retConfirmLock replies and cleared in disconnect. While true, disconnect sends
     * an unlock first.
     */
    private boolean confirmLock = false;
    private boolean canRecord = false;
    private int canControlVTR = 0; // bitwise OR of VTR_* const's
    /**
     * A capturePresetID of 1 selects this broadcast copy and 2 selects the one-shot copy below, as
     * setLoadedSetting decides.
     */
    private final CapturePreset capturePreset = new CapturePreset(); // broadcast
    private final CapturePreset capturePreset2 = new CapturePreset(); // one-shot
    private final DestinationPreset destinationPreset = new DestinationPreset(); // broadcast
    private final DestinationPreset destinationPreset2 = new DestinationPreset(); // one-shot
    // these lists are updated as part of the startup sequence of messages:
    private ArrayList<String> capturePresetNames = new ArrayList<String>();
    /**
     * Replaced, not appended to, on each names reply, so a list returned earlier by a getter keeps
     * its old contents.
     */
    private ArrayList<String> destinationPresetNames = new ArrayList<String>();
    // from or set by server:
    private String channelName;
    /**
     * The identifier is fixed, but channelName is overwritten by the name the server returns on
     * lock confirmation, so every later template uses the server's name.
     */
    private final String channelIdentifier;
    /**
     * Holds the text of the last channelOccupied message and stays null until one arrives.
     */
    private String lastMessage;
    
    
    //-----------------------------------------------------
    // public methods
    // ----------------------------------------------------
    
    /**
     * Construct a new JustInConnection that will receive data published by a
     * JustIn server on the given channel.
     *
     * @param _saxFactory optional SAXFactory object to use, can be shared across multiple instances.
     * @param _channelName name of the channel to listening on
     * @param _channelIdentifier application identifier.
     * @throws SAXException on parse failure
     * @throws ParserConfigurationException on parse failure
     */
    public JustInConnection(SAXParserFactory _saxFactory,
    String _channelName, String _channelIdentifier)
    throws ParserConfigurationException, SAXException
    {
        // Each connection gets its own handler, and evaluateMessage relies on msgHandler being
        // this type when it casts it.
        super(_saxFactory, BUFFER_SIZE, new JustInMessageHandler());
        channelName = _channelName;
        channelIdentifier = _channelIdentifier;
    }
    
    
    // =========================================================================
    // public Methods
    // ----------------------------------------------------
    
    @Override
    public void disconnect()
    {
        // before calling the super implementation, which does the actual
        // disconnection, make sure we have remaining socket to talk to the
        // server:
        if (confirmLock) {
            // The unlock must go out before super.disconnect closes the socket. If sending fails,
            // the error is printed and shutdown still goes ahead.
            try {
                // unlock the lock we obtained the server:
                sendRequestLock(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared whatever the outcome, so a second disconnect call sends no further unlock.
        confirmLock = false;
        
        super.disconnect();   // rest of shutdown
    }
    
    /**
     * The int goes into a %s slot and is printed as its digits. 1 asks for the lock
     * (handshakeReceived) and 0 releases it (disconnect). For example, with channel "A" and
     * identifier "app", sendRequestLock(1) sends <requestLock
     * channel="A"><lock>1</lock><channelIdentifier>app</channelIdentifier></requestLock>.
     */
    public void sendRequestLock(int _lock) throws IOException
    {
        sendMessage(String.format(S_REQ_LOCK, channelName, _lock,
        channelIdentifier));
    }
    
    public void sendSetPreviewModulo(int _modulo) throws IOException
    {
        sendMessage(String.format(S_SET_PREVIEW_MODULO, channelName, _modulo));
    }
    
    public void sendSetPreviewQualityLevel(int _quality) throws IOException
    {
        sendMessage(String.format(S_SET_PREVIEW_QUALITY_LEVEL, channelName,
        _quality));
    }
    
    public void sendRequestEncoderCount() throws IOException
    {
        sendMessage(String.format(S_REQ_ENCODER_COUNT, channelName));
    }
    
    public void sendRequestLoadUserDefaults() throws IOException
    {
        sendMessage(String.format(S_REQ_LOAD_USER_DEFAULTS, channelName));
    }
    
    public void sendRequestSettingFileNames() throws IOException
    {
        sendMessage(String.format(S_REQ_SETTING_FILE_NAMES, channelName));
    }
    
    public void sendRequestDestinationSettingFileNames() throws IOException
    {
        sendMessage(String.format(S_REQ_DESTINATION_SETTING_FILE_NAMES,
        channelName));
    }
    
    public void sendRequestEngineStatus() throws IOException
    {
        sendMessage(String.format(S_REQ_ENGINE_STATUS, channelName));
    }
    
    /**
     * Both the name and the numeric ID are sent, and the reply comes back as retLoadedSetting.
     */
    public void sendRequestLoadCapturePreset(String _presetName, int _presetID)
    throws IOException
    {
        sendMessage(String.format(S_REQ_LOAD_CAPTURE_PRESET, channelName,
        _presetName, _presetID));
    }
    
    public void sendRequestLoadDestinationPreset(String _presetName,
    int _presetID) throws IOException
    {
        sendMessage(String.format(S_REQ_LOAD_DESTINATION_PRESET, channelName,
        _presetName, _presetID));
    }
    
    public void sendRequestFileName(String _fileName) throws IOException
    {
        sendMessage(String.format(S_REQ_FILENAME, channelName, _fileName));
    }
    
    public void sendRequestRecording(String _fileName, String _metaData)
    throws IOException
    {
        sendMessage(String.format(S_REQ_RECORDING, channelName, _fileName,
        _metaData));
    }
    
    /**
     * true sends 1 and false sends 0 in the element body.
     */
    public void sendVideoPreview(boolean _onOff) throws IOException
    {
        sendMessage(String.format(S_SEND_VIDEO_PREVIEW, channelName,
        bool2Int(_onOff)));
    }
    
    public void sendAudioPreview(boolean _onOff) throws IOException
    {
        sendMessage(String.format(S_SEND_AUDIO_PREVIEW, channelName,
        bool2Int(_onOff)));
    }
    
    public void sendTimecodePreview(boolean _onOff) throws IOException
    {
        sendMessage(String.format(S_SEND_TIMECODE_PREVIEW, channelName,
        bool2Int(_onOff)));
    }
    
    public void sendStopRecording(String _metaData) throws IOException
    {
        sendMessage(String.format(S_STOP_RECORDING, channelName, _metaData));
    }
    
    /**
     * The flag is sent as a 1 or 0 inside the play element. The rewind and fast-forward requests
     * below work the same way.
     */
    public void sendRequestDevicePlaying(boolean _playing) throws IOException
    {
        sendMessage(String.format(S_REQUEST_DEVICE_PLAYING, channelName,
        bool2Int(_playing)));
    }
    
    public void sendRequestDeviceRewind(boolean _rewind) throws IOException
    {
        sendMessage(String.format(S_REQUEST_DEVICE_REWIND, channelName,
        bool2Int(_rewind)));
    }
    
    public void sendRequestDeviceFastForward(boolean _fastForward)
    throws IOException
    {
        sendMessage(String.format(S_REQUEST_DEVICE_FASTFORWARD, channelName,
        bool2Int(_fastForward)));
    }
    
    /**
     * evaluateMessage sends this with true as the first follow-up after a lock is confirmed.
     */
    public void sendExtendedVTRInfo(boolean _extended) throws IOException
    {
        sendMessage(String.format(S_SEND_EXTENDED_VTR_INFO, channelName,
        bool2Int(_extended)));
    }

    // =========================================================================
    // "get" and attribute access methods
    // ----------------------------------------------------

    public MasterTimecode getMasterTimecode()
    {
        return masterTimecode;
    }
    
    /**
     * Returns the current server clock time as a formatted string "HH:MM:SS:FF"
     */
    public String getMasterTimecodeString()
    {
        // Builds the string from the four clock fields currently held, so it shows the latest
        // masterTimecode message, or whatever the fields start as if none has arrived.
        return JustSuiteUtils.timeCodeToString(
        masterTimecode.hours, masterTimecode.minutes,
        masterTimecode.seconds, masterTimecode.frames );
    }
    
    @SuppressWarnings ("boxing")
    private void setMasterTimecode(KeyValueDictionary _dict)
    {
        // Each field is overwritten in place from the message. The closed-caption and LTC-dropping
        // values are stored as true for any nonzero integer.
        masterTimecode.hours = _dict.getInt("hours");
        masterTimecode.minutes = _dict.getInt("minutes");
        masterTimecode.seconds = _dict.getInt("seconds");
        masterTimecode.frames = _dict.getInt("frames");
        masterTimecode.source = _dict.getInt("source");
        masterTimecode.refFlags = _dict.getInt("TOAReferenceInputFlags");
        masterTimecode.ltcFlags = _dict.getInt("TOALTCInputFlags");
        masterTimecode.closedCaptionsAvailable =
        (_dict.getInt("TOAClosedCaptionsAvailable") != 0);
        masterTimecode.ltcFramerate = _dict.getInt("TOALTCFramerate");
        masterTimecode.ltcDropping =
        (_dict.getInt("TOALTCDropping") != 0);
    }
    
    @SuppressWarnings ({"unchecked", "boxing"})
    private void setLoadedSetting(KeyValueDictionary _dict)
    {
        CapturePreset preset;
        
        // The ID picks which of the two held presets is overwritten. Any value other than 1 or 2
        // drops the message and leaves both presets unchanged.
        int id = _dict.getInt("capturePresetID");
        if (id == 1)
            preset = capturePreset;
        else if (id == 2)
            preset = capturePreset2;
        else
            return; // ignore packet
        
        preset.aspectRatio = _dict.getInt("aspectratio");
        preset.tvNorm = _dict.getInt("tvnorm");
        preset.audioChannels = _dict.getInt("audiochannels");
        preset.timecodeSource = _dict.getInt("timecodesource");
        preset.container = _dict.getInt("container");
        preset.framerate = _dict.getInt("framerate");
        preset.videoWidth = _dict.getInt("videowidth");
        preset.videoHeight = _dict.getInt("videoheight");
        // The name entry is the list that JustInMessageHandler stores under "name" when the
        // document ends, and the first collected name is used.
        ArrayList<String> names = (ArrayList<String>)_dict.get("name");
        preset.name = names.get(0);
        preset.componentString = _dict.getString("componentString");
        preset.codecName = _dict.getString("codec");
        preset.audioAlignment = _dict.getInt("audioalignment");
        preset.fileName = _dict.getString("filename");
        // Because of the check above, this is always 1 or 2 at this point.
        preset.capturePresetID = _dict.getInt("capturePresetID");
        preset.clipLength = _dict.getString("cliplength");
    }
    
    @SuppressWarnings ("boxing")
    private void setDestinationPreset(KeyValueDictionary _dict)
    {
        DestinationPreset preset;
        
        // Same routing as capture presets: 1 updates the broadcast copy, 2 the one-shot copy, and
        // anything else is ignored.
        int id = _dict.getInt("destinationPresetID");
        if (id == 1)
            preset = destinationPreset;
        else if (id == 2)
            preset = destinationPreset2;
        else
            return; // ignore packet
        
        preset.containerType = _dict.getInt("containerType");
        preset.redundancyType = _dict.getInt("redundancyType");
        // Reads the first element of the "name" list collected by the message handler.
        ArrayList<String> names = (ArrayList<String>)_dict.get("name");
        preset.name = names.get(0);
        preset.path = _dict.getString("path");
        preset.pathType = _dict.getInt("pathType");
        preset.destinationPresetID = _dict.getInt("destinationPresetID");
    }

    public AudioMasterLevels getAudioMasterLevels()
    {
        return audioMasterLevels;
    }
    
    public int getEncoderCount()
    {
        // Reads the count from the last retEncoderCount reply that encoderCount was updated with.
        return encoderCount.getInt("encoderCount");
    }
    
    public boolean getConfirmLock()
    {
        return confirmLock;
    }
    
    public boolean getCanRecord()
    {
        return canRecord;
    }
    
    public int getCanControlVTR()
    {
        return canControlVTR;
    }
    
    /**
     * An error bit wins over everything else. Otherwise either the connected or the remote-on bit
     * is enough, e.g. 0x0005 gives false, 0x0002 gives true and 0 gives false.
     */
    public boolean isVTRControllable()
    {
        // treat the error condition as non-controllable:
        if ((canControlVTR & VTR_DeckError) != 0)
            return false;
        
        // at least one of the below two states must be true:
        return
        (((canControlVTR & VTR_DeckConnected) != 0) ||
        ((canControlVTR & VTR_DeckRemoteOn) != 0) );
    }
    
    public ToaXmlEngineMemoryData getEngineMemoryData()
    {
        return engineMemoryData;
    }

    /**
     * Returns the current list object, which a later retRequestSettingFileNames reply replaces
     * rather than changes.
     */
    public ArrayList<String> getCapturePresetNames()
    {
        return capturePresetNames;
    }
    
    public ArrayList<String> getDestinationPresetNamesNames()
    {
        return destinationPresetNames;
    }
    
    public CapturePreset getCapturePreset()
    {
        return capturePreset;
    }
    
    public DestinationPreset getDestinationPreset()
    {
        return destinationPreset;
    }

    public CapturePreset getCapturePreset2()
    {
        return capturePreset2;
    }
    
    public DestinationPreset getDestinationPreset2()
    {
        return destinationPreset2;
    }

    public String getLastMessage()
    {
        return lastMessage;
    }    

    public String getChannelName()
    {
        return channelName;
    }
    
    // =========================================================================
    // protected methods
    // ----------------------------------------------------
    
    @SuppressWarnings ("boxing")
    @Override
    protected boolean evaluateMessage(String _msgType, KeyValueDictionary _dict)
    {
        // The handler holds the lists collected while parsing the current message, which some
        // branches below read directly.
        JustInMessageHandler handler = (JustInMessageHandler)this.msgHandler;
        
        boolean ret = true;
        
        // Chooses the branch by exact message type. Each branch updates the matching state field,
        // and only unknown types make the method return false.
        if (_msgType.equals("recordingStatus"))
            recStatus.update(_dict);
        else if (_msgType.equals("retEncoderCount"))
            encoderCount.update(_dict);
        else if (_msgType.equals("retConfirmLock")) {
            // Any nonzero lock value counts as confirmation. A zero leaves the client unlocked and
            // sends nothing.
            confirmLock = (_dict.getInt("lock") != 0);
            if (confirmLock) {
                try {
                    // The channel name is replaced before the follow-up requests so that they
                    // already carry the server's name.
                    channelName = _dict.getString("name");
                    // now that we have the channel name and attestation from
                    // the server that we are in control of the JustIn instance,
                    // make all the requests needed for this client to be
                    // updated with the complete state of the JustIn instance:
                    sendExtendedVTRInfo(true);
                    // These requests bring the client up to date: encoder count, user defaults,
                    // capture and destination preset name lists, then engine status.
                    sendRequestEncoderCount();
                    sendRequestLoadUserDefaults();
                    sendRequestSettingFileNames();
                    sendRequestDestinationSettingFileNames();
                    sendRequestEngineStatus();
                }
                catch (Exception e) {
                    // Any failure stops the remaining requests, but it is only printed, and the
                    // message still counts as handled.
                    e.printStackTrace();
                }
            }
        }
        else if (_msgType.equals("channelOccupied")) {
            // channel is taken by another client, so disconnect:
            lastMessage = _dict.getString("message");
            // lastMessage is stored first so callers can read why the session ended after the
            // disconnect.
            this.disconnect();
        }
        else if (_msgType.equals("masterTimecode"))
            setMasterTimecode(_dict);
        else if (_msgType.equals("audioMasterLevels"))
            audioMasterLevels.dbValues = handler.dbValues;
        else if (_msgType.equals("canRecord"))
            canRecord = (_dict.getInt("rec") != 0);
        else if (_msgType.equals("engineMemoryData"))
            engineMemoryData.update(_dict);
        else if (_msgType.equals("canControlVTR"))
            canControlVTR = _dict.getInt("flag");
        else if (_msgType.equals("deviceChangedMode")) {
            // handled, but nothing to do
        }
        else if (_msgType.equals("retLoadedSetting"))
            setLoadedSetting(_dict);
        else if (_msgType.equals("retLoadedDestinationPreset"))
            setDestinationPreset(_dict);
        else if (_msgType.equals("retRequestSettingFileNames"))
            capturePresetNames = (handler.names != null) ? handler.names : new ArrayList<String>();
        else if (_msgType.equals("destinationPresets"))
            destinationPresetNames = (handler.presets != null) ? handler.presets : new ArrayList<String>();
        else
            ret = false;
        
        // True for every recognised type, including deviceChangedMode, which changes no state.
        return ret;
    }

    /**
     * Runs once the base connection reports the handshake, and starts the lock and startup
     * sequence that evaluateMessage continues.
     */
    @Override
    protected void handshakeReceived()
    {
        // send the lock request to control the JustIn instance:
        try {
            // Asks for the lock. Confirmation arrives later as a retConfirmLock message and is not
            // awaited here.
            this.sendRequestLock(1);
        }
        catch (IOException e) {
            // A send failure is printed only, and no lock request is retried.
            e.printStackTrace();
        }
    }
    
    // =========================================================================
    // package methods
    // ----------------------------------------------------

    @SuppressWarnings ("boxing")
    static Integer bool2Int(boolean _v)
    {
        // Returns a boxed Integer so the value fits the %d slots of the templates directly.
        return (_v) ? 1 : 0;
    }
}
