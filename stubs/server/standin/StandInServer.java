// Stand-in (not the real thing): part of a small replacement for the central sign-in service and the user's desktop media server; see StandInServer and README.md.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import javax.imageio.ImageIO;

/**
 * Stand-in for the two outside services the app talks to, in one small JDK-only program:
 * the central service (sign-in, sign-up, verification, server list, push settings, update check
 * and the push channel) and the desktop server, a user's home media server, which here serves a
 * real folder of media files. Plain HTTP on 127.0.0.1; every call is /api/<action> with its
 * parameters in the query; replies are JSON objects.
 *
 * Users come from properties: "<email>.password" and "<email>.name"; optional "update.type",
 * "update.url", "update.version" and "update.version_code" announce an app update. Every call
 * except ping, signin, signup and verify_authentication must carry token, timestamp and
 * signature = MD5 hex of token + ":" + secret + ":" + timestamp.
 *
 * In-process: new StandInServer(port, mediaDir, users).start(); standalone:
 * java standin.StandInServer --media DIR [--port N] [--users FILE].
 */
public final class StandInServer {
    /** The desktop server's fixed id (22 hex digits). */
    public static final String SERVER_ID = "3F2A9C41D07E5B86A1C4E2";
    /** Folder inside the media folder that auto-uploads go to. */
    public static final String AUTO_UPLOAD_FOLDER = "Auto Upload";

    private record Session(String email, String secret) {
    }

    /** Ends a call with an HTTP status and {"message": ...}. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private final MediaLibrary library;
    private final Properties users;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final String pushSecret = randomHex();
    private volatile boolean desktopOnline = true;
    private volatile String desktopApiVersion = "1.2";
    private volatile Map<String, Object> updateInfo;
    private HttpServer http;
    private ExecutorService executor;
    private PushChannel push;

    public StandInServer(int port, File mediaDir, Properties users) {
        this.requestedPort = port;
        this.library = new MediaLibrary(mediaDir.getAbsoluteFile().toPath().normalize().toFile(), SERVER_ID);
        this.users = users;
        setUpdateInfo(users.getProperty("update.type", "none"), users.getProperty("update.url"),
                users.getProperty("update.version"), Integer.parseInt(users.getProperty("update.version_code", "0")));
    }

    public StandInServer(int port, File mediaDir, File usersFile) throws IOException {
        this(port, mediaDir, load(usersFile));
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    public synchronized void start() throws IOException {
        library.scan();
        push = new PushChannel(pushSecret, token -> sessions.containsKey(token));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            push.close();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getPushPort() {
        return push.getPort();
    }

    /** "127.0.0.1:<port>", the value for the app's server.host setting. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    /** Offline: the server list is empty and every desktop call (ping too) answers 503. */
    public void setDesktopOnline(boolean online) {
        desktopOnline = online;
    }

    /** The api_version the server list reports for the desktop server ("1.2" unless set). */
    public void setDesktopApiVersion(String version) {
        desktopApiVersion = version;
    }

    /** Announces an update (type: required, major, minor, bug or none). */
    public void setUpdateInfo(String type, String url, String version, int versionCode) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("update_type", type);
        if (!"none".equals(type)) {
            info.put("update_url", url);
            info.put("version", version);
            info.put("version_code", versionCode);
        }
        updateInfo = info;
    }

    /** Forgets every sign-in, so verification and signed calls fail with 401. */
    public void revokeSignIns() {
        sessions.clear();
    }

    /** Sends {"body": body} to every subscribed push client; returns how many it reached. */
    public int push(Map<String, Object> body) {
        return push.push(body);
    }

    public int getSubscriberCount() {
        return push.getSubscriberCount();
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        File media = null;
        File usersFile = null;
        boolean usage = args.length % 2 != 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--media": media = new File(args[i + 1]); break;
                case "--users": usersFile = new File(args[i + 1]); break;
                default: usage = true; break;
            }
        }
        if (usage || media == null || !media.isDirectory()) {
            System.err.println("usage: java standin.StandInServer --media DIR [--port N] [--users FILE]");
            System.exit(2);
        }
        StandInServer server = usersFile == null ? new StandInServer(port, media, new Properties())
                : new StandInServer(port, media, usersFile);
        server.start();
        System.out.println("http://" + server.getHost() + "/ push port " + server.getPushPort()
                + ", server id " + SERVER_ID);
        Thread.currentThread().join();
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String action = path.startsWith("/api/") ? path.substring(5) : path;
            Map<String, Object> reply = route(ex, action, query(ex.getRequestURI().getRawQuery()));
            if (reply != null) {
                sendJson(ex, 200, reply);
            }
        } catch (Refusal r) {
            sendJson(ex, r.status, Collections.singletonMap("message", r.getMessage()));
        } catch (Exception e) {
            try {
                sendJson(ex, 500, Collections.singletonMap("message", e.toString()));
            } catch (IOException ignored) {
                // The reply had already started.
            }
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> route(HttpExchange ex, String action, Map<String, String> q) throws IOException {
        switch (action) {
            case "signin": return signin(q);
            case "signup": return signup(q);
            case "verify_authentication": return verify(q);
            case "ping": checkDesktop(q); return new LinkedHashMap<String, Object>();
            default: break;
        }
        checkSignature(q);
        switch (action) {
            case "get_server_info": return serverInfo();
            case "get_local_server_info": return localServerInfo();
            case "get_update_info": return updateInfo;
            default: break;
        }
        checkDesktop(q);
        library.scan();
        switch (action) {
            case "list": return list(q);
            case "info": return info(q);
            case "get_storage_info": return reply("storage_left", library.getRoot().getUsableSpace());
            case "get_metadata_counts": return metadataCounts();
            case "get_changed_songs":
                return changed(q, "songs", library.ofKind(MediaLibrary.MUSIC), MediaLibrary.Entry::mtime,
                        library::songJson);
            case "get_changed_photos":
                return changed(q, "photos", library.ofKind(MediaLibrary.PHOTO), MediaLibrary.Entry::mtime,
                        library::photoJson);
            case "get_changed_videos":
                return changed(q, "videos", library.ofKind(MediaLibrary.VIDEO), MediaLibrary.Entry::mtime,
                        library::videoJson);
            case "get_changed_playlists":
                return changed(q, "playlists", library.ofKind(MediaLibrary.PLAYLIST), MediaLibrary.Entry::mtime,
                        library::playlistJson);
            case "get_changed_photo_albums":
                boolean noContent = "true".equals(q.get("no_content"));
                Map<String, String> byFolder = new LinkedHashMap<String, String>(q); // album ids to folder ids
                byFolder.put("start_id", String.valueOf(Math.max(0, num(q, "start_id", 0) - MediaLibrary.ALBUM_IDS)));
                Map<String, Object> albums = changed(byFolder, "albums", library.albums(), library::albumTime,
                        e -> library.albumJson(e, noContent));
                if ("true".equals(q.get("calendar_albums"))) {
                    addCalendarAlbums(albums, q, noContent);
                }
                return albums;
            case "get_photo_album_contents": return albumContents(q);
            case "get_video_nodes": return videoNodes(q);
            case "get_media_info": return mediaInfo(q);
            case "update_file": return updateFile(ex, q);
            case "get_auto_upload_progress": return reply("resume_offset", partialFile(q).length());
            case "store_auto_upload": return storeAutoUpload(ex, q);
            case "download":
            case "stream": sendFile(ex, file(q)); return null;
            case "thumbnail":
            case "preview": sendThumbnail(ex, q, action.equals("preview") ? 960 : 160); return null;
            default: throw new Refusal(404, "Unknown call: " + action);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8).replace("[]", "");
            q.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static long num(Map<String, String> q, String key, long def) {
        String value = q.get(key);
        try {
            return value == null || value.isEmpty() ? def : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Refusal(400, key + " must be a number");
        }
    }

    private static Map<String, Object> reply(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // Central service

    private Map<String, Object> signin(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim();
        String password = q.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            throw new Refusal(422, "Please enter your e-mail address and password.");
        }
        String known = users.getProperty(email + ".password");
        if (known == null) {
            throw new Refusal(422, "No account uses this e-mail address.");
        }
        if (!known.equals(password)) {
            throw new Refusal(422, "Wrong password.");
        }
        return newSession(email);
    }

    private Map<String, Object> signup(Map<String, String> q) {
        String name = q.getOrDefault("name", "").trim();
        String email = q.getOrDefault("email", "").trim();
        String password = q.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw new Refusal(422, "Please fill in your name, e-mail address and password.");
        }
        if (!password.equals(q.get("password_confirmation"))) {
            throw new Refusal(422, "The passwords do not match.");
        }
        synchronized (users) {
            if (users.getProperty(email + ".password") != null) {
                throw new Refusal(422, "This e-mail address is already registered.");
            }
            users.setProperty(email + ".password", password);
            users.setProperty(email + ".name", name);
        }
        return newSession(email);
    }

    private Map<String, Object> verify(Map<String, String> q) {
        String token = q.get("token");
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !session.secret().equals(q.get("secret"))) {
            throw new Refusal(401, "This sign-in is no longer valid.");
        }
        return credentials(token, session);
    }

    private Map<String, Object> newSession(String email) {
        String token = randomHex();
        Session session = new Session(email, randomHex());
        sessions.put(token, session);
        return credentials(token, session);
    }

    private Map<String, Object> credentials(String token, Session session) {
        Map<String, Object> m = reply("token", token);
        m.put("secret", session.secret());
        m.put("email", session.email());
        m.put("name", users.getProperty(session.email() + ".name", session.email()));
        return m;
    }

    private void checkSignature(Map<String, String> q) {
        String token = q.get("token");
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !md5(token + ":" + session.secret() + ":" + q.get("timestamp")).equals(q.get("signature"))) {
            throw new Refusal(401, "not signed in");
        }
    }

    private Map<String, Object> serverInfo() {
        Map<String, Object> m = reply("api_host", getHost());
        m.put("host", "127.0.0.1");
        m.put("port", getPushPort());
        m.put("secret_key", pushSecret);
        return m;
    }

    private Map<String, Object> localServerInfo() {
        List<Object> servers = new ArrayList<Object>();
        if (desktopOnline) {
            library.scan();
            MediaLibrary.Entry root = library.rootEntry();
            Map<String, Object> lan = reply("hosts", Collections.singletonList("127.0.0.1"));
            lan.put("port", getPort());
            Map<String, Object> m = reply("server_id", SERVER_ID);
            m.put("drive_name", root.name());
            m.put("platform", System.getProperty("os.name"));
            m.put("app_version", "2.0");
            m.put("os_version", System.getProperty("os.version"));
            m.put("api_version", desktopApiVersion);
            m.put("deleted", false);
            m.put("visible", true);
            m.put("is_online", true);
            m.put("lan_info", lan);
            m.put("file_info", library.fileJson(root));
            servers.add(m);
        }
        return reply("local_server_infos", servers);
    }

    // Desktop server: metadata

    private void checkDesktop(Map<String, String> q) {
        if (!desktopOnline) {
            throw new Refusal(503, "The desktop server is offline.");
        }
        if (q.containsKey("server_id") && !SERVER_ID.equals(q.get("server_id"))) {
            throw new Refusal(404, "Unknown server " + q.get("server_id"));
        }
    }

    /** The entry named by file_id (the root folder when absent). */
    private MediaLibrary.Entry entry(Map<String, String> q) {
        MediaLibrary.Entry e = q.containsKey("file_id") ? library.get(num(q, "file_id", -1)) : library.rootEntry();
        if (e == null) {
            throw new Refusal(404, "No such file");
        }
        return e;
    }

    private MediaLibrary.Entry file(Map<String, String> q) {
        MediaLibrary.Entry e = entry(q);
        if (e.dir) {
            throw new Refusal(404, "Not a file");
        }
        return e;
    }

    /** Items with id > start_id, in id order, at most size of them (all when size <= 0). */
    private static List<MediaLibrary.Entry> page(List<MediaLibrary.Entry> items, Map<String, String> q, long defSize) {
        long startId = num(q, "start_id", 0);
        long size = num(q, "size", defSize);
        List<MediaLibrary.Entry> result = new ArrayList<MediaLibrary.Entry>();
        items.sort(Comparator.comparingLong(e -> e.id));
        for (MediaLibrary.Entry e : items) {
            if (e.id > startId && (size <= 0 || result.size() < size)) {
                result.add(e);
            }
        }
        return result;
    }

    private static <T> List<Object> json(List<MediaLibrary.Entry> items, Function<MediaLibrary.Entry, T> toJson) {
        List<Object> result = new ArrayList<Object>();
        for (MediaLibrary.Entry e : items) {
            result.add(toJson.apply(e));
        }
        return result;
    }

    private Map<String, Object> list(Map<String, String> q) {
        MediaLibrary.Entry folder = entry(q);
        if (!folder.dir) {
            throw new Refusal(404, "Not a folder");
        }
        return reply("files", json(page(library.children(folder.id), q, 0), library::fileJson));
    }

    private Map<String, Object> info(Map<String, String> q) {
        MediaLibrary.Entry e = entry(q);
        Map<String, Object> m = library.fileJson(e);
        if ("true".equals(q.get("include_ancestors"))) {
            List<Object> ancestors = new ArrayList<Object>();
            for (MediaLibrary.Entry up = library.get(e.parentId); up != null; up = library.get(up.parentId)) {
                ancestors.add(0, library.fileJson(up));
            }
            m.put("ancestors", ancestors);
        }
        return m;
    }

    private Map<String, Object> metadataCounts() {
        Map<String, Object> m = reply("status", 200);
        String[] names = {"songs", "photos", "videos", "playlists"};
        int[] kinds = {MediaLibrary.MUSIC, MediaLibrary.PHOTO, MediaLibrary.VIDEO, MediaLibrary.PLAYLIST};
        for (int i = 0; i < names.length; i++) {
            List<MediaLibrary.Entry> items = library.ofKind(kinds[i]);
            m.put("num_" + names[i], items.size());
            m.put("last_" + names[i], newest(items, MediaLibrary.Entry::mtime));
        }
        List<MediaLibrary.Entry> albums = library.albums();
        m.put("num_albums", albums.size());
        m.put("last_albums", newest(albums, library::albumTime));
        return m;
    }

    private static long newest(List<MediaLibrary.Entry> items, ToLongFunction<MediaLibrary.Entry> time) {
        long newest = 0;
        for (MediaLibrary.Entry e : items) {
            newest = Math.max(newest, time.applyAsLong(e));
        }
        return newest;
    }

    /** A get_changed_* page: items changed at or after mtime (when given), paged by id. */
    private Map<String, Object> changed(Map<String, String> q, String key, List<MediaLibrary.Entry> items,
            ToLongFunction<MediaLibrary.Entry> time, Function<MediaLibrary.Entry, Map<String, Object>> toJson) {
        long since = num(q, "mtime", 0);
        items.removeIf(e -> time.applyAsLong(e) < since);
        Map<String, Object> m = reply("status", 200);
        m.put("last_synced", library.scanTime());
        m.put(key, json(page(items, q, 0), toJson));
        return m;
    }

    /** Adds the calendar albums (ids above every file id) to a get_changed_photo_albums page. */
    @SuppressWarnings("unchecked")
    private void addCalendarAlbums(Map<String, Object> page, Map<String, String> q, boolean noContent) {
        List<Object> albums = (List<Object>) page.get("albums");
        long size = num(q, "size", 0);
        for (Map.Entry<Long, List<MediaLibrary.Entry>> c : library.calendarAlbums().entrySet()) {
            Map<String, Object> album = library.calendarJson(c.getKey(), c.getValue(), noContent);
            if (c.getKey() > num(q, "start_id", 0) && (long) album.get("latest_timestamp") >= num(q, "mtime", 0)
                    && (size <= 0 || albums.size() < size)) {
                albums.add(album);
            }
        }
    }

    private Map<String, Object> albumContents(Map<String, String> q) {
        long id = num(q, "album_id", -1);
        MediaLibrary.Entry album = id < MediaLibrary.CALENDAR_IDS ? library.get(id - MediaLibrary.ALBUM_IDS) : null;
        List<MediaLibrary.Entry> items = album != null && album.dir ? library.photosIn(album.id)
                : library.calendarAlbums().get(id);
        if (items == null) {
            throw new Refusal(404, "No such album");
        }
        List<MediaLibrary.Entry> photos = page(items, q, 200);
        Map<String, Object> m = reply("status", 200);
        m.put("guid", q.getOrDefault("guid", "album-" + id));
        m.put("next_id", photos.isEmpty() ? num(q, "start_id", 0) : photos.get(photos.size() - 1).id);
        m.put("metadata", json(photos, e -> reply("data", library.photoJson(e))));
        return m;
    }

    private Map<String, Object> videoNodes(Map<String, String> q) {
        long parentId = num(q, "parent_id", 0);
        MediaLibrary.Entry parent = parentId > 0 ? library.get(parentId) : library.rootEntry();
        if (parent == null || !parent.dir) {
            throw new Refusal(404, "No such video folder");
        }
        return reply("children", json(library.videoNodes(parent.id), library::videoJson));
    }

    private Map<String, Object> mediaInfo(Map<String, String> q) {
        MediaLibrary.Entry e = file(q);
        String extension = MediaLibrary.extension(e.file.getName());
        Map<String, Object> m = reply("target_format", extension);
        m.put("target_extension", extension);
        m.put("needs_transcode", false);
        m.put("can_open", true);
        m.put("is_drm", false);
        if (e.kind == MediaLibrary.VIDEO) {
            m.put("video_info", library.videoJson(e));
        }
        return m;
    }

    // Desktop server: uploads

    private File stagingDir(String name) {
        File dir = new File(library.getRoot(), ".standin/" + name);
        dir.mkdirs();
        return dir;
    }

    private static String boundary(HttpExchange ex) {
        String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            throw new Refusal(400, "A multipart/form-data body is expected");
        }
        return boundary;
    }

    private Map<String, Object> uploaded(File target) {
        library.scan();
        return reply("file_info", library.fileJson(library.byPath(library.relativePath(target))));
    }

    /** Writes the "file" part to path (a file path, or a folder to put the part's file name in). */
    private Map<String, Object> updateFile(HttpExchange ex, Map<String, String> q) throws IOException {
        String path = q.getOrDefault("path", "");
        Path root = library.getRoot().toPath();
        Path target = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.isEmpty() || !target.startsWith(root) || ("/" + root.relativize(target)).contains("/.")) {
            throw new Refusal(400, "Bad path: " + path);
        }
        File temp = File.createTempFile("upload", ".part", stagingDir("tmp"));
        try {
            String fileName;
            try (OutputStream out = new FileOutputStream(temp)) {
                fileName = Multipart.copyPart(ex.getRequestBody(), boundary(ex), "file", out);
            }
            if (fileName == null) {
                throw new Refusal(400, "No file part");
            }
            long length = num(q, "length", -1);
            if (length >= 0 && temp.length() != length) {
                throw new Refusal(400, "Received " + temp.length() + " of " + length + " bytes");
            }
            if (path.endsWith("/") || Files.isDirectory(target)) {
                target = target.resolve(new File(fileName).getName());
            }
            Files.createDirectories(target.getParent());
            Files.move(temp.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
        return uploaded(target.toFile());
    }

    /** Where the bytes of an unfinished auto-upload (by name and full length) are kept. */
    private File partialFile(Map<String, String> q) {
        if (!"$photo".equals(q.get("location"))) {
            throw new Refusal(400, "Only the $photo location is supported");
        }
        String name = new File(q.getOrDefault("file_name", "")).getName();
        if (name.isEmpty() || name.startsWith(".")) {
            throw new Refusal(400, "Bad file_name");
        }
        return new File(stagingDir("partial"), num(q, "length", -1) + "-" + name);
    }

    /** Appends the "file" part at resume_offset; a complete file moves into the auto-upload folder. */
    private Map<String, Object> storeAutoUpload(HttpExchange ex, Map<String, String> q) throws IOException {
        File partial = partialFile(q);
        long length = num(q, "length", -1);
        long offset = num(q, "resume_offset", 0);
        if (offset > partial.length()) {
            throw new Refusal(409, "resume_offset " + offset + " is past the " + partial.length() + " bytes received");
        }
        try (RandomAccessFile raf = new RandomAccessFile(partial, "rw")) {
            raf.setLength(offset);
        }
        String fileName;
        try (OutputStream out = new FileOutputStream(partial, true)) {
            fileName = Multipart.copyPart(ex.getRequestBody(), boundary(ex), "file", out);
        }
        if (fileName == null || (length >= 0 && partial.length() != length)) {
            long received = partial.length();
            if (length >= 0 && received > length) {
                partial.delete();
            }
            throw new Refusal(400, "Received " + received + " of " + length + " bytes");
        }
        File target = new File(new File(library.getRoot(), AUTO_UPLOAD_FOLDER), new File(q.get("file_name")).getName());
        Files.createDirectories(target.getParentFile().toPath());
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        target.setLastModified(num(q, "last_modified", System.currentTimeMillis()));
        return uploaded(target);
    }

    // Desktop server: resources

    /** The file's bytes; a Range header gives 206 with that part. */
    private static void sendFile(HttpExchange ex, MediaLibrary.Entry e) throws IOException {
        long length = e.file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\s*\\d*\\s*-\\s*\\d*\\s*(,.*)?")) {
            String[] spec = range.substring(6).split(",")[0].split("-", 2);
            String first = spec[0].trim();
            String last = spec[1].trim();
            if (first.isEmpty() && !last.isEmpty()) {
                from = Math.max(0, length - Long.parseLong(last));
            } else if (!first.isEmpty()) {
                from = Long.parseLong(first);
                to = last.isEmpty() ? to : Math.min(to, Long.parseLong(last));
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                throw new Refusal(416, "Range not satisfiable");
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", MediaLibrary.mimeType(e.file.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        ex.sendResponseHeaders(status, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(e.file, "r")) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            OutputStream out = ex.getResponseBody();
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n) {
                out.write(buf, 0, n);
            }
        }
    }

    /** An image scaled down (aspect kept) to fit max_width x max_height; 404 for anything else. */
    private void sendThumbnail(HttpExchange ex, Map<String, String> q, int defaultSize) throws IOException {
        if (q.containsKey("video_node_id") && !q.containsKey("file_id")) {
            throw new Refusal(404, "No thumbnail for video folders");
        }
        MediaLibrary.Entry e = file(q);
        BufferedImage image = e.kind == MediaLibrary.PHOTO ? ImageIO.read(e.file) : null;
        if (image == null) {
            throw new Refusal(404, "No thumbnail for " + e.file.getName());
        }
        double scale = Math.min(1, Math.min(num(q, "max_width", defaultSize) / (double) image.getWidth(),
                num(q, "max_height", defaultSize) / (double) image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        boolean jpeg = MediaLibrary.mimeType(e.file.getName()).equals("image/jpeg");
        BufferedImage thumb = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(thumb, jpeg ? "jpg" : "png", bytes);
        ex.getResponseHeaders().set("Content-Type", jpeg ? "image/jpeg" : "image/png");
        ex.sendResponseHeaders(200, bytes.size());
        bytes.writeTo(ex.getResponseBody());
    }

    // Helpers

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
