/*
 * Stand-in for the app's backend and its qiniu cloud storage, which can't be reached here.
 * One small HTTP server on 127.0.0.1 that does both jobs with its own in-memory state:
 * - the app's endpoints: POST form parameters to "/<Name>.ashx", JSON {"code","des","result","ext"...} back
 *   (see Backend.java);
 * - the qiniu upload protocol as qiniu-android-sdk 7.3.15 speaks it: the form upload (POST / multipart) and
 *   the resumable one (mkblk / bput / mkfile), and GET /<key> serving the stored files back.
 * Start it: `java -cp <classes>:fastjson.jar standin.StandInServer [port]` (default 8090; it prints its base
 * URL), or `new StandInServer(0).start()` in a test; then point the app at it with the system properties
 * photo.base_url=http://127.0.0.1:PORT/ and photo.upload_host=127.0.0.1:PORT (read by iutil.HttpUtils).
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private static final String ACCESS_KEY = "standin-ak";
    private static final byte[] SECRET_KEY = "standin-sk".getBytes(StandardCharsets.UTF_8);
    private static final int BLOCK_SIZE = 4 * 1024 * 1024; // qiniu's fixed block size (etag)

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Backend backend = new Backend(this);
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();
    private final AtomicInteger blockSeq = new AtomicInteger();

    /** A block of the resumable upload: declared size and the chunks received so far. */
    private static class Block {
        final int size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Block(int size) {
            this.size = size;
        }
    }

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("Stand-in server running at " + server.baseUrl());
        System.out.println("App settings: -Dphoto.base_url=" + server.baseUrl()
                + " -Dphoto.upload_host=127.0.0.1:" + server.getPort());
    }

    public void start() {
        http.start();
        log("started at " + baseUrl());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- test hooks ----

    /** The last SMS code made for this phone (printed to the log instead of sent), or null. */
    public String lastCode(String phone) {
        return backend.lastCode(phone);
    }

    /** The prompt the picture folder list carries (empty by default) and its ad mode (1: folders open the prompt). */
    public void setPrompt(String content, String title, String button, String url, int adMode) {
        backend.setPrompt(content, title, button, url, adMode);
    }

    public void setAdmin(String userId) {
        backend.setAdmin(userId);
    }

    /** Sets a user's free space in KB. */
    public void setAvailable(String userId, long kb) {
        backend.setAvailable(userId, kb);
    }

    /** The bytes stored under this key, or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    /** The user's record as the app sees it (plus Phone), or null for an unknown id. */
    public Map<String, Object> user(String id) {
        return backend.user(id);
    }

    // ---- shared with Backend ----

    boolean hasObject(String key) {
        return key != null && objects.containsKey(key);
    }

    /** An upload token in qiniu's form: AK:SIGN:urlsafe_base64(policy), valid for an hour. */
    String makeUpToken(String bucket) {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = b64(("{\"scope\":\"" + bucket + "\",\"deadline\":" + deadline + "}")
                .getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    static void log(String line) {
        System.out.println("[standin] " + line);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod())) {
                // GET requests are answered from the same in-memory map and port that take the
                // uploads, while the qiniu service serves stored files from a bucket's download
                // domain rather than from its upload host.
                byte[] data = objects.get(path.substring(1));
                log("GET " + path + (data == null ? " -> 404" : " -> " + data.length + " bytes"));
                if (data == null) {
                    sendJson(ex, 404, error("no such file or directory"));
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    send(ex, 200, data);
                }
            } else if (!"POST".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, error("method not allowed"));
            } else if (path.endsWith(".ashx")) {
                String name = path.substring(1, path.length() - ".ashx".length());
                JSONObject reply = backend.call(name, formParams(ex, body));
                log("POST " + path + " -> " + (reply == null ? "404" : "code " + reply.get("code")));
                sendJson(ex, reply == null ? 404 : 200, reply == null ? error("no such endpoint") : reply);
            } else if (path.equals("/")) {
                formUpload(ex, body);
            } else if (path.startsWith("/mkblk/") || path.startsWith("/bput/") || path.startsWith("/mkfile/")) {
                resumable(ex, path.substring(1).split("/"), body);
            } else {
                sendJson(ex, 404, error("no such endpoint"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** qiniu form upload: multipart fields token, key, crc32, file. */
    private void formUpload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String tokenError = checkUpToken(text(parts.get("token")));
        byte[] data = parts.get("file");
        if (tokenError != null) {
            sendJson(ex, 401, error(tokenError));
            return;
        }
        if (data == null) {
            sendJson(ex, 400, error("file is missing"));
            return;
        }
        if (parts.containsKey("crc32") && Long.parseLong(text(parts.get("crc32"))) != crc32(data)) {
            sendJson(ex, 406, error("crc32 not match"));
            return;
        }
        String hash = etag(data);
        String key = parts.containsKey("key") ? text(parts.get("key")) : hash;
        // Keys share one map whatever bucket the token's scope names, and an existing key is
        // overwritten without a check. The qiniu service stores into the scoped bucket, and with a
        // scope naming only the bucket it refuses to replace an existing key that has different
        // content.
        objects.put(key, data);
        log("form upload " + key + " (" + data.length + " bytes)");
        sendJson(ex, 200, new JSONObject().fluentPut("key", key).fluentPut("hash", hash));
    }

    /** qiniu resumable upload: mkblk/<size>, bput/<ctx>/<offset>, mkfile/<size>/key/<base64 key>/... */
    private void resumable(HttpExchange ex, String[] seg, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String tokenError = checkUpToken(auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null);
        if (tokenError != null) {
            sendJson(ex, 401, error(tokenError));
            return;
        }
        if (seg[0].equals("mkblk") && seg.length == 2) {
            Block block = new Block(Integer.parseInt(seg[1]));
            // The declared block size is taken as given, with no cap at BLOCK_SIZE; the qiniu
            // service does not accept a block larger than 4 MB.
            if (body.length > block.size) {
                sendJson(ex, 400, error("chunk larger than block"));
                return;
            }
            block.data.write(body);
            String ctx = "blk" + blockSeq.incrementAndGet() + "-" + UUID.randomUUID().toString().replace("-", "");
            // Contexts stay in the map until an mkfile uses them, with no expiry and no cleanup of
            // abandoned blocks, unlike the qiniu service, whose contexts expire.
            blocks.put(ctx, block);
            sendJson(ex, 200, chunkReply(ctx, block, body));
        } else if (seg[0].equals("bput") && seg.length == 3) {
            Block block = blocks.get(seg[1]);
            if (block == null) {
                sendJson(ex, 701, error("invalid context"));
            } else if (Integer.parseInt(seg[2]) != block.data.size() || block.data.size() + body.length > block.size) {
                sendJson(ex, 400, error("invalid offset"));
            } else {
                block.data.write(body);
                sendJson(ex, 200, chunkReply(seg[1], block, body));
            }
        } else if (seg[0].equals("mkfile") && seg.length >= 2) {
            long size = Long.parseLong(seg[1]);
            String key = null;
            for (int i = 2; i + 1 < seg.length; i += 2) {
                if (seg[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
                }
            }
            String[] ctxs = new String(body, StandardCharsets.UTF_8).split(",");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String ctx : ctxs) {
                Block block = blocks.get(ctx.trim());
                if (block == null || block.data.size() != block.size) {
                    sendJson(ex, 701, error("invalid or unfinished context " + ctx));
                    return;
                }
                block.data.writeTo(all);
            }
            if (all.size() != size) {
                sendJson(ex, 400, error("file size " + all.size() + " is not " + size));
                return;
            }
            for (String ctx : ctxs) {
                blocks.remove(ctx.trim());
            }
            byte[] data = all.toByteArray();
            String hash = etag(data);
            if (key == null) {
                key = hash;
            }
            // This overwrites any existing key without a check, as the form upload does. The qiniu
            // service would refuse to replace a different file when the token's scope names only
            // the bucket.
            objects.put(key, data);
            log("resumable upload " + key + " (" + data.length + " bytes, " + ctxs.length + " blocks)");
            sendJson(ex, 200, new JSONObject().fluentPut("key", key).fluentPut("hash", hash));
        } else {
            sendJson(ex, 400, error("bad request"));
        }
    }

    /** What the SDK checks after each chunk: ctx and the chunk's crc32 (plus checksum, offset, host). */
    private JSONObject chunkReply(String ctx, Block block, byte[] chunk) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("ctx", ctx);
        reply.put("checksum", Base64.getUrlEncoder().encodeToString(digest("SHA-1", chunk)));
        reply.put("crc32", crc32(chunk));
        reply.put("offset", block.data.size());
        reply.put("host", baseUrl().substring(0, baseUrl().length() - 1));
        return reply;
    }

    /** null when the token is well-formed, signed by this server and not past its deadline. */
    private String checkUpToken(String token) {
        if (token == null || token.isEmpty()) {
            return "token not specified";
        }
        String[] parts = token.split(":");
        // Only the access key, the signature and the deadline are checked here. The policy's scope
        // is never compared with anything, so any bucket name in a token this server signed is
        // accepted.
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
            return "bad token";
        }
        try {
            JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
            if (policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) {
                return "expired token";
            }
        } catch (Exception e) {
            return "bad token";
        }
        return null;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY, "HmacSHA1"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** qiniu's etag: urlsafe base64 of 0x16 + sha1(data) up to 4 MB, else 0x96 + sha1(the blocks' sha1s). */
    static String etag(byte[] data) throws IOException {
        byte[] sha;
        byte prefix = 0x16;
        if (data.length <= BLOCK_SIZE) {
            sha = digest("SHA-1", data);
        } else {
            ByteArrayOutputStream shas = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += BLOCK_SIZE) {
                shas.write(digest("SHA-1", Arrays.copyOfRange(data, off, Math.min(data.length, off + BLOCK_SIZE))));
            }
            sha = digest("SHA-1", shas.toByteArray());
            prefix = (byte) 0x96;
        }
        byte[] out = new byte[21];
        out[0] = prefix;
        System.arraycopy(sha, 0, out, 1, 20);
        return b64(out);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static JSONObject error(String message) {
        return new JSONObject().fluentPut("error", message);
    }

    // ---- request/response plumbing ----

    private static Map<String, String> formParams(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            for (Map.Entry<String, byte[]> part : multipart(type, body).entrySet()) {
                params.put(part.getKey(), text(part.getValue()));
            }
            return params;
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** multipart/form-data body -> field name -> content bytes. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // skip CRLF (or the closing "--")
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = namePattern.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        send(ex, status, json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
