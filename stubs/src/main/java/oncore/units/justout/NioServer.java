/*
 * Stand-in for Robert Harder's public-domain NioServer, which no registry serves:
 * a small TCP and UDP server written from its callers in JustOutPlugin.
 * One thread with a selector accepts TCP clients and reads TCP and UDP data.
 */
package oncore.units.justout;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NioServer {
    private static final int BUFFER_SIZE = 65536;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<SocketAddress> tcpBindings = new ArrayList<>();
    private final List<SocketAddress> udpBindings = new ArrayList<>();
    private final List<SelectableChannel> channels = new ArrayList<>();
    private Selector selector;
    private Thread thread;

    public void addNioServerListener(Listener _listener) {
        listeners.add(_listener);
    }

    public synchronized NioServer addTcpBinding(SocketAddress _addr) {
        tcpBindings.add(_addr);
        return this;
    }

    public synchronized NioServer addUdpBinding(SocketAddress _addr) {
        udpBindings.add(_addr);
        return this;
    }

    /** Binds every address added since the last stop() and serves them on a new thread. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        try {
            selector = Selector.open();
            for (SocketAddress addr : tcpBindings) {
                register(ServerSocketChannel.open().bind(addr), SelectionKey.OP_ACCEPT);
            }
            for (SocketAddress addr : udpBindings) {
                register(DatagramChannel.open().bind(addr), SelectionKey.OP_READ);
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeAll();
            return;
        }
        Selector sel = selector;
        thread = new Thread(() -> serve(sel), "NioServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes every channel and forgets the bindings; returns when the thread has ended. */
    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            tcpBindings.clear();
            udpBindings.clear();
            if (t == null) {
                return;
            }
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void register(SelectableChannel _channel, int _ops) throws IOException {
        channels.add(_channel);
        _channel.configureBlocking(false);
        _channel.register(selector, _ops);
    }

    private synchronized void closeAll() {
        for (SelectableChannel channel : channels) {
            try {
                channel.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        channels.clear();
        try {
            selector.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void serve(Selector _selector) {
        Event evt = new Event();
        try {
            while (_selector.isOpen()) {
                _selector.select();
                for (SelectionKey key : _selector.selectedKeys()) {
                    if (key.isAcceptable()) {
                        SocketChannel client = ((ServerSocketChannel) key.channel()).accept();
                        synchronized (this) {
                            register(client, SelectionKey.OP_READ);
                        }
                    } else if (key.channel() instanceof DatagramChannel) {
                        evt.input.clear();
                        ((DatagramChannel) key.channel()).receive(evt.input);
                        evt.input.flip();
                        for (Listener listener : listeners) {
                            listener.udpDataReceived(evt);
                        }
                    } else {
                        readTcp((SocketChannel) key.channel(), evt);
                    }
                }
                _selector.selectedKeys().clear();
            }
        } catch (Exception e) {
            if (_selector.isOpen()) {
                e.printStackTrace();
            }
        } finally {
            closeAll();
        }
    }

    private void readTcp(SocketChannel _client, Event _evt) throws IOException {
        _evt.input.clear();
        int count;
        try {
            count = _client.read(_evt.input);
        } catch (IOException e) {
            count = -1;
        }
        if (count < 0) {
            _client.close();
            for (Listener listener : listeners) {
                listener.connectionClosed(_evt);
            }
            return;
        }
        _evt.input.flip();
        _evt.output.clear().limit(0);
        for (Listener listener : listeners) {
            listener.tcpDataReceived(_evt);
        }
        while (_evt.output.hasRemaining()) {
            _client.write(_evt.output);
        }
    }

    public interface Listener {
        void tcpDataReceived(Event _evt);

        void udpDataReceived(Event _evt);

        void connectionClosed(Event _evt);
    }

    public static class Adapter implements Listener {
        @Override
        public void tcpDataReceived(Event _evt) {
        }

        @Override
        public void udpDataReceived(Event _evt) {
        }

        @Override
        public void connectionClosed(Event _evt) {
        }
    }

    public static class Event {
        final ByteBuffer input = ByteBuffer.allocate(BUFFER_SIZE);
        final ByteBuffer output = ByteBuffer.allocate(BUFFER_SIZE);

        /** The bytes received, ready to read. */
        public ByteBuffer getInputBuffer() {
            return input;
        }

        /** What is left here after flip() is written back to the TCP client. */
        public ByteBuffer getOutputBuffer() {
            return output;
        }
    }
}
