/*
 * Serves the app's API paths over HTTPS on a loopback port the system picks, with keys loaded from
 * the PKCS12 file named by the javax.net.ssl.trustStore property (target/stub-server.p12 if
 * unset). Each API class adds its paths to one route map through its static register method, found
 * by reflection. A path loses a leading "/archive/v2.3/" or "/v2.3/" before lookup, so
 * "/archive/v2.3/driver/driverlogin" reaches the login handler with archive true, while "/images/"
 * paths return PNG bytes from the store. Query, form and multipart fields are parsed into a
 * Request, handlers run while holding the store's lock, an unknown path gives an empty 404 and any
 * exception an empty 500.
 */
package com.torvenex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Stand-in for the app's web API server (prodweb / prodarchive), which can't be had here. An HTTPS server on
 * localhost over an in-memory {@link Store} seeded from seed/*.json; each area of the API registers its paths.
 * start() points the app at it through the system properties that AmberUtils reads.
 */
public final class ApiServer {

    /** One call: the form fields in the order sent (a key sent twice keeps both), uploaded files, the store. */
    public static final class Request {
        public final Map<String, List<String>> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Store store;
        public final boolean archive;

        Request(Store store, boolean archive) {
            this.store = store;
            this.archive = archive;
        }

        /** The last value sent under key, or "" (the app's own pairs come after its helper's defaults). */
        public String get(String key) {
            List<String> v = fields.get(key);
            return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
        }

        void add(String key, String value) {
            fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    private static final String[] APIS = {"AccountApi", "SosApi", "HosApi", "VehiclesApi", "AlertsApi", "TripsApi", "FuelApi", "ProofApi"};

    private final HttpsServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    public final Store store;
    public final String base;

    private ApiServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        base = "https://localhost:" + server.getAddress().getPort() + "/";
        store = new Store(base);
        for (String api : APIS) {
            Class.forName("com.torvenex.stub." + api).getMethod("register", Map.class).invoke(null, routes);
        }
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server with a fresh store and points AmberUtils' urlDomain (and urlDomain2, the archive) at it. */
    public static ApiServer start() throws Exception {
        ApiServer s = new ApiServer();
        System.setProperty("amber.urlDomain", s.base);
        System.setProperty("amber.urlDomain2", s.base + "archive/");
        return s;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("amber.urlDomain");
        System.clearProperty("amber.urlDomain2");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json";
        int code = 200;
        try {
            if (path.startsWith("/images/")) {
                out = store.image(path.substring("/images/".length()));
                type = "image/png";
                if (out == null) { code = 404; out = new byte[0]; }
            } else {
                boolean archive = path.startsWith("/archive/");
                String route = path.replaceFirst("^/(archive/)?v2\\.3/", "");
                Handler h = routes.get(route);
                if (h == null) {
                    code = 404;
                    out = new byte[0];
                } else {
                    Request r = new Request(store, archive);
                    parse(ex, r);
                    synchronized (store) {
                        out = h.handle(r).toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(HttpExchange ex, Request r) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), r);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (ex.getRequestURI().getRawQuery() != null) text = ex.getRequestURI().getRawQuery() + "&" + text;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts become fields, parts with a filename become files. */
    private static void multipart(byte[] body, String boundary, Request r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
            String name = attribute(headers, "name");
            if (headers.contains("filename=")) {
                r.files.put(name, content.toByteArray());
                r.add(name + ".filename", attribute(headers, "filename"));
            } else {
                r.add(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return "";
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = from; i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) if (data[i + j] != find[j]) continue outer;
            return i;
        }
        return -1;
    }
}
