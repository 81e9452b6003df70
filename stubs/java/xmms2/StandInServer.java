// Stand-in for the XMMS2 daemon, for runs and tests: IPC protocol 24 on 127.0.0.1 for the commands,
// broadcasts and the playtime signal that the client library sends, with an in-memory medialib,
// playlists, config and playback clock. Run alone: java xmms2.StandInServer <port> [music folder]
package xmms2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import org.cyrovio.eclipser.client.protocol.ValueCodec;
import org.cyrovio.eclipser.client.protocol.types.Dict;
import org.cyrovio.eclipser.client.protocol.types.TypeID;
import org.cyrovio.eclipser.client.protocol.types.Value;
import org.cyrovio.eclipser.client.protocol.types.collections.MediaCollection;

/**
 * Serves the XMMS2 IPC protocol over TCP on the loopback address, keeping the medialib, playlists,
 * collections and config only in memory, whereas the XMMS2 daemon keeps its medialib in a database
 * on disk. Each request runs under one lock, and its reply, its broadcasts and its signals are
 * sent from there. No audio is decoded: the played time is the wall-clock time since playback
 * started, paused or last sought, and it counts only while the status is play.
 */
public class StandInServer {
    private static final int STOP = 0, PLAY = 1, PAUSE = 2;
    private static final String PLAYLISTS = "Playlists", COLLECTIONS = "Collections", ACTIVE = "_active";
    /** Returned by signal and broadcast requests, which get no reply. */
    private static final Value NO_REPLY = new Value("");

    private static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private static final class Playlist {
        final List<Long> ids = new ArrayList<>();
        int position = -1;
    }

    private final int requestedPort;
    private final Object lock = new Object();
    private final List<Connection> connections = new ArrayList<>();
    private final Map<Long, Map<String, Object>> medialib = new LinkedHashMap<>();
    private final List<Long> unread = new ArrayList<>();
    private final Map<String, byte[]> bindata = new HashMap<>();
    private final Map<String, Playlist> playlists = new TreeMap<>();
    private final Map<String, MediaCollection> collections = new TreeMap<>();
    private final Map<String, String> config = new HashMap<>();
    private String active = "Default";
    private long nextMediaId = 1, nextClientId = 1;
    private int status = STOP;
    private long currentId, playtimeBase, playtimeSince, lastPlaytimeTenth = -1;
    private ServerSocket serverSocket;
    private Timer clock;

    public StandInServer(int port, File musicFolder) {
        this.requestedPort = port;
        playlists.put(active, new Playlist());
        if (musicFolder != null) config.put("android.browse_root", MediaReader.url(musicFolder));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        server.start();
        System.out.println("XMMS2 stand-in on tcp://127.0.0.1:" + server.getPort()
                + ", browse root " + server.config.get("android.browse_root"));
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(serverSocket.accept());
                    synchronized (lock) {
                        connections.add(connection);
                    }
                    connection.start();
                }
            } catch (IOException closed) {
            }
        }, "xmms2-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        // The playtime signal goes out whenever the played time passes another tenth of a second.
        clock = new Timer("xmms2-stand-in-clock", true);
        clock.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    long playtime = playtime();
                    if (playtime / 100 != lastPlaytimeTenth) {
                        lastPlaytimeTenth = playtime / 100;
                        signal(8, new Value(playtime));
                    }
                }
            }
        }, 10, 10);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() {
        try {
            clock.cancel();
            serverSocket.close();
            synchronized (lock) {
                for (Connection connection : connections) connection.socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Adds a file: URL to the active playlist as add_url does, and reads its tags. A Java file URI
     * (file:/a%20b) is first written as browse gives it (file:///a+b).
     */
    public void add(String url) {
        if (url.startsWith("file:/") && !url.startsWith("file://")) url = MediaReader.url(new File(URI.create(url)));
        synchronized (lock) {
            addEntry(active, url);
            readUnread();
        }
    }

    private final class Connection extends Thread {
        final Socket socket;
        final Map<Integer, List<Integer>> broadcasts = new HashMap<>();
        final Map<Integer, Integer> signals = new HashMap<>();

        Connection(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int object = in.readInt(), command = in.readInt(), cookie = in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    synchronized (lock) {
                        handle(this, object, command, cookie, payload);
                        readUnread();
                    }
                }
            } catch (IOException closed) {
            } finally {
                synchronized (lock) {
                    connections.remove(this);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void send(int object, int command, int cookie, byte[] payload) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(message);
            try {
                out.writeInt(object);
                out.writeInt(command);
                out.writeInt(cookie);
                out.writeInt(payload.length);
                out.write(payload);
                OutputStream socketOut = socket.getOutputStream();
                socketOut.write(message.toByteArray());
                socketOut.flush();
            } catch (IOException gone) {
                // The reading thread sees the closed socket and drops the connection.
            }
        }
    }

    private void handle(Connection connection, int object, int command, int cookie, byte[] payload) {
        byte[] reply;
        try {
            Value arguments = ValueCodec.read(new DataInputStream(new ByteArrayInputStream(payload)));
            if (arguments == null || arguments.getTypeId() != TypeID.LIST) throw new Failure("Arguments must be a list");
            Value result = call(connection, object, command, cookie, arguments.getList());
            if (result == NO_REPLY) return;
            reply = encode(result);
        } catch (Failure | IOException e) {
            // An ERROR value is a STRING body under tag 1.
            byte[] error = encode(new Value(e.getMessage()));
            error[3] = (byte) TypeID.ERROR.getId();
            connection.send(object, 1, cookie, error);
            return;
        }
        connection.send(object, 0, cookie, reply);
    }

    private static byte[] encode(Value value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ValueCodec.write(new DataOutputStream(bytes), value);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    /**
     * Checks the argument count and types as the generated IPC code does.
     */
    private static void check(List<Value> arguments, String method, TypeID... types) throws Failure {
        if (arguments.size() != types.length) throw new Failure("Wrong number of arguments to " + method);
        for (int i = 0; i < types.length; i++) {
            Value argument = arguments.get(i);
            if (argument == null || argument.getTypeId() != types[i]) {
                throw new Failure("Error parsing arg " + i + " in " + method);
            }
        }
    }

    private static int integer(List<Value> arguments, int index) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, arguments.get(index).getLong()));
    }

    private static final TypeID INT = TypeID.INTEGER, STR = TypeID.STRING, COLL = TypeID.COLLECTION;

    private Value call(Connection connection, int object, int command, int cookie, List<Value> a) throws Failure {
        switch (object * 100 + command) {
        case 32: // signal
        case 33: // broadcast
            check(a, command == 32 ? "signal" : "broadcast", INT);
            int id = integer(a, 0);
            if (command == 32) connection.signals.put(id, cookie);
            else connection.broadcasts.computeIfAbsent(id, k -> new ArrayList<>()).add(cookie);
            return NO_REPLY;
        case 132: // hello
            check(a, "hello", INT, STR);
            if (a.get(0).getLong() != 24) throw new Failure("Bad protocol version");
            return new Value(nextClientId++);
        case 232: return replace(a);
        case 233: // set_next
            check(a, "set_next", INT);
            return setNext(integer(a, 0));
        case 234: // set_next_rel
            check(a, "set_next_rel", INT);
            return setNext(playlists.get(active).position + integer(a, 0));
        case 235: { // add_url
            check(a, "add_url", STR, STR);
            addEntry(playlist(a.get(0)), a.get(1).getString());
            return null;
        }
        case 237: return removeEntry(a);
        case 238: return moveEntry(a);
        case 239: // list_entries
            check(a, "list_entries", STR);
            return new Value(new ArrayList<>(playlists.get(playlist(a.get(0))).ids));
        case 240: { // current_pos
            check(a, "current_pos", STR);
            String name = playlist(a.get(0));
            return new Value(dict("position", (long) playlists.get(name).position, "name", name));
        }
        case 241: // current_active
            check(a, "current_active");
            return new Value(active);
        case 244: { // load
            check(a, "load", STR);
            String name = playlist(a.get(0));
            if (!name.equals(active)) {
                active = name;
                broadcast(3, new Value(name));
            }
            return null;
        }
        case 245: { // radd
            check(a, "radd", STR, STR);
            String name = playlist(a.get(0));
            File folder = MediaReader.file(a.get(1).getString());
            if (folder == null || !folder.isDirectory()) throw new Failure("Couldn't handle that URL");
            for (File file : MediaReader.files(folder)) {
                addEntry(name, MediaReader.url(file));
            }
            return null;
        }
        case 332: { // get_value
            check(a, "get_value", STR);
            String value = config.get(a.get(0).getString());
            if (value == null) throw new Failure("Trying to get non-existent property");
            return new Value(value);
        }
        case 432: // start
            check(a, "start");
            if (status == PAUSE) {
                setStatus(PLAY);
            } else if (status == STOP) {
                Playlist playlist = playlists.get(active);
                if (playlist.position < 0 && !playlist.ids.isEmpty()) {
                    playlist.position = 0;
                    broadcastPosition(active);
                }
                if (currentEntry() != null) {
                    setStatus(PLAY);
                    playCurrentEntry();
                }
            }
            return null;
        case 433: // stop
            check(a, "stop");
            setStatus(STOP);
            playtimeBase = 0;
            return null;
        case 434: // pause
            check(a, "pause");
            if (status == PLAY) setStatus(PAUSE);
            return null;
        case 435: // tickle
            check(a, "tickle");
            if (status != STOP && currentEntry() != null) playCurrentEntry();
            return null;
        case 436: // playtime
            check(a, "playtime");
            return new Value(playtime());
        case 437: { // seek_ms
            check(a, "seek_ms", INT, INT);
            if (status != STOP) {
                long target = integer(a, 1) == 1 ? playtime() + integer(a, 0) : integer(a, 0);
                playtimeBase = Math.max(0, target);
                playtimeSince = System.currentTimeMillis();
            }
            return null;
        }
        case 439: // status
            check(a, "status");
            return new Value((long) status);
        case 440: // current_id
            check(a, "current_id");
            return new Value(currentId);
        case 633: // list
            check(a, "list", STR);
            if (a.get(0).getString().equals(PLAYLISTS)) {
                List<String> names = new ArrayList<>(playlists.keySet());
                names.add(ACTIVE);
                return new Value(names);
            }
            if (a.get(0).getString().equals(COLLECTIONS)) return new Value(new ArrayList<>(collections.keySet()));
            throw new Failure("Invalid namespace");
        case 634: return save(a);
        case 638: // query
            check(a, "query", COLL, TypeID.DICTIONARY);
            return query(evaluate(a.get(0).getCollection()), a.get(1).getDict());
        case 932: { // browse
            check(a, "browse", STR);
            List<File> files = MediaReader.list(a.get(0).getString());
            if (files == null) throw new Failure("Couldn't handle that URL");
            List<Dict> entries = new ArrayList<>();
            for (File file : files) {
                Dict entry = dict("path", MediaReader.url(file), "isdir", file.isDirectory() ? 1L : 0L);
                if (file.isFile()) entry.put("size", new Value(file.length()));
                entries.add(entry);
            }
            return new Value(entries);
        }
        case 1032: { // retrieve
            check(a, "retrieve", STR);
            byte[] data = bindata.get(a.get(0).getString());
            if (data == null) throw new Failure("File not found!");
            return new Value(data);
        }
        default:
            throw new Failure("No such command " + object + "/" + command);
        }
    }

    private Value replace(List<Value> a) throws Failure {
        check(a, "replace", STR, COLL, INT);
        String name = playlist(a.get(0));
        Playlist playlist = playlists.get(name);
        List<Long> ids = evaluate(a.get(1).getCollection());
        Long current = playlist.position >= 0 && playlist.position < playlist.ids.size()
                ? playlist.ids.get(playlist.position) : null;
        int action = integer(a, 2), position = -1;
        if (current != null && action == 1) { // KEEP: the last occurrence of the current entry
            position = ids.lastIndexOf(current);
        } else if (current != null && action == 2 && ids.remove(current)) { // MOVE_TO_FRONT
            ids.add(0, current);
            position = 0;
        }
        playlist.ids.clear();
        playlist.ids.addAll(ids);
        playlist.position = position;
        if (position >= 0) playlistChanged(name, "type", 8L, "id", current);
        else playlistChanged(name, "type", 8L);
        broadcastPosition(name);
        return null;
    }

    private Value setNext(int position) throws Failure {
        Playlist playlist = playlists.get(active);
        if (position < 0 || position >= playlist.ids.size()) {
            throw new Failure("Can't set pos outside the current playlist!");
        }
        playlist.position = position;
        broadcastPosition(active);
        return new Value(playlist.ids.get(position));
    }

    private Value removeEntry(List<Value> a) throws Failure {
        check(a, "remove_entry", STR, INT);
        String name = playlist(a.get(0));
        Playlist playlist = playlists.get(name);
        int position = integer(a, 1);
        if (position < 0 || position >= playlist.ids.size()) {
            throw new Failure("Trying to remove item outside of playlist!");
        }
        playlist.ids.remove(position);
        playlistChanged(name, "type", 3L, "position", (long) position);
        // The current position moves back when the removed entry was before it or was it.
        if (playlist.position >= 0 && position <= playlist.position) {
            playlist.position--;
            broadcastPosition(name);
        }
        return null;
    }

    private Value moveEntry(List<Value> a) throws Failure {
        check(a, "move_entry", STR, INT, INT);
        String name = playlist(a.get(0));
        Playlist playlist = playlists.get(name);
        int from = integer(a, 1), to = integer(a, 2), size = playlist.ids.size();
        if (from < 0 || from >= size || to < 0 || to >= size) throw new Failure("Cannot move entry outside playlist");
        Long id = playlist.ids.remove(from);
        playlist.ids.add(to, id);
        int current = playlist.position;
        if (current == from) playlist.position = to;
        else if (from < current && to >= current) playlist.position--;
        else if (from > current && to <= current) playlist.position++;
        playlistChanged(name, "type", 5L, "id", id, "position", (long) from, "newposition", (long) to);
        broadcastPosition(name);
        return null;
    }

    private Value save(List<Value> a) throws Failure {
        check(a, "save", STR, STR, COLL);
        String name = a.get(0).getString(), namespace = a.get(1).getString();
        MediaCollection collection = a.get(2).getCollection();
        boolean added;
        if (namespace.equals(PLAYLISTS)) {
            List<Long> ids = evaluate(collection);
            Value position = collection.getAttributes().get("position");
            Playlist playlist = playlists.get(name);
            added = playlist == null;
            if (added) playlists.put(name, playlist = new Playlist());
            playlist.ids.clear();
            playlist.ids.addAll(ids);
            playlist.position = position != null ? Integer.parseInt(position.getString()) : -1;
        } else if (namespace.equals(COLLECTIONS)) {
            added = collections.put(name, collection) == null;
        } else {
            throw new Failure("Invalid namespace");
        }
        collectionChanged(added ? 0L : 1L, name, namespace);
        return null;
    }

    /**
     * The ordered media ids of the collections the client sends: id lists, references, media sets
     * and orders (random, id).
     */
    private List<Long> evaluate(MediaCollection collection) throws Failure {
        Dict attributes = collection.getAttributes();
        // Only id lists, the universe, references, media sets and orders are evaluated here. Any
        // other collection type, such as the union, intersection or match types that XMMS2
        // evaluates, fails with an error.
        switch (collection.type) {
        case IDLIST:
            return new ArrayList<>(collection.getIdlist());
        case UNIVERSE:
            return new ArrayList<>(medialib.keySet());
        case REFERENCE: {
            String namespace = attribute(attributes, "namespace"), name = attribute(attributes, "reference");
            if (PLAYLISTS.equals(namespace)) return new ArrayList<>(playlists.get(playlist(new Value(name))).ids);
            if (COLLECTIONS.equals(namespace) && collections.containsKey(name)) return evaluate(collections.get(name));
            throw new Failure("No such collection");
        }
        case MEDIASET:
            return new ArrayList<>(new TreeSet<>(evaluate(operand(collection))));
        case ORDER: {
            List<Long> ids = evaluate(operand(collection));
            String type = attribute(attributes, "type");
            // Only random and id orders exist in this stub. XMMS2 can also order by a property
            // value, which this stub rejects as unsupported.
            if ("random".equals(type)) Collections.shuffle(ids);
            else if ("id".equals(type)) Collections.sort(ids);
            else throw new Failure("Unsupported order type " + type);
            if ("DESC".equals(attribute(attributes, "direction"))) Collections.reverse(ids);
            return ids;
        }
        default:
            throw new Failure("Unsupported collection type " + collection.type);
        }
    }

    private static MediaCollection operand(MediaCollection collection) throws Failure {
        if (collection.getOperands().isEmpty()) throw new Failure("Collection without operand");
        return collection.getOperands().get(0);
    }

    private static String attribute(Dict attributes, String key) {
        Value value = attributes.get(key);
        return value == null ? null : value.getString();
    }

    /**
     * A metadata fetch: every "get" item but the last keys a dict level, the last is the leaf,
     * aggregated by taking the first value.
     */
    private Value query(List<Long> ids, Dict fetch) throws Failure {
        String type = fetch.containsKey("type") ? fetch.getString("type") : "metadata";
        String aggregate = fetch.containsKey("aggregate") ? fetch.getString("aggregate") : "first";
        // Only a metadata fetch with first-value aggregation is served here. XMMS2 also has count,
        // cluster and organize fetches and other aggregates such as sum, min, max, set and list,
        // which this stub rejects.
        if (!type.equals("metadata") || !aggregate.equals("first")) {
            throw new Failure("Unsupported fetch specification " + type + "/" + aggregate);
        }
        List<String> get = new ArrayList<>();
        if (fetch.containsKey("get")) for (Value item : fetch.getValue("get")) get.add(item.getString());
        else get.add("value");
        List<String> fields = null;
        if (fetch.containsKey("fields") && !fetch.getValue("fields").isEmpty()) {
            fields = new ArrayList<>();
            for (Value field : fetch.getValue("fields")) fields.add(field.getString());
        }
        Dict result = new Dict();
        Value single = null;
        for (Long id : ids) {
            Map<String, Object> entry = medialib.get(id);
            if (entry == null) continue;
            for (String field : fields != null ? fields : new ArrayList<>(entry.keySet())) {
                Object value = entry.get(field);
                if (value == null) continue;
                Dict level = result;
                for (int i = 0; i < get.size() - 2; i++) {
                    String key = String.valueOf(part(get.get(i), id, field, value));
                    if (!level.containsKey(key)) level.put(key, new Value(new Dict()));
                    level = level.getDict(key);
                }
                Value leaf = Value.create(part(get.get(get.size() - 1), id, field, value));
                if (get.size() == 1) {
                    if (single == null) single = leaf;
                } else {
                    String key = String.valueOf(part(get.get(get.size() - 2), id, field, value));
                    if (!level.containsKey(key)) level.put(key, leaf);
                }
            }
        }
        return get.size() == 1 ? single : new Value(result);
    }

    private static Object part(String item, long id, String field, Object value) throws Failure {
        switch (item) {
        case "id": return id;
        case "field": return field;
        case "value": return value;
        // Every property gets the fixed source "server" here, whereas XMMS2 reports the source
        // that set each value.
        case "source": return "server";
        default: throw new Failure("Unsupported get item " + item);
        }
    }

    private String playlist(Value name) throws Failure {
        String canonical = ACTIVE.equals(name.getString()) ? active : name.getString();
        if (!playlists.containsKey(canonical)) throw new Failure("No such playlist");
        return canonical;
    }

    private Long currentEntry() {
        Playlist playlist = playlists.get(active);
        return playlist.position >= 0 && playlist.position < playlist.ids.size()
                ? playlist.ids.get(playlist.position) : null;
    }

    private void playCurrentEntry() {
        currentId = currentEntry();
        playtimeBase = 0;
        playtimeSince = System.currentTimeMillis();
        broadcast(7, new Value(currentId));
    }

    private long playtime() {
        return status == PLAY ? playtimeBase + System.currentTimeMillis() - playtimeSince : playtimeBase;
    }

    private void setStatus(int newStatus) {
        if (newStatus == status) return;
        playtimeBase = playtime();
        playtimeSince = System.currentTimeMillis();
        status = newStatus;
        broadcast(5, new Value((long) newStatus));
    }

    private void addEntry(String name, String url) {
        Long id = null;
        for (Map.Entry<Long, Map<String, Object>> entry : medialib.entrySet()) {
            if (url.equals(entry.getValue().get("url"))) id = entry.getKey();
        }
        if (id == null) {
            id = nextMediaId++;
            Map<String, Object> entry = new HashMap<>();
            entry.put("url", url);
            medialib.put(id, entry);
            unread.add(id);
            broadcast(9, new Value(id));
        }
        Playlist playlist = playlists.get(name);
        playlist.ids.add(id);
        playlistChanged(name, "type", 0L, "id", id, "position", (long) playlist.ids.size() - 1);
    }

    /**
     * The mediainfo reader's part: reads the tags of entries added since, then tells of each.
     */
    private void readUnread() {
        // Tags are read synchronously, under the lock, right after each request or add, before its
        // id is broadcast, whereas the XMMS2 mediainfo reader works apart from request handling.
        for (Long id : unread) {
            Map<String, Object> entry = medialib.get(id);
            MediaReader.read(MediaReader.file((String) entry.get("url")), entry, bindata);
            broadcast(10, new Value(id));
        }
        unread.clear();
    }

    private void collectionChanged(long type, String name, String namespace) {
        broadcast(12, new Value(dict("type", type, "name", name, "namespace", namespace)));
        if (namespace.equals(PLAYLISTS)) broadcast(1, new Value(dict("type", 7L, "name", name)));
    }

    /**
     * A playlist change is told as a collection update, a playlist update, then the change itself.
     */
    private void playlistChanged(String name, Object... change) {
        collectionChanged(1L, name, PLAYLISTS);
        Dict message = dict(change);
        message.put("name", new Value(name));
        broadcast(1, new Value(message));
    }

    private void broadcastPosition(String name) {
        broadcast(2, new Value(dict("position", (long) playlists.get(name).position, "name", name)));
    }

    private static Dict dict(Object... keysAndValues) {
        Dict dict = new Dict();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dict.put((String) keysAndValues[i], Value.create(keysAndValues[i + 1]));
        }
        return dict;
    }

    private void broadcast(int id, Value value) {
        byte[] payload = encode(value);
        for (Connection connection : connections) {
            for (int cookie : connection.broadcasts.getOrDefault(id, Collections.emptyList())) {
                connection.send(0, 33, cookie, payload);
            }
        }
    }

    /**
     * A signal goes once to the cookie waiting for it; cookie 0 is never served.
     */
    private void signal(int id, Value value) {
        byte[] payload = encode(value);
        for (Connection connection : connections) {
            Integer cookie = connection.signals.remove(id);
            if (cookie != null && cookie != 0) connection.send(0, 32, cookie, payload);
        }
    }
}
