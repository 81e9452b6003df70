/*
 * Runs one server connection over two daemon threads. connect creates a single-thread scheduled
 * writer whose first task, open, opens the socket, starts the reader thread and sends hello. Every
 * later send goes through post onto that writer, including disconnect and signal re-requests. send
 * hands out the next cookie and stores its Reply in pending before writing; read removes the Reply
 * for each incoming cookie, calls it, and puts it back only when it returns true. Status changes
 * go through setStatus to every registered listener, and when the reader loop ends it shuts the
 * writer down, so any later post is dropped.
 */
package org.cyrovio.eclipser.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.cyrovio.eclipser.client.commands.Command;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.commands.Signal;
import org.cyrovio.eclipser.client.commands.SignalListener;
import org.cyrovio.eclipser.client.protocol.ValueCodec;
import org.cyrovio.eclipser.client.protocol.types.Error;
import org.cyrovio.eclipser.client.protocol.types.Value;

/**
 * One connection to an XMMS2 server (tcp://host:port, IPC protocol 24). All network work happens on
 * the client's own threads: a writer that connects, sends and re-requests signals, and a reader that
 * hands each reply to the listener of its cookie. Listeners are called on those threads.
 */
public class Client {
    /**
     * Used when the URI carries no port, which URI.getPort reports as -1.
     */
    private static final int DEFAULT_PORT = 9667;
    /**
     * Sent as the first argument of hello.
     */
    private static final long PROTOCOL_VERSION = 24;
    /**
     * The command of a reply that reports a failure; its payload is the message.
     */
    private static final int ERROR = 1;

    /**
     * Takes what arrives for one cookie; true keeps the cookie for further messages.
     */
    private interface Reply {
        boolean deliver(int command, Value value);
    }

    private final String name;
    private final URI address;
    /**
     * Volatile because setStatus runs on both the writer thread (in open) and the reader thread,
     * and the reader's finally block reads it.
     */
    private volatile ClientStatus status = ClientStatus.READY;
    /**
     * Copy-on-write, so setStatus can iterate on a client thread while other threads add or remove
     * listeners.
     */
    private final CopyOnWriteArrayList<ClientStatusListener> listeners =
        new CopyOnWriteArrayList<ClientStatusListener>();
    /**
     * Maps cookie to Reply; every access is inside synchronized (pending), since send puts from
     * the writer thread and read removes and re-puts from the reader thread.
     */
    private final Map<Integer, Reply> pending = new HashMap<Integer, Reply>();
    /**
     * Null until connect, so post drops every task posted before the first connect.
     */
    private volatile ScheduledExecutorService writer;
    // Used on the writer thread; the reader only closes the socket.
    private Socket socket;
    private DataOutputStream out;
    /**
     * The next cookie to hand out; only send touches it, always on the writer thread, so it has no
     * lock.
     */
    private int cookie;

    /**
     * The name is sent in hello and is part of both thread names.
     */
    public Client(String name, URI address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public URI getAddress() {
        return address;
    }

    public ClientStatus getStatus() {
        return status;
    }

    public void addClientStatusListener(ClientStatusListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeClientStatusListener(ClientStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns at once; the listener, if any, is added and hears CONNECTED once the server answers
     * hello, or ERROR and then DISCONNECTED.
     */
    public void connect(ClientStatusListener listener) throws IOException {
        // The listener is added before the writer exists, so it cannot miss the first status
        // change.
        if (listener != null) {
            addClientStatusListener(listener);
        }
        // Each connect builds a new writer; its thread is a daemon, so it does not keep the JVM
        // alive.
        writer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                return thread(task, "writer");
            }
        });
        // open runs on the writer thread, so connect returns without waiting for the socket.
        post(new Runnable() {
            @Override
            public void run() {
                open();
            }
        }, 0);
    }

    /**
     * Closes the connection on the client's thread; DISCONNECTED follows.
     */
    public void disconnect() throws IOException {
        // Closing the socket makes the reader's blocking read throw, and the reader's finally
        // block then stops the writer and reports DISCONNECTED.
        post(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        }, 0);
    }

    /**
     * The reply goes to handleError when its command is ERROR and to handleResponse otherwise, and
     * then the cookie is released; with a null listener the reply is read and discarded.
     */
    public <T> void execute(final Command<T> command, final ResponseListener<T> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                send(command.object, command.command, command.payload, new Reply() {
                    @Override
                    public boolean deliver(int reply, Value value) {
                        if (listener != null && reply == ERROR) {
                            listener.handleError(new Error(value.getString()));
                        } else if (listener != null) {
                            listener.handleResponse(command.convert(value));
                        }
                        // A command gets one reply, so false frees the cookie.
                        return false;
                    }
                });
            }
        }, 0);
    }

    /**
     * Sent with object 0 and the signal's command and id payload; an ERROR reply or a null
     * listener ends the request at once.
     */
    public <T> void execute(final Signal<T> signal, final SignalListener<T> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                send(0, signal.command, signal.payload, new Reply() {
                    @Override
                    public boolean deliver(int command, Value value) {
                        if (command == ERROR || listener == null) {
                            return false;
                        }
                        int delay = listener.handleSignal(signal.convert(value));
                        // Broadcasts keep their cookie, so later events with it reach this same
                        // Reply.
                        if (signal.command == Signal.BROADCAST) {
                            return true;
                        }
                        // The server forgets a signal's cookie once it delivered it, so ask again anew.
                        if (delay > 0) {
                            // The same Reply object is reused, and send gives it a fresh cookie;
                            // for example a listener returning 1000 makes the writer resend the
                            // request one second later.
                            final Reply again = this;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    send(0, signal.command, signal.payload, again);
                                }
                            }, delay);
                        }
                        // The old cookie is always released here; any repeat runs under a new one.
                        return false;
                    }
                });
            }
        }, 0);
    }

    private void open() {
        final DataInputStream in;
        try {
            socket = new Socket(address.getHost(), address.getPort() < 0 ? DEFAULT_PORT : address.getPort());
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException | RuntimeException e) {
            // A failed connect starts no reader; the writer is shut down, so later posts are
            // dropped, and listeners hear ERROR then DISCONNECTED.
            closeSocket();
            writer.shutdownNow();
            setStatus(ClientStatus.ERROR);
            setStatus(ClientStatus.DISCONNECTED);
            return;
        }
        // Reading starts before hello goes out; from here on the reader thread alone uses in.
        thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "reader").start();
        // Hello carries the protocol version and the client name; the status stays READY until its
        // reply arrives.
        Command<Void> hello = new Command<Void>(1, 32, null, PROTOCOL_VERSION, name);
        send(hello.object, hello.command, hello.payload, new Reply() {
            @Override
            public boolean deliver(int command, Value value) {
                // An ERROR reply closes the socket, so the reader ends and adds DISCONNECTED after
                // this ERROR.
                if (command == ERROR) {
                    setStatus(ClientStatus.ERROR);
                    closeSocket();
                } else {
                    setStatus(ClientStatus.CONNECTED);
                }
                return false;
            }
        });
    }

    /**
     * Each message is a header of four int32 values (object, command, cookie, payload length)
     * followed by the payload, which decodes as one Value.
     */
    private void read(DataInputStream in) {
        try {
            while (true) {
                in.readInt(); // object
                int command = in.readInt();
                int replyCookie = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                Value value = ValueCodec.read(new DataInputStream(new ByteArrayInputStream(payload)));
                // The Reply is removed before delivery and put back only on true, so a Reply that
                // returns false is called once for its cookie; a message whose cookie has no Reply
                // is dropped.
                Reply reply;
                synchronized (pending) {
                    reply = pending.remove(replyCookie);
                }
                // deliver runs on the reader thread, so listener callbacks hold up further reading
                // until they return.
                if (reply != null && reply.deliver(command, value)) {
                    synchronized (pending) {
                        pending.put(replyCookie, reply);
                    }
                }
            }
        } catch (IOException e) {
            // The server closed the connection, or disconnect closed the socket.
        } finally {
            // The finally block also runs when the decoder or a listener throws a runtime
            // exception, so the writer is stopped and DISCONNECTED reported however the loop ends.
            closeSocket();
            writer.shutdownNow();
            // The connection ended before hello was answered.
            if (status == ClientStatus.READY) {
                setStatus(ClientStatus.ERROR);
            }
            setStatus(ClientStatus.DISCONNECTED);
        }
    }

    /**
     * Runs on the writer thread; cookies count up from 0 (hello), one per message.
     */
    private void send(int object, int command, byte[] payload, Reply reply) {
        // The Reply is registered before the bytes are written, so even a fast reply finds it in
        // pending.
        int sent = cookie++;
        synchronized (pending) {
            pending.put(sent, reply);
        }
        try {
            out.writeInt(object);
            out.writeInt(command);
            out.writeInt(sent);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            // A write failure closes the socket, which ends the reader and leads to DISCONNECTED.
            closeSocket();
        }
    }

    /**
     * Dropped when the client was never connected or is gone.
     */
    private void post(Runnable task, long delay) {
        // The delay is in milliseconds; a task rejected because the writer was shut down is
        // dropped without notice.
        ScheduledExecutorService executor = writer;
        if (executor != null) {
            try {
                executor.schedule(task, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Runs on either thread; closing an already closed socket has no effect.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Listeners are called on whichever thread changed the status, writer or reader.
     */
    private void setStatus(ClientStatus status) {
        this.status = status;
        for (ClientStatusListener listener : listeners) {
            listener.clientStatusChanged(this, status);
        }
    }

    /**
     * Example: a client named main gets threads named "xmms2 writer main" and "xmms2 reader main".
     */
    private Thread thread(Runnable task, String role) {
        Thread thread = new Thread(task, "xmms2 " + role + " " + name);
        thread.setDaemon(true);
        return thread;
    }
}
