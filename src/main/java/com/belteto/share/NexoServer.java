/*
 * Runs a small HTTP/1.1 server on the Android device so another device that knows the shared code
 * can send files and text to it, and browse and download what is in its receive folder. start
 * binds a free port, and a background accept loop hands each connection to handle on the cached
 * thread pool. handle parses the request itself, checks the code and dispatches on method and
 * path. An upload begins with /api/offer, which asks the Callback for approval and issues a
 * transfer id. /api/upload then writes into a ".nexo-part" file tracked in partialFiles, so an
 * interrupted upload can resume from the offset that /api/upload-status reports, and the file is
 * renamed once it is complete.
 */
package com.belteto.share;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NexoServer implements Closeable {
    /**
     * Every method is called on the worker thread serving the request, so approve holds the offer
     * response open until it returns; sharedTree may return null, which makes root fall back to a
     * Downloads folder.
     */
    interface Callback {
        boolean approve(JSONObject device, JSONArray files, long totalSize);
        void textReceived(JSONObject device, String text);
        void received(String name, long size);
        Uri sharedTree();
    }

    private final Context context;
    private final String deviceId;
    /**
     * Compared case-insensitively with the code query parameter on /connect and with the
     * X-Nexo-Code header on every other route.
     */
    private final String code;
    private final Callback callback;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * An id is added only when an offer is approved; upload and upload-status answer 404 for any
     * id not in this set.
     */
    private final Set<String> acceptedTransfers = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by partialKey(transferId, relativePath); an entry is created on a file's first chunk
     * and removed only after a successful rename, so a failed chunk leaves it for resuming.
     */
    private final Map<String, PartialFile> partialFiles = new ConcurrentHashMap<>();
    private ServerSocket server;
    /**
     * Volatile because close writes it on another thread while the accept loop reads it.
     */
    private volatile boolean running;

    NexoServer(Context context, String deviceId, String code, Callback callback) {
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        this.code = code;
        this.callback = callback;
    }

    /**
     * Binding port 0 lets the system pick a free port, which is returned so the caller can
     * advertise it; running is set before the loop is submitted so the loop does not exit at once.
     */
    int start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(0));
        running = true;
        workers.execute(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    // Each read on this socket gives up after 70 seconds, so a stalled client
                    // releases its worker thread.
                    socket.setSoTimeout(70_000);
                    workers.execute(() -> handle(socket));
                } catch (IOException error) {
                    // close sets running to false before closing the socket, so the exception this
                    // makes accept throw is not printed.
                    if (running) error.printStackTrace();
                }
            }
        });
        return server.getLocalPort();
    }

    private void handle(Socket socket) {
        try (Socket client = socket;
             BufferedInputStream in = new BufferedInputStream(client.getInputStream());
             BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream())) {
            try {
                String requestLine = readLine(in);
                if (requestLine == null) return;
                // The limit of 3 keeps the protocol version in the last part; parts[1] is the
                // request target.
                String[] parts = requestLine.split(" ", 3);
                if (parts.length < 2) return;
                Map<String, String> headers = new HashMap<>();
                String line;
                // Headers end at the first blank line; names are lowercased, so all lookups below
                // use lowercase keys, and a repeated header keeps its last value.
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int separator = line.indexOf(':');
                    if (separator > 0) headers.put(line.substring(0, separator).trim().toLowerCase(Locale.ROOT), line.substring(separator + 1).trim());
                }
                String method = parts[0];
                // A malformed target makes URI.create throw, and the inner catch turns that into a
                // 500 answer.
                URI uri = URI.create(parts[1]);
                String path = uri.getPath();
                long contentLength = parseLong(headers.get("content-length"), 0);
                // /connect is handled before the header check so a browser can confirm the code
                // from the query string alone; a wrong code gets a 403 page.
                if ("GET".equals(method) && "/connect".equals(path)) {
                    boolean ok = code.equalsIgnoreCase(query(uri.getRawQuery(), "code"));
                    html(out, ok ? 200 : 403, ok
                            ? "<!doctype html><meta name=\"viewport\" content=\"width=device-width\"><title>Nexo</title>"
                            + "<style>body{font:20px system-ui;background:#090d1a;color:white;text-align:center;padding:42px}"
                            + "b{color:#a899ff}</style><h1>Nexo</h1><p>Android найден. Открой Nexo на другом устройстве и отправляй файлы.</p>"
                            + "<b>Подключение подтверждено</b>"
                            : "<h1>Неверный или устаревший код Nexo</h1>");
                    return;
                }
                // All routes below need an X-Nexo-Code header that matches the code; otherwise
                // they get 403.
                if (!code.equalsIgnoreCase(headers.getOrDefault("x-nexo-code", ""))) {
                    json(out, 403, new JSONObject().put("error", "unauthorized"));
                    return;
                }
                if ("GET".equals(method) && "/api/hello".equals(path)) {
                    json(out, 200, new JSONObject()
                            .put("id", deviceId)
                            .put("name", Build.MODEL)
                            .put("platform", "Android")
                            .put("version", BuildConfig.VERSION_NAME)
                            .put("protocol", 2)
                            .put("capabilities", new JSONArray().put("send").put("receive").put("files").put("folders").put("text").put("browse")));
                } else if ("POST".equals(method) && "/api/offer".equals(path)) {
                    // readExactly caps the body at 16,000,000 bytes, and a missing Content-Length
                    // reads an empty body, which the JSON parser then rejects.
                    JSONObject offer = new JSONObject(new String(readExactly(in, contentLength), StandardCharsets.UTF_8));
                    JSONObject device = offer.optJSONObject("device");
                    if (device == null) device = new JSONObject().put("name", "Устройство");
                    JSONArray files = offer.optJSONArray("files");
                    if (files == null) files = new JSONArray();
                    // Negative sizes count as zero and non-object entries are skipped, e.g. sizes
                    // 10, -5 and 20 give a total of 30.
                    long totalSize = 0;
                    for (int index = 0; index < files.length(); index++) {
                        JSONObject file = files.optJSONObject(index);
                        if (file != null) totalSize += Math.max(0, file.optLong("size", 0));
                    }
                    // Free space is checked before the user is asked, so an offer too large for
                    // the disk gets 507 without a prompt.
                    if (!hasSpace(totalSize)) {
                        json(out, 507, new JSONObject().put("error", "not enough disk space"));
                        return;
                    }
                    boolean accepted = callback.approve(device, files, totalSize);
                    // A rejected offer is answered with an empty transferId and nothing is stored.
                    String transferId = accepted ? UUID.randomUUID().toString() : "";
                    if (accepted) acceptedTransfers.add(transferId);
                    json(out, 200, new JSONObject().put("accepted", accepted).put("transferId", transferId));
                } else if ("POST".equals(method) && "/api/upload".equals(path)) {
                    String transferId = headers.getOrDefault("x-nexo-transfer", "");
                    if (!acceptedTransfers.contains(transferId)) {
                        json(out, 404, new JSONObject().put("error", "unknown transfer"));
                        return;
                    }
                    // The path comes from X-Nexo-Relative, else X-Nexo-Name, else "file", and is
                    // URL-decoded, so clients must percent-encode non-ASCII names.
                    String relativePath = decodeHeader(headers.getOrDefault("x-nexo-relative", headers.getOrDefault("x-nexo-name", "file")));
                    long offset = parseLong(headers.get("x-nexo-offset"), 0);
                    // X-Nexo-Total defaults to the body length, so a single-shot upload with no
                    // offset passes receive's range check.
                    long totalSize = parseLong(headers.get("x-nexo-total"), contentLength);
                    ReceiveResult received = receive(transferId, relativePath, in, contentLength, offset, totalSize);
                    // Reported only after the data is written and the file renamed; any earlier
                    // failure becomes a 500 answer instead.
                    callback.received(received.name, received.size);
                    json(out, 200, new JSONObject().put("ok", true).put("size", received.size));
                } else if ("GET".equals(method) && "/api/upload-status".equals(path)) {
                    String transferId = query(uri.getRawQuery(), "transfer");
                    String relativePath = query(uri.getRawQuery(), "path");
                    if (!acceptedTransfers.contains(transferId)) {
                        json(out, 404, new JSONObject().put("error", "unknown transfer"));
                        return;
                    }
                    // The key uses the path string as sent, not the cleaned parts, so the client
                    // must spell the path the same way here as in its uploads; the offset is 0
                    // when no part file exists.
                    PartialFile partial = partialFiles.get(partialKey(transferId, relativePath));
                    long offset = partial == null || partial.document == null ? 0 : partial.document.length();
                    json(out, 200, new JSONObject().put("offset", offset));
                } else if ("POST".equals(method) && "/api/text".equals(path)) {
                    JSONObject body = new JSONObject(new String(readExactly(in, contentLength), StandardCharsets.UTF_8));
                    JSONObject device = body.optJSONObject("device");
                    if (device == null) device = new JSONObject().put("name", "Устройство");
                    String text = body.optString("text", "");
                    // The limit counts UTF-16 chars after the whole body has been read and parsed.
                    if (text.length() > 1_000_000) throw new IOException("text is too large");
                    callback.textReceived(device, text);
                    json(out, 200, new JSONObject().put("ok", true));
                } else if ("GET".equals(method) && "/api/browse".equals(path)) {
                    String relativePath = query(uri.getRawQuery(), "path");
                    json(out, 200, browse(relativePath));
                } else if ("GET".equals(method) && "/api/file".equals(path)) {
                    // sendFile writes its own status line and headers instead of using json.
                    sendFile(out, query(uri.getRawQuery(), "path"));
                } else {
                    json(out, 404, new JSONObject().put("error", "not found"));
                }
            } catch (Exception error) {
                // The connection is still open here, so the client gets the 500 answer.
                json(out, 500, new JSONObject().put("error", String.valueOf(error.getMessage())));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Measures free space on the volume of the app's external files directory, or the internal one
     * when there is none, and keeps a 16 MiB margin: a 100 MiB offer needs 116 MiB available. Any
     * failure returns true, so the offer goes on.
     */
    private boolean hasSpace(long size) {
        try {
            File target = context.getExternalFilesDir(null);
            if (target == null) target = context.getFilesDir();
            StatFs stat = new StatFs(target.getAbsolutePath());
            return stat.getAvailableBytes() >= size + 16L * 1024L * 1024L;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Each request must carry the rest of the file from offset to the end: with a total of 1000
     * and 600 bytes already stored, the body must be exactly 400 bytes.
     */
    private ReceiveResult receive(String transferId, String relativePath, InputStream in, long length, long offset, long totalSize) throws Exception {
        if (totalSize < 0 || offset < 0 || offset + length != totalSize) throw new IOException("invalid resume range");
        String key = partialKey(transferId, relativePath);
        PartialFile partial = partialFiles.get(key);
        DocumentFile base = root();
        String[] parts = safeParts(relativePath);
        // A path that cleans down to nothing is stored as "file".
        if (parts.length == 0) parts = new String[] {"file"};
        if (partial == null) {
            // With no part file on record, only a request starting at 0 may create one.
            if (offset != 0) throw new IOException("resume data is unavailable");
            DocumentFile directory = base;
            // Missing folders are created; an existing entry of the same name that is not a folder
            // makes the upload fail.
            for (int index = 0; index < parts.length - 1; index++) {
                DocumentFile next = directory.findFile(parts[index]);
                if (next == null) next = directory.createDirectory(parts[index]);
                if (next == null || !next.isDirectory()) throw new IOException("cannot create folder");
                directory = next;
            }
            String name = parts[parts.length - 1];
            String finalName = name;
            DocumentFile existing = directory.findFile(finalName);
            int copy = 2;
            // Each candidate is built from the original name, e.g. "a (2).txt", "a (3).txt".
            while (existing != null) {
                int dot = name.lastIndexOf('.');
                finalName = dot > 0 ? name.substring(0, dot) + " (" + copy++ + ")" + name.substring(dot)
                        : name + " (" + copy++ + ")";
                existing = directory.findFile(finalName);
            }
            // Data goes into a ".nexo-part" file so an unfinished upload never takes the final
            // name; that name is kept in PartialFile for the rename.
            DocumentFile target = directory.createFile("application/octet-stream", finalName + ".nexo-part");
            if (target == null) {
                // When creation fails, part files left under this name, including a ".bin"
                // variant, are deleted and creation is tried once more.
                for (String stale : new String[] {finalName + ".nexo-part", finalName + ".nexo-part.bin"}) {
                    DocumentFile document = directory.findFile(stale);
                    if (document != null) document.delete();
                }
                target = directory.createFile("application/octet-stream", finalName + ".nexo-part");
            }
            if (target == null) throw new IOException("cannot create file");
            partial = new PartialFile(target, finalName);
            partialFiles.put(key, partial);
        }
        DocumentFile target = partial.document;
        // The stored length must equal the claimed offset; otherwise appending would put bytes in
        // the wrong place.
        long actualOffset = target.length();
        if (offset != actualOffset) throw new IOException("resume offset changed");
        long complete = actualOffset;
        byte[] buffer = new byte[1024 * 1024];
        // Mode "wa" appends when resuming, and "w" truncates on the first chunk.
        try (OutputStream output = new BufferedOutputStream(context.getContentResolver().openOutputStream(target.getUri(), actualOffset > 0 ? "wa" : "w"))) {
            while (length > 0) {
                // Reads never ask for more than the remaining body length, so no bytes past this
                // request are consumed.
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (count < 0) throw new EOFException("connection interrupted");
                output.write(buffer, 0, count);
                complete += count;
                length -= count;
            }
            output.flush();
        }
        if (complete != totalSize) throw new IOException("file is incomplete");
        // If the rename throws, the entry and the full part file stay, so a retry with offset
        // equal to the total and an empty body reaches the rename again.
        String finished = finishName(target, partial.finalName);
        partialFiles.remove(key);
        announceFile(target);
        return new ReceiveResult(finished, complete);
    }

    /**
     * Tries the desired name, then inserts " (2)" through " (199)" before the last dot, e.g.
     * "a.txt" becomes "a (2).txt"; a name with a leading dot only, like ".env", gets the suffix at
     * the end.
     */
    private String finishName(DocumentFile target, String desiredName) throws IOException {
        if (target.renameTo(desiredName)) return desiredName;
        int dot = desiredName.lastIndexOf('.');
        String base = dot > 0 ? desiredName.substring(0, dot) : desiredName;
        String extension = dot > 0 ? desiredName.substring(dot) : "";
        for (int copy = 2; copy < 200; copy++) {
            String candidate = base + " (" + copy + ")" + extension;
            if (target.renameTo(candidate)) return candidate;
        }
        throw new IOException("cannot finish file");
    }

    /**
     * Only file-scheme URIs, which come from the Downloads fallback in root, are passed to the
     * media scanner; tree URIs are skipped and errors are ignored.
     */
    private void announceFile(DocumentFile target) {
        try {
            Uri uri = target.getUri();
            if (!"file".equals(uri.getScheme()) || uri.getPath() == null) return;
            MediaScannerConnection.scanFile(context, new String[] {uri.getPath()}, null, null);
        } catch (Exception ignored) {}
    }

    /**
     * Each child's path is the request path plus its name, so a client can send it back to browse
     * or /api/file; children without a name are skipped, and folders report size 0.
     */
    private JSONObject browse(String relativePath) throws Exception {
        DocumentFile folder = resolve(relativePath);
        if (!folder.isDirectory()) throw new IOException("not a folder");
        JSONArray items = new JSONArray();
        for (DocumentFile child : folder.listFiles()) {
            String name = child.getName();
            if (name == null) continue;
            String childPath = relativePath == null || relativePath.isEmpty() ? name : relativePath + "/" + name;
            items.put(new JSONObject().put("name", name).put("path", childPath).put("directory", child.isDirectory()).put("size", child.isFile() ? child.length() : 0).put("modified", child.lastModified()));
        }
        return new JSONObject().put("path", relativePath == null ? "" : relativePath).put("items", items);
    }

    /**
     * Content-Length is taken from the file length before reading, and the name is URL-encoded so
     * the header stays ASCII; URLEncoder writes spaces as "+".
     */
    private void sendFile(OutputStream output, String relativePath) throws Exception {
        DocumentFile file = resolve(relativePath);
        if (!file.isFile()) throw new IOException("not a file");
        long length = file.length();
        String header = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + length
                + "\r\nX-Nexo-Name: " + URLEncoder.encode(file.getName(), "UTF-8") + "\r\nConnection: close\r\n\r\n";
        output.write(header.getBytes(StandardCharsets.UTF_8));
        try (InputStream input = new BufferedInputStream(context.getContentResolver().openInputStream(file.getUri()))) {
            byte[] buffer = new byte[512 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
        }
        output.flush();
    }

    /**
     * Prefers the tree from the callback, then public Downloads, then a "Received" folder under
     * the app's own Downloads when the public one is not a writable folder; the result must be
     * readable and writable.
     */
    private DocumentFile root() throws IOException {
        Uri tree = callback.sharedTree();
        DocumentFile root = tree == null ? null : DocumentFile.fromTreeUri(context, tree);
        if (root == null) {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloads.exists()) downloads.mkdirs();
            if (!downloads.isDirectory() || !downloads.canWrite()) {
                downloads = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Received");
                if (!downloads.exists() && !downloads.mkdirs()) throw new IOException("cannot create Nexo receive folder");
            }
            root = DocumentFile.fromFile(downloads);
        }
        if (!root.canRead() || !root.canWrite()) throw new IOException("receive folder is unavailable");
        return root;
    }

    /**
     * An empty path resolves to the root; a missing component throws FileNotFoundException, which
     * handle reports as a 500.
     */
    private DocumentFile resolve(String relativePath) throws IOException {
        DocumentFile directory = root();
        for (String part : safeParts(relativePath)) {
            DocumentFile child = directory.findFile(part);
            if (child == null) throw new FileNotFoundException(relativePath);
            directory = child;
        }
        return directory;
    }

    /**
     * Backslashes become slashes, each segment is trimmed, and empty and "." segments are dropped,
     * e.g. "dir\sub/./f.txt" gives dir, sub and f.txt; ".." or a NUL char rejects the whole path.
     */
    private String[] safeParts(String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty()) return new String[0];
        ArrayList<String> result = new ArrayList<>();
        for (String raw : relativePath.replace('\\', '/').split("/")) {
            String part = raw.trim();
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part) || part.indexOf('\0') >= 0) throw new IOException("invalid path");
            result.add(part.replace("/", "_"));
        }
        return result.toArray(new String[0]);
    }

    /**
     * Rejects negative lengths and lengths over 16,000,000 before allocating, so the int cast of
     * length cannot overflow; an early end of stream throws EOFException.
     */
    private static byte[] readExactly(InputStream input, long length) throws IOException {
        if (length < 0 || length > 16_000_000L) throw new IOException("request is too large");
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) length);
        byte[] buffer = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            int count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (count < 0) throw new EOFException();
            output.write(buffer, 0, count);
            remaining -= count;
        }
        return output.toByteArray();
    }

    /**
     * Returns the text before CRLF without the CR; a lone LF does not end a line. At end of stream
     * it returns null if nothing was read, else the partial line; more than 16 KiB throws.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        int current;
        while ((current = input.read()) >= 0) {
            if (previous == '\r' && current == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.UTF_8);
            }
            line.write(current);
            previous = current;
            if (line.size() > 16 * 1024) throw new IOException("header is too large");
        }
        return line.size() == 0 ? null : line.toString("UTF-8");
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars; the reason phrase is "OK" below 300 and
     * "Error" otherwise.
     */
    private static void json(OutputStream output, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String reason = status < 300 ? "OK" : "Error";
        String headers = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.UTF_8));
        output.write(bytes);
        output.flush();
    }

    private static void html(OutputStream output, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = status < 300 ? "OK" : "Error";
        String headers = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.UTF_8));
        output.write(bytes);
        output.flush();
    }

    /**
     * URLDecoder also turns "+" into a space; on malformed escapes the raw value is returned.
     */
    private static String decodeHeader(String value) {
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception error) { return value; }
    }

    /**
     * The first matching parameter wins; a name with no "=" yields an empty value, and a missing
     * query yields an empty string.
     */
    private static String query(String raw, String wanted) {
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            if (wanted.equals(decodeHeader(name))) return decodeHeader(separator >= 0 ? pair.substring(separator + 1) : "");
        }
        return "";
    }

    /**
     * The newline separates id from path so they cannot run together in the key.
     */
    private static String partialKey(String transferId, String path) { return transferId + "\n" + path; }

    /**
     * Null or non-numeric input gives the fallback; negative numbers are returned as parsed.
     */
    private static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value); } catch (Exception error) { return fallback; }
    }

    @Override
    public void close() {
        running = false;
        try { server.close(); } catch (Exception ignored) {}
        workers.shutdownNow();
    }

    /**
     * Holds the name the file ended up with after renaming and the number of bytes it holds.
     */
    static final class ReceiveResult {
        final String name;
        final long size;

        ReceiveResult(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * document is the ".nexo-part" file being filled; finalName is the name chosen when it was
     * created, used by finishName.
     */
    static final class PartialFile {
        final DocumentFile document;
        final String finalName;

        PartialFile(DocumentFile document, String finalName) {
            this.document = document;
            this.finalName = finalName;
        }
    }
}
