// GcServer: a stand-in for the chat server, which can't be had here. It speaks the wire protocol
// of core/PROTOCOL.md and does the real work, with all state in memory (lost when it stops).
// Start: java stubs/GcServer.java PORT   (PORT 0 picks a free one; the line it prints names it)
// It listens on the loopback address only: TCP on PORT for the control connection, an ephemeral
// HTTP port for uploads and files (announced in HELLO) and an ephemeral UDP port for voice
// (announced in SESSION_READY). JDK only, one file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GcServer {
    static final String VERSION = "gc-stand-in 1.0";
    static final int PAGE = 50;
    static final String[] PALETTE = {"#E57373", "#64B5F6", "#81C784", "#FFB74D", "#BA68C8", "#4DB6AC", "#F06292", "#A1887F"};
    static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"]+");
    static final Pattern FILE_PATH = Pattern.compile("/files/(\\d{1,18})(/.*)?");
    static final SecureRandom RANDOM = new SecureRandom();

    // All shared state below is guarded by LOCK.
    static final Object LOCK = new Object();
    static final List<Channel> channels = new ArrayList<>();
    static final List<User> users = new ArrayList<>();
    static final Map<String, User> tokens = new HashMap<>();
    static final TreeMap<Long, Message> messages = new TreeMap<>();
    static final Map<Long, StoredFile> files = new HashMap<>();
    static long nextUserId = 1, nextMessageId = 1, nextFileId = 1;
    static int httpPort, voicePort;
    static DatagramSocket voiceSocket;

    record Channel(long id, String name, boolean voice) {
    }

    static class User {
        final long id;
        final String username, password;
        String displayName, avatarUrl, accentColor;
        Conn conn;                  // the signed-in connection, null while offline
        long voiceChannel;          // 0 when not in a voice channel
        boolean muted, deafened;
        SocketAddress voiceAddr;    // bound by a UDP REGISTER datagram
        final Map<Long, Long> lastRead = new HashMap<>();      // channel id -> last message id read
        final Map<Long, Integer> dmUnread = new HashMap<>();   // peer id -> unread DMs from the peer
        final Set<Long> dmPeers = new HashSet<>();             // users with DM history

        User(long id, String username, String password) {
            this.id = id;
            this.username = username;
            this.password = password;
        }

        String name() {
            return displayName != null ? displayName : username;
        }

        String avatarColor() {
            return PALETTE[(int) ((id - 1) % PALETTE.length)];
        }
    }

    static class Message {
        long id, userId, createdAtMs;
        Long channelId, recipientId, parentId;
        String content, parentAuthor, parentContent;
        boolean edited;
        byte[] attachments;         // the list<AttachmentInfo> exactly as the sender encoded it
        byte[] rich;                // the list<RichItem> derived from the content
        final Map<String, Set<Long>> reactions = new LinkedHashMap<>();  // emoji -> user ids
    }

    record StoredFile(String name, String mime, byte[] data) {
    }

    /** Big-endian writer of the protocol's encoding. */
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out bool(boolean v) { return u8(v ? 1 : 0); }
        Out u16(int v) { return u8(v >> 8).u8(v); }
        Out i32(int v) { return u16(v >>> 16).u16(v); }
        Out i64(long v) { return i32((int) (v >>> 32)).i32((int) v); }
        Out optStr(String s) { return s == null ? u8(0) : u8(1).str(s); }
        Out optI64(Long v) { return v == null ? u8(0) : u8(1).i64(v); }
        Out raw(byte[] b) { writeBytes(b); return this; }

        Out str(String s) {
            byte[] b = s.getBytes(UTF_8);
            return i32(b.length).raw(b);
        }
    }

    static Out frame(int op) {
        return new Out().u8(op);
    }

    /** Big-endian reader of the protocol's encoding. */
    static class In {
        final ByteBuffer b;

        In(byte[] data, int length) { b = ByteBuffer.wrap(data, 0, length); }
        int u8() { return b.get() & 0xFF; }
        boolean bool() { return b.get() != 0; }
        long i64() { return b.getLong(); }
        String optStr() { return u8() == 0 ? null : str(); }
        Long optI64() { return u8() == 0 ? null : i64(); }

        String str() {
            byte[] s = new byte[b.getInt()];
            b.get(s);
            return new String(s, UTF_8);
        }

        /** Reads a list<AttachmentInfo> (id, filename, fileType, size, url, thumbnailUrl) and returns its bytes. */
        byte[] attachments() {
            int start = b.position();
            for (int n = b.getInt(); n > 0; n--) {
                i64();
                str();
                str();
                i64();
                str();
                optStr();
            }
            byte[] raw = new byte[b.position() - start];
            b.get(start, raw);
            return raw;
        }
    }

    /** One client connection: its socket, the signed-in user and token; writes hold its lock. */
    static class Conn {
        final Socket socket;
        final OutputStream out;
        User user;
        String token;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        void send(Out frame) {
            byte[] payload = frame.toByteArray();
            synchronized (this) {
                try {
                    out.write(ByteBuffer.allocate(4).putInt(payload.length).array());
                    out.write(payload);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        channels.add(new Channel(1, "general", false));
        channels.add(new Channel(2, "random", false));
        channels.add(new Channel(3, "voice", true));

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/upload", ex -> upload(ex, false));
        http.createContext("/avatar", ex -> upload(ex, true));
        http.createContext("/files/", GcServer::serveFile);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpPort = http.getAddress().getPort();

        voiceSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        voicePort = voiceSocket.getLocalPort();
        new Thread(GcServer::voiceLoop, "voice").start();

        ServerSocket server = new ServerSocket(port, 50, loopback);
        System.out.println("GcServer listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket), "client").start();
        }
    }

    // ---- control connection

    static void serve(Socket socket) {
        Conn c = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            c = new Conn(socket);
            c.send(frame(101).str(VERSION).i32(1).u16(httpPort));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                synchronized (LOCK) {
                    handle(c, new In(payload, payload.length));
                }
            }
        } catch (IOException | RuntimeException e) {
            // closed by the peer, by LOGOUT or a kick, or a malformed frame: the connection ends
        } finally {
            synchronized (LOCK) {
                if (c != null) signOff(c);
            }
        }
    }

    static void handle(Conn c, In in) {
        int op = in.u8();
        switch (op) {
            case 1 -> {  // REGISTER
                String username = in.str(), password = in.str(), displayName = in.optStr();
                if (userNamed(username) != null) {
                    authFailed(c, "username taken");
                    return;
                }
                User u = new User(nextUserId++, username, password);
                u.displayName = displayName == null || displayName.isBlank() ? null : displayName.trim();
                users.add(u);
                signIn(c, u, false);
            }
            case 2 -> {  // LOGIN
                User u = userNamed(in.str());
                if (u == null || !u.password.equals(in.str())) authFailed(c, "invalid username or password");
                else signIn(c, u, false);
            }
            case 3 -> {  // LOGIN_TOKEN: the used token is retired, a fresh one handed out
                User u = tokens.remove(in.str());
                if (u == null) authFailed(c, "invalid or expired token");
                else signIn(c, u, true);
            }
            default -> {
                if (c.user == null) error(c, "not signed in");
                else handleSignedIn(c, c.user, op, in);
            }
        }
    }

    static void handleSignedIn(Conn c, User me, int op, In in) {
        switch (op) {
            case 4 -> {  // LOGOUT
                tokens.remove(c.token);
                signOff(c);
                c.close();
            }
            case 5 -> send(c, me, in);
            case 6, 7 -> {  // HISTORY, PRIVATE_HISTORY
                long key = in.i64();
                Long before = in.optI64();
                if (op == 7) me.dmUnread.remove(key);
                NavigableMap<Long, Message> older = before == null ? messages : messages.headMap(before, false);
                List<Message> page = new ArrayList<>();
                boolean hasMore = false;
                for (Message m : older.descendingMap().values()) {
                    if (op == 6 ? !Objects.equals(m.channelId, key) : !isDm(m, me.id, key)) continue;
                    if (page.size() == PAGE) {
                        hasMore = true;
                        break;
                    }
                    page.add(m);
                }
                Collections.reverse(page);
                Out o = frame(107).i32(page.size());
                for (Message m : page) message(o, m, me);
                c.send(o.bool(hasMore));
            }
            case 8 -> {  // TYPING in a channel: to the other signed-in users
                long channelId = in.i64();
                boolean typing = in.bool();
                for (User u : online())
                    if (u != me) u.conn.send(frame(108).i64(me.id).str(me.name()).optI64(channelId).optI64(null).bool(typing));
            }
            case 9 -> {  // TYPING_DM: to the recipient only
                long recipientId = in.i64();
                boolean typing = in.bool();
                User to = userById(recipientId);
                if (to != null && to != me && to.conn != null)
                    to.conn.send(frame(108).i64(me.id).str(me.name()).optI64(null).optI64(recipientId).bool(typing));
            }
            case 10 -> me.lastRead.put(in.i64(), nextMessageId - 1);  // MARK_READ
            case 11, 12 -> {  // REACT_ADD, REACT_REMOVE
                Message m = messages.get(in.i64());
                String emoji = in.str();
                if (m == null) {
                    error(c, "unknown message");
                    return;
                }
                if (op == 11) {
                    m.reactions.computeIfAbsent(emoji, k -> new HashSet<>()).add(me.id);
                } else {
                    Set<Long> who = m.reactions.get(emoji);
                    if (who != null && who.remove(me.id) && who.isEmpty()) m.reactions.remove(emoji);
                }
                for (User u : concerned(m)) u.conn.send(reactions(frame(112).i64(m.id), m, u));
            }
            case 13 -> {  // SET_NAME: blank clears it
                String name = in.str();
                me.displayName = name.isBlank() ? null : name.trim();
                pushStatus(me, true);
            }
            case 14 -> {  // SET_COLOR
                String color = in.str();
                me.accentColor = color.isBlank() ? null : color.trim();
            }
            case 15, 16 -> {  // EDIT, DELETE: by the author only
                Message m = messages.get(in.i64());
                if (m == null) {
                    error(c, "unknown message");
                    return;
                }
                if (m.userId != me.id) {
                    error(c, "not your message");
                    return;
                }
                List<User> to = concerned(m);
                Out o;
                if (op == 15) {
                    m.content = in.str();
                    m.edited = true;
                    m.rich = rich(m.content);
                    o = frame(110).i64(m.id).str(m.content).i64(System.currentTimeMillis());
                } else {
                    messages.remove(m.id);
                    o = frame(111).i64(m.id);
                }
                for (User u : to) u.conn.send(o);
            }
            case 17 -> {  // VOICE_JOIN: leaves any previous voice channel first
                Channel ch = channelById(in.i64());
                if (ch == null || !ch.voice()) {
                    error(c, "not a voice channel");
                    return;
                }
                if (me.voiceChannel != ch.id()) leaveVoice(me);
                me.voiceChannel = ch.id();
                pushParticipants(ch.id(), null);
            }
            case 18 -> leaveVoice(me);
            case 19 -> {  // VOICE_STATE
                me.muted = in.bool();
                me.deafened = in.bool();
                if (me.voiceChannel != 0) pushParticipants(me.voiceChannel, null);
            }
            default -> error(c, "unknown opcode " + op);
        }
    }

    static void send(Conn c, User me, In in) {
        Message m = new Message();
        m.channelId = in.optI64();
        m.recipientId = in.optI64();
        m.content = in.str();
        m.parentId = in.optI64();
        m.parentAuthor = in.optStr();
        m.parentContent = in.optStr();
        m.attachments = in.attachments();
        Channel ch = m.channelId == null ? null : channelById(m.channelId);
        User to = m.recipientId == null ? null : userById(m.recipientId);
        if (ch != null && !ch.voice()) {
            m.recipientId = null;
        } else if (to != null) {
            m.channelId = null;
            me.dmPeers.add(to.id);
            to.dmPeers.add(me.id);
            if (to != me) to.dmUnread.merge(me.id, 1, Integer::sum);
        } else {
            error(c, "unknown channel or recipient");
            return;
        }
        m.id = nextMessageId++;
        m.userId = me.id;
        m.createdAtMs = System.currentTimeMillis();
        m.rich = rich(m.content);
        messages.put(m.id, m);
        for (User u : concerned(m)) u.conn.send(message(frame(106), m, u));
    }

    // ---- sign-in and presence

    static void signIn(Conn c, User u, boolean refreshed) {
        if (c.user != null && c.user != u) signOff(c);
        Conn old = u.conn;
        if (old != null && old != c) {  // the older connection of this account is kicked
            old.user = null;
            u.conn = null;
            leaveVoice(u);
            u.voiceAddr = null;
            old.send(frame(115).str("signed in from another device"));
            old.close();
        }
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);
        tokens.put(token, u);
        c.user = u;
        c.token = token;
        u.conn = c;
        c.send(frame(102).i64(u.id).str(u.username).optStr(u.displayName).optStr(u.avatarUrl).str(token));
        if (refreshed) c.send(frame(103).str(token));
        c.send(sessionReady(u));
        pushStatus(u, true);
    }

    static void signOff(Conn c) {
        User u = c.user;
        if (u == null) return;
        c.user = null;
        if (u.conn != c) return;
        leaveVoice(u);
        u.conn = null;
        u.muted = u.deafened = false;
        u.voiceAddr = null;
        pushStatus(u, false);
    }

    static Out sessionReady(User me) {
        Out o = frame(105).i32(channels.size());
        for (Channel ch : channels) {
            o.i64(ch.id()).str(ch.name()).optStr(null).bool(!ch.voice()).bool(ch.voice()).bool(false)
                    .i32((int) ch.id() - 1).i32(ch.voice() ? 0 : unread(me, ch.id()));
        }
        o.i32(users.size());
        for (User u : users) {
            o.i64(u.id).str(u.name()).optStr(u.avatarUrl).optStr(u.avatarColor()).optStr(u.accentColor)
                    .bool(u.conn != null).i64(me.dmUnread.getOrDefault(u.id, 0)).bool(me.dmPeers.contains(u.id));
        }
        return o.u16(voicePort).u16(0);
    }

    /** Messages by others in the channel after the user's last MARK_READ. */
    static int unread(User me, long channelId) {
        long read = me.lastRead.getOrDefault(channelId, 0L);
        int n = 0;
        for (Message m : messages.tailMap(read, false).values())
            if (Objects.equals(m.channelId, channelId) && m.userId != me.id) n++;
        return n;
    }

    static void pushStatus(User u, boolean online) {
        for (User other : online())
            if (other != u) other.conn.send(frame(109).i64(u.id).bool(online).optStr(u.name()));
    }

    // ---- messages

    static Out message(Out o, Message m, User receiver) {
        User a = userById(m.userId);
        o.i64(m.id).optI64(m.channelId).optI64(m.recipientId).i64(m.userId).str(a.name())
                .optStr(a.avatarUrl).optStr(a.avatarColor()).optStr(a.accentColor).str(m.content).i64(m.createdAtMs)
                .bool(m.edited).bool(false).optI64(m.parentId).optStr(m.parentAuthor).optStr(m.parentContent)
                .raw(m.attachments);
        return reactions(o, m, receiver).raw(m.rich);
    }

    /** list<ReactionInfo> in order of first use; reacted = the receiver is among the reactors. */
    static Out reactions(Out o, Message m, User receiver) {
        o.i32(m.reactions.size());
        m.reactions.forEach((emoji, who) -> o.str(emoji).i32(who.size()).bool(who.contains(receiver.id)));
        return o;
    }

    static boolean isDm(Message m, long a, long b) {
        return m.recipientId != null
                && ((m.userId == a && m.recipientId == b) || (m.userId == b && m.recipientId == a));
    }

    /** The signed-in users a message's traffic goes to: everyone for a channel, the two for a DM. */
    static List<User> concerned(Message m) {
        List<User> to = new ArrayList<>();
        for (User u : online())
            if (m.channelId != null || u.id == m.userId || u.id == m.recipientId) to.add(u);
        return to;
    }

    /** list<RichItem> from the content: mentions of known users and links, in order of appearance. */
    static byte[] rich(String content) {
        TreeMap<Integer, Out> items = new TreeMap<>();
        for (User u : users) {
            for (String name : new String[] {u.username, u.displayName}) {
                int at = name == null ? -1 : mentionAt(content, name);
                if (at >= 0) {
                    items.putIfAbsent(at, new Out().i32(5).i64(u.id).str(u.username));
                    break;
                }
            }
        }
        Matcher links = LINK.matcher(content);
        while (links.find()) items.put(links.start(), link(links.group().replaceAll("[.,;:!?)\\]'*_]+$", "")));
        Out o = new Out().i32(items.size());
        for (Out item : items.values()) o.raw(item.toByteArray());
        return o.toByteArray();
    }

    /** Where "@name" stands in the text as a whole word (case ignored), or -1. */
    static int mentionAt(String text, String name) {
        String t = text.toLowerCase(Locale.ROOT), n = "@" + name.toLowerCase(Locale.ROOT);
        for (int i = t.indexOf(n); i >= 0; i = t.indexOf(n, i + 1)) {
            int end = i + n.length();
            boolean startsWord = i == 0 || !isWordChar(t.charAt(i - 1));
            if (startsWord && (end == t.length() || !isWordChar(t.charAt(end)))) return i;
        }
        return -1;
    }

    static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    /** Image, Gif or Video by the path's extension, else a LinkPreview naming the host. Nothing is fetched. */
    static Out link(String url) {
        String host = null, path = url;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
            path = uri.getPath() == null ? "" : uri.getPath();
        } catch (URISyntaxException ignored) {
        }
        path = path.toLowerCase(Locale.ROOT);
        if (path.matches(".*\\.(png|jpe?g|webp)")) return new Out().i32(2).str(url).optStr(null);
        if (path.endsWith(".gif")) return new Out().i32(3).str(url).optStr(null);
        if (path.matches(".*\\.(mp4|webm|mov)")) return new Out().i32(4).str(url).optStr(null).optStr(null);
        return new Out().i32(1).str(url).optStr(null).optStr(null).optStr(null).optStr(host);
    }

    // ---- voice

    static void leaveVoice(User u) {
        long ch = u.voiceChannel;
        if (ch == 0) return;
        u.voiceChannel = 0;
        pushParticipants(ch, u);
    }

    /** VOICE_PARTICIPANTS to everyone in the channel, and to the one who left (if any). */
    static void pushParticipants(long channelId, User left) {
        List<User> members = new ArrayList<>();
        for (User u : users) if (u.voiceChannel == channelId) members.add(u);
        Out o = frame(113).i64(channelId).i32(members.size());
        for (User u : members) o.i64(u.id).str(u.name()).bool(u.muted).bool(u.deafened);
        if (left != null) members.add(left);
        for (User u : members) if (u.conn != null) u.conn.send(o);
    }

    /** UDP: REGISTER (1) binds the sender's address to the user; AUDIO (2) goes to the others in the channel. */
    static void voiceLoop() {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                voiceSocket.receive(p);
                In in = new In(buf, p.getLength());
                int kind = in.u8();
                long userId = in.i64();
                synchronized (LOCK) {
                    User u = userById(userId);
                    if (u == null) continue;
                    if (kind == 1 && tokens.get(in.str()) == u) {
                        u.voiceAddr = p.getSocketAddress();
                    } else if (kind == 2 && u.voiceChannel != 0 && p.getSocketAddress().equals(u.voiceAddr)) {
                        for (User other : users) {
                            if (other != u && other.voiceChannel == u.voiceChannel && other.voiceAddr != null)
                                voiceSocket.send(new DatagramPacket(buf, p.getLength(), other.voiceAddr));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (voiceSocket.isClosed()) return;  // otherwise a malformed datagram: dropped
            }
        }
    }

    // ---- HTTP

    /** POST /upload or /avatar?name=..&mime=.. with a Bearer token; answers one AttachmentInfo. */
    static void upload(HttpExchange ex, boolean avatar) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String name = query.getOrDefault("name", "file"), mime = query.getOrDefault("mime", "application/octet-stream");
        byte[] answer;
        synchronized (LOCK) {
            User u = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (u == null) {
                reply(ex, 401, "text/plain", "unauthorized".getBytes(UTF_8));
                return;
            }
            long id = nextFileId++;
            files.put(id, new StoredFile(name, mime, body));
            String url = "http://localhost:" + httpPort + "/files/" + id + "/"
                    + URLEncoder.encode(name, UTF_8).replace("+", "%20");
            if (avatar) u.avatarUrl = url;
            answer = new Out().i64(id).str(name).str(mime).i64(body.length).str(url).optStr(null).toByteArray();
        }
        reply(ex, 200, "application/octet-stream", answer);
    }

    /** GET /files/<id>/<name>: the stored bytes with their Content-Type. */
    static void serveFile(HttpExchange ex) throws IOException {
        Matcher m = FILE_PATH.matcher(ex.getRequestURI().getPath());
        StoredFile f;
        synchronized (LOCK) {
            f = m.matches() ? files.get(Long.parseLong(m.group(1))) : null;
        }
        if (f == null) reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        else reply(ex, 200, f.mime(), f.data());
    }

    static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    // ---- lookups and small replies

    static List<User> online() {
        List<User> list = new ArrayList<>();
        for (User u : users) if (u.conn != null) list.add(u);
        return list;
    }

    static User userById(long id) {
        return id >= 1 && id <= users.size() ? users.get((int) id - 1) : null;
    }

    static User userNamed(String username) {
        for (User u : users) if (u.username.equals(username)) return u;
        return null;
    }

    static Channel channelById(long id) {
        for (Channel ch : channels) if (ch.id() == id) return ch;
        return null;
    }

    static void authFailed(Conn c, String message) {
        c.send(frame(104).str(message));
    }

    static void error(Conn c, String message) {
        c.send(frame(114).str(message));
    }
}
