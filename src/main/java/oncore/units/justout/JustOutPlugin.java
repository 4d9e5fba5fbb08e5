/*
 * Listens on a configured address and port for data from a just:out engine and turns its arrival
 * into a heartbeat signal. Start-up binds one NioServer for both TCP and UDP; each UDP packet is
 * decoded as ASCII into Received Message and refreshes the Timestamp, while TCP data is logged and
 * echoed back. Each execute compares the timestamp with the one seen on the previous run and sets
 * Heartbeat Failed when nothing arrived. Once set, execute skips its checks and its trigger until
 * a new UDP packet clears the flag.
 */
package oncore.units.justout;

import com.fensabex.core.workflow.model.UnitCategory;
import com.fensabex.core.workflow.model.UnitPlugin;
import com.fensabex.core.workflow.model.UnitPluginImpl;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.IntegerPort;
import com.fensabex.core.workflow.model.port.StringPort;
import com.fensabex.core.workflow.model.port.UnitDoc;
import com.fensabex.core.workflow.model.port.param.BooleanPortParam;
import com.fensabex.core.workflow.model.port.param.IntegerPortParam;
import com.fensabex.core.workflow.model.port.param.StringPortParam;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

@UnitPluginImpl(name = "just:out" , uid = -4712766541943241992L, version = "1.0")
@UnitDoc(doc="Gets data from a just:out playout engine. "
        + "just:out is part of the FensaBex video playout suite. "
    + "For more info please visit www.fensabex.com")
public class JustOutPlugin extends UnitPlugin{
    protected final static long serialVersionUID = -4712766541943241992L;
    @StringPortParam(isInput = true, name = "IP Address", value = "", uid = "ipad")
    public StringPort inputIPAddress;
    @IntegerPortParam(isInput = true, name = "Port", uid = "port")
    public IntegerPort inputPort;
    @IntegerPortParam(isInput = true, name = "Router Source", uid = "isrc")
    public IntegerPort inputRouterSource;
    @StringPortParam(isOutput = true, name = "Received Message", uid = "rmsg")
    public StringPort outputMessage;
    @IntegerPortParam(isOutput = true, name = "Timestamp", uid = "time")
    public IntegerPort outputTimestamp;
    @StringPortParam(isOutput = true, name = "Error", uid = "erro")
    public StringPort outputError;
    @IntegerPortParam(isOutput = true, name = "Router Source", uid = "osrc")
    public IntegerPort outputRouterSource;
    @BooleanPortParam(isOutput = true, name = "Heartbeat Failed", uid = "hbfa")
    public BooleanPort outputHearbeatFailed;

    private final boolean shouldTrigger = false;
    /**
     * Timestamp seen by the previous execute; starts at zero.
     */
    private int lastTimestamp;
    private NioServer nioServer;

    public UnitCategory[] getCategories(){
        return new UnitCategory[]{UnitCategory.JUST_SUITE};
    }

    public void setupPorts(){
        outputRouterSource.setNoReset(true);
        setInputValueChangeListener(_port -> onValueChanged(_port));
    }

    @Override
    public boolean startUp(Workflow _process,  long _delay){
        // Epoch milliseconds cast to int keep only the low 32 bits, which suffices because
        // timestamps are only compared for equality; seeding here makes the first execute normally
        // count as alive.
        outputTimestamp.set((int)System.currentTimeMillis());
        nioServer = new NioServer();        
        nioServer.addNioServerListener(new NioServer.Adapter() {
            Charset charset = Charset.forName("US-ASCII");
            @Override
            public void tcpDataReceived(NioServer.Event evt) {
                ByteBuffer inBuff = evt.getInputBuffer();
                // mark and reset restore the position that decoding consumes, so the same bytes
                // can then be copied into the output buffer.
                inBuff.mark();
                info(String.valueOf(charset.decode(inBuff)));
                inBuff.reset();
                
                // Will echo back the data received.
                ByteBuffer outBuff = evt.getOutputBuffer();
                outBuff.clear();
                outBuff.put(inBuff); // Move data received
                outBuff.flip(); // Call flip after a buffer is written to and before it is read from. Resets the pointer
            }

            @Override
            public void udpDataReceived(NioServer.Event evt) {
                ByteBuffer inBuff = evt.getInputBuffer();
                
                // Any UDP packet counts as a heartbeat: it clears the failure flag and error and
                // stamps a fresh time.
                outputHearbeatFailed.set(false);
                outputMessage.set(charset.decode(inBuff).toString());
                outputTimestamp.set((int) System.currentTimeMillis());
                outputError.set("");
            }

            @Override
            public void connectionClosed(NioServer.Event evt) {
                // A closed TCP connection marks the heartbeat failed, which stops execute checking
                // until a UDP packet arrives.
                heartbeatFailed("Connection closed.");
                outputError.set("Connection closed.");
                super.connectionClosed(evt);
            }
            
        });
        startServer();
        return super.startUp(_process, _delay);
    }

    @Override
    public boolean shutDown(Workflow _process){
        stopServer();
        // Dropped so the next startUp builds a fresh server with a new listener.
        nioServer = null;
        return super.shutDown(_process);
    }

    public void execute(Workflow _process){
        if (!outputHearbeatFailed.get()) { 
            // An unchanged timestamp means no UDP packet since the last run: previous 1000 and
            // current 1000 fails, while 1000 then 1450 stays alive and stores 1450.
            if (outputTimestamp.get() == lastTimestamp) {
                heartbeatFailed("");
            } else {
                outputHearbeatFailed.set(false);
            }
            // Stored even on failure, though later runs skip this block until a UDP packet clears
            // the flag.
            lastTimestamp = outputTimestamp.get();

            // Fires on every run that starts without a failure, including the run that detects
            // one.
            setDefaultOutputTrigger();
        } 
    }
    
    /**
     * Also called from the TCP close handler, which passes its reason text.
     */
    void heartbeatFailed(String _message) {
        outputHearbeatFailed.set(true);            
        warn(" reports heartbeat FAILED! " + _message);
    }

    public void onValueChanged(Variable<?> _var){
        // Router Source is forwarded whether or not the unit is started.
        if(_var == inputRouterSource){
            outputRouterSource.set(inputRouterSource.get());
        }else if(isStartedUp() && (_var == inputIPAddress || _var == inputPort)){
            // Restarts the same server instance with the new address.
            stopServer();
            startServer();
        }
    }
    
    private void startServer() {
        outputError.set("");
        outputMessage.set("");
        // One socket address serves both the TCP and the UDP binding.
        SocketAddress addr = new InetSocketAddress(inputIPAddress.get(), inputPort.get());
        nioServer.addTcpBinding(addr).addUdpBinding(addr);
        nioServer.start();
    }
   
    private void stopServer() {
        outputMessage.set("");
        outputError.set("");
        if (nioServer != null) {
            nioServer.stop();
        }        
    }
}
