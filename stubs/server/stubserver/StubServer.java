// Stand-in for the app's HTTP backend (test scope, not shipped): a small in-memory server on port 80 of the
// loopback interface, and on port 443 over TLS with a certificate made for it at start, which the JVM is told to
// trust. It answers every host name alike (stubs/hosts maps the app's hosts here); the endpoints and the data
// live in StubBackend. Start it with StubServer.start(), reset it with reset().
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    /** System property holding the JVM's two servers, port 80 and 443 (each Robolectric sandbox loads this class anew). */
    private static final String SERVER_KEY = "stubserver.http";
    /** The host names the TLS certificate is made for. */
    private static final String TLS_HOSTS = "dns:api.service.example";

    private static boolean started;
    private static volatile boolean failing;
    /** Bodies to answer the next requests of a path with (null: the backend answers that one); guarded like StubBackend. */
    private static final Map<String, LinkedList<String>> nextAnswers = new HashMap<String, LinkedList<String>>();
    /** The paths whose last request came over TLS. */
    private static final Set<String> overTls = new HashSet<String>();

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        Map<Object, Object> props = System.getProperties();
        synchronized (props) {
            try {
                HttpServer[] servers;
                Object running = props.get(SERVER_KEY);
                if (running instanceof HttpServer[]) {
                    // started by another class loader: serve this copy's data from now on
                    servers = (HttpServer[]) running;
                    for (HttpServer server : servers) {
                        server.removeContext("/");
                    }
                } else {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
                    https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                    servers = new HttpServer[] {
                            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50), https};
                    for (HttpServer server : servers) {
                        server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                Thread t = new Thread(r, "stub-server");
                                t.setDaemon(true);
                                return t;
                            }
                        }));
                        server.start();
                    }
                    props.put(SERVER_KEY, servers);
                }
                for (HttpServer server : servers) {
                    server.createContext("/", new Handler());
                }
                started = true;
            } catch (Exception e) {
                throw new IllegalStateException("stub server cannot listen on ports 80 and 443", e);
            }
        }
    }

    /**
     * A key and self-signed certificate for TLS_HOSTS, made by the JDK's keytool; the JVM's trust store is
     * pointed at them, so the app's HTTPS client accepts this server as it would accept the real one.
     */
    private static SSLContext tlsContext() throws Exception {
        File store = File.createTempFile("stub-server", ".p12");
        store.delete();
        store.deleteOnExit();
        String password = "stub-server";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", password, "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=stub server",
                "-ext", "SAN=" + TLS_HOSTS).redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        keys.load(in, password.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return context;
    }

    /** Back to the seed data; also clears the failing switch, the given answers and the recorded requests. */
    public static void reset() {
        failing = false;
        synchronized (StubBackend.class) {
            StubBackend.seed();
            nextAnswers.clear();
            overTls.clear();
        }
    }

    /** While true every request answers HTTP 500. */
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    /**
     * The next requests to the path get these bodies with HTTP 200, one each, in order; a null lets the
     * backend answer that request.
     */
    public static void answerNext(String path, String... bodies) {
        synchronized (StubBackend.class) {
            nextAnswers.put(path, new LinkedList<String>(Arrays.asList(bodies)));
        }
    }

    /** Whether the last request to the path came over TLS. */
    public static boolean lastOverTls(String path) {
        synchronized (StubBackend.class) {
            return overTls.contains(path);
        }
    }

    /** Sets a value returned by /setting/get (find_school, find_teacher, teacher_communication). */
    public static void setSetting(String key, String value) {
        synchronized (StubBackend.class) {
            StubBackend.settings.put(key, value);
        }
    }

    /** Copies of the stored questions, oldest first. */
    public static List<JSONObject> questions() {
        synchronized (StubBackend.class) {
            return copies(StubBackend.questions.values());
        }
    }

    /** Copies of the stored answers, oldest first. */
    public static List<JSONObject> answers() {
        synchronized (StubBackend.class) {
            return copies(StubBackend.answers.values());
        }
    }

    /** Copies of the conversation of an answer (the first message is the answer itself). */
    public static List<JSONObject> messages(int answerId) {
        synchronized (StubBackend.class) {
            List<JSONObject> chat = StubBackend.chats.get(answerId);
            return chat == null ? new ArrayList<JSONObject>() : copies(chat);
        }
    }

    /** The bytes stored under a media id, or null. */
    public static byte[] media(String id) {
        synchronized (StubBackend.class) {
            StubBackend.Media m = StubBackend.media.get(id);
            return m == null ? null : m.bytes.clone();
        }
    }

    /** The params (query, form or multipart text; file parts give their file name) of the last request to a path. */
    public static Map<String, String> lastRequest(String path) {
        synchronized (StubBackend.class) {
            Map<String, String> p = StubBackend.lastRequests.get(path);
            return p == null ? null : new LinkedHashMap<String, String>(p);
        }
    }

    /** A copy of the user holding this token (token included), or null. */
    public static JSONObject userByToken(String token) {
        synchronized (StubBackend.class) {
            JSONObject u = StubBackend.userByToken(token);
            return u == null ? null : u.clone();
        }
    }

    /** Signs in as /account/login does and returns a copy of the user with its fresh token. */
    public static JSONObject login(String platform, String uid, String nickname) {
        synchronized (StubBackend.class) {
            return StubBackend.login(platform, uid, nickname, "").clone();
        }
    }

    private static List<JSONObject> copies(Iterable<JSONObject> items) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject o : items) {
            list.add(o.clone());
        }
        return list;
    }

    /** An uploaded file part. */
    static final class Upload {
        final String type;
        final byte[] bytes;

        Upload(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            String text = json instanceof String ? (String) json : JSONObject.toJSONString(json);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(UTF_8));
        }
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.length() > 1 && path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                byte[] body = readAll(exchange.getRequestBody());
                Map<String, String> params = new LinkedHashMap<String, String>();
                Map<String, Upload> files = new LinkedHashMap<String, Upload>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(body, contentType, params, files);
                } else {
                    parseForm(new String(body, UTF_8), params);
                }
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                synchronized (StubBackend.class) {
                    LinkedList<String> bodies = nextAnswers.get(path);
                    String given = bodies == null ? null : bodies.poll();
                    StubBackend.lastRequests.put(path, params);
                    if (exchange instanceof HttpsExchange) {
                        overTls.add(path);
                    } else {
                        overTls.remove(path);
                    }
                    if (given != null) {
                        reply = Reply.json(200, given);
                    } else if (failing) {
                        JSONObject error = new JSONObject();
                        error.put("result", false);
                        error.put("msg", "服务器错误");
                        reply = Reply.json(500, error);
                    } else {
                        reply = StubBackend.handle(path, params, files, token == null ? "" : token.trim());
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                JSONObject error = new JSONObject();
                error.put("result", false);
                error.put("msg", String.valueOf(e));
                reply = Reply.json(500, error);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** application/x-www-form-urlencoded (UTF-8), as loopj's RequestParams sends it; also query strings. */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^;\\r\\n]+)");

    /** multipart/form-data: text parts go to params, parts with a file name to files (params get the file name). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, Upload> files) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(LATIN_1);
        byte[] headEnd = "\r\n\r\n".getBytes(LATIN_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int head = indexOf(body, headEnd, start);
            if (head >= 0 && head <= end) {
                String headers = new String(body, start, head - start, UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(head + 4, end), end);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Matcher fileName = FILE_NAME.matcher(headers);
                    if (fileName.find()) {
                        Matcher type = PART_TYPE.matcher(headers);
                        files.put(name.group(1), new Upload(type.find() ? type.group(1).trim() : null, content));
                        params.put(name.group(1), fileName.group(1));
                    } else {
                        params.put(name.group(1), new String(content, UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
