// Stand-in (not the real thing): part of a small replacement for the central sign-in service and the user's desktop media server; see StandInServer and README.md.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Part of the stand-in server (see StandInServer): the desktop server's view of a real media
 * folder. Each scan walks the folder; ids are handed out in path order when a path is first
 * seen and never change. Names starting with "." are skipped. JSON shapes follow what the app
 * parses (ZumoFile, ZumoSong, ZumoPhoto, ZumoVideo, ZumoPlaylist, ZumoPhotoAlbum).
 */
final class MediaLibrary {
    static final int MUSIC = 0, PHOTO = 1, VIDEO = 2, DOCUMENT = 3, OTHER = 4;
    static final int PLAYLIST = 5;
    private static final List<String> SONGS = Arrays.asList("mp3", "m4a", "ogg", "wav", "flac");
    private static final List<String> PHOTOS = Arrays.asList("jpg", "jpeg", "png", "gif");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "m4v", "3gp", "mkv", "avi");
    private static final List<String> DOCUMENTS = Arrays.asList("txt", "pdf", "doc", "docx", "rtf", "odt",
            "xls", "xlsx", "ppt", "pptx", "htm", "html");
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(Map.entry("mp3", "audio/mpeg"),
            Map.entry("m4a", "audio/mp4"), Map.entry("ogg", "audio/ogg"), Map.entry("wav", "audio/wav"),
            Map.entry("flac", "audio/flac"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("png", "image/png"), Map.entry("gif", "image/gif"), Map.entry("mp4", "video/mp4"),
            Map.entry("m4v", "video/mp4"), Map.entry("3gp", "video/3gpp"), Map.entry("mkv", "video/x-matroska"),
            Map.entry("avi", "video/x-msvideo"), Map.entry("m3u", "audio/x-mpegurl"), Map.entry("txt", "text/plain"),
            Map.entry("pdf", "application/pdf"));
    private static final Pattern TRACK = Pattern.compile("^(\\d{1,3})(?:\\s*[-._]\\s*|\\s+)(.+)$");

    /** One file or folder; width, height and length are probed once per size and mtime. */
    final class Entry {
        final long id;
        final long parentId;
        final String path;
        final File file;
        final boolean dir;
        final long size;
        final long modifiedMs;
        final int kind;
        int width;
        int height;
        int length;

        Entry(long id, long parentId, String path, File file) {
            this.id = id;
            this.parentId = parentId;
            this.path = path;
            this.file = file;
            dir = file.isDirectory();
            size = dir ? 0 : file.length();
            modifiedMs = file.lastModified();
            kind = dir ? OTHER : kindOf(file.getName());
        }

        long mtime() {
            return modifiedMs / 1000;
        }

        String name() {
            return path.isEmpty() ? root.getName() : file.getName();
        }

        int category() {
            return kind == PLAYLIST ? OTHER : kind;
        }
    }

    private final File root;
    private final String serverId;
    private final Map<String, Long> ids = new HashMap<String, Long>();
    private final Map<String, Entry> known = new HashMap<String, Entry>();
    private long nextId = 1;
    private long scanTime;
    private List<Entry> entries = new ArrayList<Entry>();
    private Map<Long, Entry> byId = new HashMap<Long, Entry>();

    MediaLibrary(File root, String serverId) {
        this.root = root;
        this.serverId = serverId;
    }

    File getRoot() {
        return root;
    }

    /** When the last scan started (seconds): a later change has at least this mtime. */
    synchronized long scanTime() {
        return scanTime;
    }

    static int kindOf(String name) {
        String ext = extension(name);
        return SONGS.contains(ext) ? MUSIC : PHOTOS.contains(ext) ? PHOTO : VIDEOS.contains(ext) ? VIDEO
                : ext.equals("m3u") ? PLAYLIST : DOCUMENTS.contains(ext) ? DOCUMENT : OTHER;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Walks the folder again, keeping ids and probed metadata of unchanged files. */
    synchronized void scan() {
        scanTime = System.currentTimeMillis() / 1000;
        List<Entry> found = new ArrayList<Entry>();
        walk(root, "", -1, found);
        Map<Long, Entry> index = new HashMap<Long, Entry>();
        for (Entry e : found) {
            index.put(e.id, e);
        }
        known.values().retainAll(new HashSet<Entry>(found));
        entries = found;
        byId = index;
    }

    private void walk(File file, String path, long parentId, List<Entry> found) {
        Long id = ids.get(path);
        if (id == null) {
            id = nextId++;
            ids.put(path, id);
        }
        Entry entry = known.get(path);
        if (entry == null || entry.dir != file.isDirectory() || entry.modifiedMs != file.lastModified()
                || (!entry.dir && entry.size != file.length())) {
            entry = new Entry(id, parentId, path, file);
            probe(entry);
            known.put(path, entry);
        }
        found.add(entry);
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (!child.getName().startsWith(".")) {
                walk(child, path.isEmpty() ? child.getName() : path + "/" + child.getName(), id, found);
            }
        }
    }

    synchronized Entry get(long id) {
        return byId.get(id);
    }

    synchronized Entry rootEntry() {
        return entries.get(0);
    }

    synchronized Entry byPath(String path) {
        Long id = ids.get(path);
        return id == null ? null : byId.get(id);
    }

    String relativePath(File file) {
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    synchronized List<Entry> children(long parentId) {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry e : entries) {
            if (e.parentId == parentId) {
                result.add(e);
            }
        }
        return result;
    }

    synchronized List<Entry> ofKind(int kind) {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry e : entries) {
            if (!e.dir && e.kind == kind) {
                result.add(e);
            }
        }
        return result;
    }

    /** Folders that hold photos directly; each is one photo album. */
    synchronized List<Entry> albums() {
        Set<Long> folders = new HashSet<Long>();
        for (Entry photo : ofKind(PHOTO)) {
            folders.add(photo.parentId);
        }
        List<Entry> result = new ArrayList<Entry>();
        for (Entry e : entries) {
            if (folders.contains(e.id)) {
                result.add(e);
            }
        }
        return result;
    }

    List<Entry> photosIn(long albumId) {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry e : children(albumId)) {
            if (!e.dir && e.kind == PHOTO) {
                result.add(e);
            }
        }
        return result;
    }

    /** Folder album ids: an album is a record of its own, so its id is not its folder's file id. */
    static final long ALBUM_IDS = 1L << 32;

    static long albumId(Entry folder) {
        return ALBUM_IDS + folder.id;
    }

    /** Calendar album ids start here, above every file id: even for a day of photos, odd for videos. */
    static final long CALENDAR_IDS = 1L << 40;

    /** The photos or videos of each calendar album (one per day of modification), by album id. */
    synchronized Map<Long, List<Entry>> calendarAlbums() {
        Map<Long, List<Entry>> result = new TreeMap<Long, List<Entry>>();
        for (Entry e : entries) {
            if (!e.dir && (e.kind == PHOTO || e.kind == VIDEO)) {
                long id = CALENDAR_IDS + Math.floorDiv(e.modifiedMs, 86400000L) * 2 + (e.kind == VIDEO ? 1 : 0);
                result.computeIfAbsent(id, k -> new ArrayList<Entry>()).add(e);
            }
        }
        return result;
    }

    /** The newest mtime (seconds) of an album: its folder or any of its photos. */
    long albumTime(Entry album) {
        long newest = album.mtime();
        for (Entry photo : photosIn(album.id)) {
            newest = Math.max(newest, photo.mtime());
        }
        return newest;
    }

    /** Folders below parentId that hold videos somewhere inside, then the videos in it. */
    synchronized List<Entry> videoNodes(long parentId) {
        Set<Long> withVideos = new HashSet<Long>();
        for (Entry video : ofKind(VIDEO)) {
            for (Entry up = byId.get(video.parentId); up != null; up = byId.get(up.parentId)) {
                withVideos.add(up.id);
            }
        }
        List<Entry> result = new ArrayList<Entry>();
        for (Entry e : children(parentId)) {
            if (e.dir ? withVideos.contains(e.id) : e.kind == VIDEO) {
                result.add(e);
            }
        }
        return result;
    }

    // JSON objects

    Map<String, Object> fileJson(Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("server_id", serverId);
        m.put("local_server_file_id", e.id);
        m.put("local_server_parent_id", e.parentId);
        m.put("local_modified", e.mtime());
        m.put("size", e.size);
        m.put("name", e.name());
        m.put("category", e.category());
        m.put("type", e.dir ? "folder" : "file");
        return m;
    }

    private Map<String, Object> media(Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("deleted", false);
        m.put("file_info", fileJson(e));
        return m;
    }

    Map<String, Object> songJson(Entry e) {
        Map<String, Object> m = media(e);
        String[] segments = e.path.split("/");
        String base = e.file.getName().replaceFirst("\\.[^.]*$", "");
        Matcher track = TRACK.matcher(base);
        m.put("title", track.matches() ? track.group(2) : base);
        m.put("track", track.matches() ? Integer.parseInt(track.group(1)) : 0);
        m.put("artist", segments.length >= 3 ? segments[segments.length - 3] : "Unknown Artist");
        m.put("album", segments.length >= 2 ? segments[segments.length - 2] : root.getName());
        m.put("genre", "Unknown");
        m.put("length", e.length);
        return m;
    }

    Map<String, Object> photoJson(Entry e) {
        Map<String, Object> m = media(e);
        Entry folder = get(e.parentId);
        m.put("date_taken", e.mtime());
        m.put("width", e.width);
        m.put("height", e.height);
        m.put("mime_type", mimeType(e.file.getName()));
        m.put("album", folder.name());
        m.put("album_id", albumId(folder));
        m.put("can_open", true);
        if (e.kind == VIDEO) {
            m.put("length", e.length);
        }
        return m;
    }

    Map<String, Object> videoJson(Entry e) {
        Map<String, Object> m = media(e);
        m.put("parent_id", e.parentId);
        m.put("relative_path", e.path);
        m.put("date_taken", e.mtime());
        if (e.dir) {
            m.put("num_children", videoNodes(e.id).size());
        } else {
            m.put("width", e.width);
            m.put("height", e.height);
            m.put("length", e.length);
            m.put("can_open", true);
        }
        return m;
    }

    Map<String, Object> playlistJson(Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("name", e.file.getName().replaceFirst("\\.[^.]*$", ""));
        m.put("deleted", false);
        m.put("truncated", false);
        List<Long> tracks = new ArrayList<Long>();
        Path folder = e.file.toPath().getParent();
        List<String> lines = new ArrayList<String>();
        for (Charset charset : new Charset[] {StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1}) {
            try {
                lines = Files.readAllLines(e.file.toPath(), charset);
                break;
            } catch (IOException ex) {
                // Not this encoding (or unreadable): try the next one.
            }
        }
        for (String line : lines) {
            line = line.trim().replace('\\', '/');
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Path target = line.startsWith("/") && !new File(line).exists()
                    ? root.toPath().resolve(line.substring(1)) : folder.resolve(line);
            target = target.normalize();
            Entry song = target.startsWith(root.toPath()) ? byPath(relativePath(target.toFile())) : null;
            if (song != null && !song.dir && song.kind == MUSIC) {
                tracks.add(song.id);
            }
        }
        m.put("tracks", tracks);
        return m;
    }

    Map<String, Object> albumJson(Entry folder, boolean noContent) {
        List<Entry> photos = photosIn(folder.id);
        List<Long> photoIds = new ArrayList<Long>();
        long earliest = Long.MAX_VALUE;
        for (Entry photo : photos) {
            photoIds.add(photo.id);
            earliest = Math.min(earliest, photo.mtime());
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", albumId(folder));
        m.put("folder_id", folder.id);
        m.put("name", folder.name());
        m.put("album_application", "Folder");
        m.put("deleted", false);
        m.put("truncated", false);
        m.put("album_size", photos.size());
        m.put("cover_file_id", photoIds.get(0));
        m.put("earliest_timestamp", earliest);
        m.put("latest_timestamp", albumTime(folder));
        if (!noContent) {
            m.put("photos", photoIds);
        }
        return m;
    }

    Map<String, Object> calendarJson(long id, List<Entry> items, boolean noContent) {
        List<Long> ids = new ArrayList<Long>();
        long earliest = Long.MAX_VALUE, latest = 0;
        for (Entry e : items) {
            ids.add(e.id);
            earliest = Math.min(earliest, e.mtime());
            latest = Math.max(latest, e.mtime());
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("name", LocalDate.ofEpochDay((id - CALENDAR_IDS) / 2).toString());
        m.put("album_application", id % 2 == 0 ? "Calendar" : "VCalendar");
        m.put("deleted", false);
        m.put("truncated", false);
        m.put("album_size", items.size());
        m.put("cover_file_id", ids.get(0));
        m.put("earliest_timestamp", earliest);
        m.put("latest_timestamp", latest);
        if (!noContent) {
            m.put("photos", ids);
        }
        return m;
    }

    static String mimeType(String name) {
        return MIME_TYPES.getOrDefault(extension(name), "application/octet-stream");
    }

    // Probing: image size through ImageIO, duration and size from MP4 'mvhd'/'tkhd' boxes.

    private static void probe(Entry e) {
        String ext = extension(e.file.getName());
        try {
            if (!e.dir && e.kind == PHOTO) {
                try (ImageInputStream in = ImageIO.createImageInputStream(e.file)) {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                    if (readers.hasNext()) {
                        ImageReader reader = readers.next();
                        reader.setInput(in);
                        e.width = reader.getWidth(0);
                        e.height = reader.getHeight(0);
                        reader.dispose();
                    }
                }
            } else if (!e.dir && Arrays.asList("mp4", "m4v", "m4a", "3gp").contains(ext)) {
                try (RandomAccessFile in = new RandomAccessFile(e.file, "r")) {
                    readBoxes(in, 0, in.length(), e);
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Not a readable image or MP4: the sizes stay 0.
        }
    }

    private static void readBoxes(RandomAccessFile in, long start, long end, Entry e) throws IOException {
        for (long pos = start; pos + 8 <= end; ) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.ISO_8859_1);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            if (name.equals("moov") || name.equals("trak")) {
                readBoxes(in, pos + header, Math.min(end, pos + size), e);
            } else if (name.equals("mvhd")) {
                boolean v1 = in.readInt() >>> 24 == 1;
                in.skipBytes(v1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = v1 ? in.readLong() : in.readInt() & 0xffffffffL;
                e.length = timescale > 0 ? (int) (duration / timescale) : 0;
            } else if (name.equals("tkhd") && e.width == 0) {
                boolean v1 = in.readInt() >>> 24 == 1;
                in.skipBytes((v1 ? 32 : 20) + 52);
                e.width = in.readInt() >>> 16;
                e.height = in.readInt() >>> 16;
            }
            pos += size;
        }
    }
}
