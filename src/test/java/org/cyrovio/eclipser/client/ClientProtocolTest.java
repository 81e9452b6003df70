/*
 * Plays the server on a loopback socket. connect accepts the client, keeps its first message and
 * answers it before each test. Tests then compare the client's framed messages byte for byte, or
 * send framed replies and wait on queues for what the listeners received. Every frame is four
 * ints, object, command, cookie and payload length, followed by the payload; readMessage, send,
 * cookie and payload build and take apart that shape. ValueCodec round trips check encoding on its
 * own.
 */
package org.cyrovio.eclipser.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cyrovio.eclipser.client.commands.Config;
import org.cyrovio.eclipser.client.commands.Playback;
import org.cyrovio.eclipser.client.commands.Playlist;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.protocol.ValueCodec;
import org.cyrovio.eclipser.client.protocol.types.CollectionType;
import org.cyrovio.eclipser.client.protocol.types.Error;
import org.cyrovio.eclipser.client.protocol.types.PlaybackStatus;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.client.protocol.types.collections.Direction;
import org.cyrovio.eclipser.client.protocol.types.collections.Filter;
import org.cyrovio.eclipser.client.protocol.types.collections.IdListType;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaList;
import org.cyrovio.eclipser.client.protocol.types.collections.OrderType;
import org.cyrovio.eclipser.client.protocol.types.collections.Reference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The test plays the server on a socket of its own and checks the bytes the client sends.
 */
public class ClientProtocolTest {
    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private DataOutputStream out;
    private Client client;
    /**
     * The client's first message, read during connect and checked by a test afterwards.
     */
    private byte[] hello;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort; a
        // backlog of 1 is enough for the one client.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        client = new Client("test", new URI("tcp://127.0.0.1:" + server.getLocalPort()));
        final CountDownLatch connected = new CountDownLatch(1);
        // Counts down only on CONNECTED, so the await below fails after five seconds if the reply
        // does not bring the client to that status.
        client.connect((c, status) -> {
            if (status == ClientStatus.CONNECTED) connected.countDown();
        });
        peer = server.accept();
        // With this timeout, a message the client never sends makes readFully throw after five
        // seconds instead of hanging the test.
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
        hello = readMessage();
        // The reply to the first message, a plain value of 1, must be enough for the client to
        // report CONNECTED.
        send(1, 0, 0, encode(new Value(1L)));
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    @After
    public void close() throws Exception {
        client.disconnect();
        peer.close();
        server.close();
    }

    @Test
    public void messagesAreFramedAndSerializedAsTheSheetSays() throws Exception {
        assertArrayEquals(hex("00000001 00000020 00000000 00000025 00000006 00000000 00000002"
            + "00000002 0000000000000018 00000003 00000005 7465737400"), hello);

        client.execute(Playlist.replace("p", MediaList.idList(IdListType.LIST, Arrays.asList(3L), null),
            Playlist.PositionAction.MOVE_TO_FRONT), null);
        // Header and payload are compared whole, so any change in framing or field order fails
        // here.
        assertArrayEquals(hex("00000002 00000020 00000001 0000005C 00000006 00000000 00000003"
            + "00000003 00000002 7000"
            + "00000004 00000011 00000001 00000005 7479706500 00000003 00000005 6C69737400"
            + "00000002 00000001 0000000000000003 00000004 00000000"
            + "00000002 0000000000000002"), readMessage());
    }

    @Test
    public void collectionTreeComesBackWhole() throws Exception {
        // Nesting from the inside out: the reference is the filter's operand, the filter is the
        // order's, and the union holds the order first and the id list second; the assertions walk
        // back down this tree.
        MediaCollection tree = Reference.playlist("Default").apply(Filter.has("title", "server"))
            .order(Direction.DESC, null, OrderType.VALUE, "artist")
            .union(MediaList.idList(IdListType.QUEUE, Arrays.asList(4L, 2L),
                Collections.singletonMap("position", new Value("1"))));
        byte[] bytes = encode(new Value(tree));
        MediaCollection decoded = decode(bytes).getCollection();

        assertEquals(CollectionType.UNION, decoded.type);
        MediaCollection order = decoded.getOperands().get(0);
        assertTrue(order instanceof MediaList);
        assertEquals("artist", order.getAttributes().getString("field"));
        MediaCollection has = order.getOperands().get(0);
        assertTrue(has instanceof Filter);
        // Filter.has is expected to put its source in the source-preference list.
        assertEquals("server", has.getAttributes().getValue("source-preference").get(0).getString());
        Reference reference = (Reference) has.getOperands().get(0);
        assertEquals("Default", reference.getAttributes().getString("reference"));
        // Reference.playlist is expected to fill in the namespace on its own.
        assertEquals("Playlists", reference.getAttributes().getString("namespace"));
        MediaCollection ids = decoded.getOperands().get(1);
        assertEquals(Arrays.asList(4L, 2L), ids.getIdlist());
        assertEquals("1", ids.getAttributes().getString("position"));
        assertEquals("queue", ids.getAttributes().getString("type"));
        // Encoding the decoded tree again must give the same bytes, so nothing is lost or
        // reordered along the way.
        assertArrayEquals(bytes, encode(new Value(decoded)));
    }

    @Test
    public void floatsUseMantissaAndExponent() throws Exception {
        assertArrayEquals(hex("00000009 3FFFFFFF 00000001"), encode(new Value(1.0f)));
        assertArrayEquals(hex("00000009 A0000000 00000000"), encode(new Value(-0.75f)));
        for (float f : new float[] {0f, -0.15625f, 3.1415927f, 1e-30f, 6.5e12f}) {
            // The tolerance is relative: about 3.1e-6 for 3.1415927, and 0 for 0f, so zero must
            // come back exact.
            assertEquals(f, decode(encode(new Value(f))).getFloat(), Math.abs(f) * 1e-6f);
        }
    }

    @Test
    public void errorReplyReachesHandleError() throws Exception {
        // The queue lets the test thread wait up to five seconds for the listener to run.
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        client.execute(Config.getValue("missing"), new ResponseListener<String>() {
            @Override
            public void handleResponse(String response) {
                results.add("response " + response);
            }

            @Override
            public void handleError(Error error) {
                results.add(error.reason);
            }
        });
        byte[] request = readMessage();
        byte[] error = encode(new Value("Trying to get non-existent property"));
        error[3] = 1; // the ERROR tag, with a STRING body
        // The reply carries the request's cookie so that it answers that request.
        send(3, 1, cookie(request), error);
        // Only handleError adds the bare reason, so a reply routed to handleResponse fails this
        // check.
        assertEquals("Trying to get non-existent property", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void signalIsAskedAgainWithNewCookieOnlyAfterPositiveReturn() throws Exception {
        final BlockingQueue<Long> playtimes = new LinkedBlockingQueue<Long>();
        // Returns 5 below 2000 and 0 from 2000 on; a positive return should make the client ask
        // again, and zero should end it.
        client.execute(Playback.playtimeSignal(), playtime -> {
            playtimes.add(playtime);
            return playtime < 2000 ? 5 : 0;
        });
        byte[] first = readMessage();
        assertArrayEquals(hex("00000000 00000020"), Arrays.copyOf(first, 8));
        assertArrayEquals(hex("00000006 00000000 00000001 00000002 0000000000000008"), payload(first));
        send(0, 32, cookie(first), encode(new Value(1000L)));
        assertEquals(Long.valueOf(1000), playtimes.poll(5, TimeUnit.SECONDS));

        byte[] again = readMessage();
        // The repeat request must carry the next cookie and the same object, command and payload.
        assertEquals(cookie(first) + 1, cookie(again));
        assertArrayEquals(Arrays.copyOf(first, 8), Arrays.copyOf(again, 8));
        assertArrayEquals(payload(first), payload(again));
        send(0, 32, cookie(again), encode(new Value(2000L)));
        assertEquals(Long.valueOf(2000), playtimes.poll(5, TimeUnit.SECONDS));

        client.execute(Playback.stop(), null);
        // Had the zero return still caused a repeat request, readMessage would get that request
        // here instead of stop.
        assertArrayEquals(hex("00000004 00000021"), Arrays.copyOf(readMessage(), 8));
    }

    @Test
    public void broadcastDeliversEveryMessage() throws Exception {
        final BlockingQueue<PlaybackStatus> statuses = new LinkedBlockingQueue<PlaybackStatus>();
        // Returns 0 every time, yet both replies must still arrive.
        client.execute(Playback.statusBroadcast(), status -> {
            statuses.add(status);
            return 0;
        });
        byte[] request = readMessage();
        assertArrayEquals(hex("00000000 00000021"), Arrays.copyOf(request, 8));
        assertArrayEquals(hex("00000006 00000000 00000001 00000002 0000000000000005"), payload(request));
        // Two replies under the same cookie, with no new request from the client between them.
        send(0, 33, cookie(request), encode(new Value(1L)));
        send(0, 33, cookie(request), encode(new Value(2L)));
        assertEquals(PlaybackStatus.PLAY, statuses.poll(5, TimeUnit.SECONDS));
        assertEquals(PlaybackStatus.PAUSE, statuses.poll(5, TimeUnit.SECONDS));
    }

    private byte[] readMessage() throws IOException {
        byte[] header = new byte[16];
        in.readFully(header);
        // The length is the int at offset 12; a length of 8 gives a 24-byte array with the header
        // copied to its front.
        int length = ByteBuffer.wrap(header).getInt(12);
        byte[] message = Arrays.copyOf(header, 16 + length);
        in.readFully(message, 16, length);
        return message;
    }

    private void send(int object, int command, int cookie, byte[] payload) throws IOException {
        // Writes the same four-int header that readMessage reads, and flush pushes the frame
        // through to the socket at once.
        out.writeInt(object);
        out.writeInt(command);
        out.writeInt(cookie);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    private static int cookie(byte[] message) {
        return ByteBuffer.wrap(message).getInt(8);
    }

    private static byte[] payload(byte[] message) {
        return Arrays.copyOfRange(message, 16, message.length);
    }

    /**
     * A bare encoded value with no frame, used as a payload for send or for comparing bytes.
     */
    private static byte[] encode(Value value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ValueCodec.write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    private static Value decode(byte[] bytes) throws IOException {
        return ValueCodec.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static byte[] hex(String hex) {
        // Spaces only group the digits; each pair of hex digits becomes one byte, so "0A FF" gives
        // 10 and -1 because the cast wraps values above 127.
        String digits = hex.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
