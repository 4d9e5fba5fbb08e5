/*
 * Connects a workflow unit to a just:in ingest server, reporting its state and starting or
 * stopping recording on request. Start-up opens a JustInConnection built from the channel, address
 * and port inputs and registers the unit as its message listener; later changes to address or port
 * reconnect. Each execute sends a start-recording request when Do Record is true and a filename is
 * set, or a stop request otherwise. Incoming messages feed the timecode, preview, connection and
 * capability outputs, and shut-down disconnects.
 */
package oncore.units.justin;

import com.fensabex.core.workflow.model.UnitCategory;
import com.fensabex.core.workflow.model.UnitPlugin;
import com.fensabex.core.workflow.model.UnitPluginImpl;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.ImagePort;
import com.fensabex.core.workflow.model.port.IntegerPort;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.core.workflow.model.port.TimecodePort;
import com.fensabex.core.workflow.model.port.UnitDoc;
import com.fensabex.core.workflow.model.port.param.BooleanPortParam;
import com.fensabex.core.workflow.model.port.param.ImagePortParam;
import com.fensabex.core.workflow.model.port.param.IntegerPortParam;
import com.fensabex.core.workflow.model.port.param.StringPortParam;
import com.fensabex.core.workflow.model.port.param.TimecodePortParam;
import com.fensabex.justin.JustInConnection;
import com.fensabex.justsuite.Heartbeat;
import com.fensabex.justsuite.JustSuiteBinaryMessage;
import com.fensabex.justsuite.JustSuiteConnection;
import com.fensabex.justsuite.JustSuiteMessageListener;
import com.fensabex.justsuite.util.KeyValueDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

import java.util.Base64;

@UnitPluginImpl(name = "just:in", version = "1.0", uid = -4722766541943241992L, defaultInputTriggerName="Start/Stop")
@UnitDoc(doc="Gets the ingest preview and other data from just:in. "
    + "just:in is part of the "
    + "FensaBex video ingest software. For more info please visit www.fensabex.com")
public class JustInPlugin extends UnitPlugin implements JustSuiteMessageListener {
    /**
     * Holds the same value as the uid in the class annotation.
     */
    protected final static long serialVersionUID = -4722766541943241992L;
    /**
     * Input ports are read only when a connection is built or a command is sent, so editing
     * channel, filename or metadata never reconnects; only address and port do.
     */
    @StringPortParam(isInput = true, name = "IP Address", value = "", uid = "ipad")
    public StringPort inputIPAddress;
    @IntegerPortParam(isInput = true, name = "Port", uid = "port")
    public IntegerPort inputPort;
    @StringPortParam(isInput = true, name = "Channel", uid = "chnl")
    public StringPort inputChannelName;
    @StringPortParam(isInput = true, name = "Filename", uid = "file")
    public StringPort inputFilename;
    @StringPortParam(isInput = true, name = "Metadata", uid = "meta")
    public StringPort inputMetadata;
    @BooleanPortParam(isInput = true, name = "Do Record", uid = "reco")
    public BooleanPort inputDoRecord;
    @StringPortParam(isOutput = true, name = "Message", uid = "omsg")
    public StringPort outputMessage;
    @TimecodePortParam(isOutput = true, name = "Timecode", uid = "time")
    public TimecodePort outputTimecode;
    @ImagePortParam(isOutput = true, name = "Preview", uid = "oimg")
    public ImagePort outputPreview;
    @BooleanPortParam(isOutput = true, name = "Is Connected", uid = "conn")
    public BooleanPort outputIsConnected;
    @BooleanPortParam(isOutput = true, name = "Can Control VTR", uid = "cvtr")
    public BooleanPort outputCanControlVTR;
    @BooleanPortParam(isOutput = true, name = "Can Record", uid = "orec")
    public BooleanPort outputCanRecord;

    /**
     * The current connection, replaced on every reconnect; null until startConnection first
     * creates one.
     */
    JustInConnection connection;

    public UnitCategory[] getCategories(){
        return new UnitCategory[]{UnitCategory.JUST_SUITE};
    }


    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // A connection failure is reported through error, and start-up still returns the base
        // class result.
        startConnection();
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // Guarded because startConnection can fail before it assigns a connection.
        if(connection != null){
            connection.disconnect();
        }
        return super.shutDown(_workflow);
    }

    protected void setupPorts(){
        setInputValueChangeListener(_port -> onValueChanged(_port));
    }

    public void onValueChanged(Variable<?> _var){
        // The isStartedUp check keeps edits made while the unit is stopped from opening a
        // connection; startUp opens one anyway.
        if(isStartedUp() && (_var == inputIPAddress || _var == inputPort)){
            startConnection();
        }
    }

    private void startConnection(){
        if(connection != null && connection.isConnected()){
            connection.disconnect();
        }
        try{
            // The channel name is fixed into the connection when it is built, so a new channel
            // takes effect only on the next reconnect.
            connection = new JustInConnection(SAXParserFactory.newInstance(), inputChannelName.get(), "on:Core");
            // Added before connect so that messages raised once connecting starts already reach
            // onMessage.
            connection.addListener(this);
            connection.setHostAndPort(inputIPAddress.get(), inputPort.get());
            connection.connect();
        }catch(Exception e ){
            // On failure connection is either the previous object, if the constructor threw, or
            // the new unconnected one, if a later step threw.
            error(e.getMessage());
        }
    }

    public void execute(Workflow _workflow){
        // True with a filename starts recording; true with a null filename sends nothing and fires
        // no trigger; false sends a stop only when a connection exists.
        if(inputDoRecord.get()){
            if(inputFilename.get() != null) try {
                connection.sendRequestRecording(inputFilename.get(), inputMetadata.get());
                // The trigger fires only after the request was sent without an IOException.
                setDefaultOutputTrigger();
            } catch (IOException e) {
                error(e.getMessage());
            }
        }else{
            try{
                if(connection != null){
                    connection.sendStopRecording(inputMetadata.get());
                    setDefaultOutputTrigger();
                }
            }catch(IOException e){
                error(e.getMessage());
            }
        }
    }


    @Override
    public void onMessage(JustSuiteConnection _connection, byte[] _packet, String _message, KeyValueDictionary _dict, boolean _alreadyHandled) {
        // The cast holds because this unit registers itself only with JustInConnection objects.
        JustInConnection jic = (JustInConnection) _connection;

        // The first four message names update their own outputs and never reach the Message output
        // or the unknown-message warning.
        if(_message.equals("masterTimecode")){
            outputTimecode.setStringValue(jic.getMasterTimecodeString());
        }else if(_message.equals("audioMasterLevels")){
            jic.getAudioMasterLevels();
        }else if(_message.equals("extendedVTRStatusInfo")){
            // ignored
        }else if(_message.equals("previewImage")){
            // The preview arrives as base64 text; the MIME decoder ignores line breaks and other
            // characters outside the base64 alphabet.
            String previewData = _dict.getString("previewData");
            if(previewData != null){
                try{
                    try(ByteArrayInputStream bis = new ByteArrayInputStream(Base64.getMimeDecoder().decode(previewData))){
                        // ImageIO.read returns null when no reader recognises the bytes, so the
                        // Preview output can be set to null.
                        outputPreview.set(ImageIO.read(bis));
                    }
                }catch(Exception e){
                    // Also catches IllegalArgumentException from malformed base64.
                    error(e.getMessage());
                }
            }
        }else{

            // Every other message name is published on the Message output before any specific
            // handling.
            outputMessage.set(_message);

            // Preview settings are sent each time a lock is confirmed, so they are reapplied after
            // every reconnect that reaches this point.
            if(_message.equals("retConfirmLock")){
                try {
                    jic.sendSetPreviewModulo(1);
                    jic.sendSetPreviewQualityLevel(50);
                } catch (IOException e) {
                    error(e.getMessage());
                }
            }else if(_message.equals("canRecord")){
                outputCanRecord.set(jic.getCanRecord());
            }else if(_message.equals("canControlVTR")){
                outputCanControlVTR.set(jic.isVTRControllable());
            }else if(_message.equals("connected")){
                outputIsConnected.set(true);
            }else if(_message.equals("disconnected")){
                outputIsConnected.set(false);
            }else if(!_alreadyHandled){
                warn("unknown message: "+_message);
            }
        }
    }

    /**
     * Binary messages and heartbeats need no action here.
     */
    @Override
    public void onBinaryMessage(JustSuiteConnection _connection, JustSuiteBinaryMessage _message) {

    }

    @Override
    public void onHeartbeat(JustSuiteConnection _connection, Heartbeat _heartbeat) {

    }
}
