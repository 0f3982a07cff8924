/*
 * Stand-in for the maker's servers, which can't be had: one HTTP server on 127.0.0.1:80 for
 * license.example, update.example, downloads.example and the update SDK's hosts (stubs/hosts sends
 * those names here). It answers from the data it is given: a file of apk versions
 * ("pkgname ver op url name size" a line; a ver of "-" leaves the attribute out) and a folder of
 * files. The licence answer always refuses.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StandInServer {
    private final HttpServer server;
    private final List<String[]> apks = new ArrayList<>();
    private final File files;
    private final Set<String> failingHosts = new HashSet<>();
    private final List<Map<String, String>> events = new ArrayList<>();

    private StandInServer(File versions, File files) throws IOException {
        this.files = files;
        for (String line : Files.readAllLines(versions.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                apks.add(line.trim().split("\\s+"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves stubs/server/apks.txt and stubs/server/files. */
    public static StandInServer start() throws IOException {
        return start(new File("stubs/server/apks.txt"), new File("stubs/server/files"));
    }

    public static StandInServer start(File versions, File files) throws IOException {
        return new StandInServer(versions, files);
    }

    /** Requests to this host get an error status from now on. */
    public void failHost(String host) {
        failingHosts.add(host);
    }

    /** The params of each event reported so far. */
    public synchronized List<Map<String, String>> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (failingHosts.contains(host)) {
            reply(exchange, 500, "");
        } else if (path.startsWith("/license/act/")) {
            refuseLicence(exchange, query.get("s"));
        } else if (path.endsWith("/GetSoftwareVersion")) {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                    + xml("{\"URL\":\"" + apkList().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}") + "</string>");
        } else if (path.equals("/default.aspx") && query.containsKey("file")) {
            File file = new File(files, query.get("file"));
            if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "");
            }
        } else if (path.equals("/api/check_update")) {
            String[] apk = apk(query.get("pkgname"));
            reply(exchange, 200, apk == null ? "{\"status\":1,\"data\":null}"
                    : "{\"status\":0,\"data\":{\"pkgname\":\"" + apk[0] + "\",\"ver\":" + apk[1]
                            + ",\"op\":" + apk[2] + ",\"url\":\"" + apk[3] + "\"}}");
        } else if (path.equals("/api/report")) {
            synchronized (this) {
                events.add(query);
            }
            reply(exchange, 200, "{\"status\":0,\"data\":{}}");
        } else {
            reply(exchange, 404, "");
        }
    }

    /** "Invalid code", DES/CBC/PKCS5 with key and IV from the first 8 characters of s, in Base64. */
    private void refuseLicence(HttpExchange exchange, String signature) throws IOException {
        if (signature == null || signature.length() < 8) {
            reply(exchange, 403, "");
            return;
        }
        try {
            byte[] key = signature.substring(0, 8).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key));
            reply(exchange, 200, Base64.getEncoder().encodeToString(
                    cipher.doFinal("Invalid code".getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            reply(exchange, 500, "");
        }
    }

    private String apkList() {
        StringBuilder sb = new StringBuilder("<ckpl>");
        for (String[] apk : apks) {
            sb.append("<apk pkgname=\"").append(apk[0]).append(apk[1].equals("-") ? "" : "\" ver=\"" + apk[1])
                    .append("\" op=\"").append(apk[2]).append("\" url=\"").append(xml(apk[3]))
                    .append("\" name=\"").append(apk[4]).append("\" size=\"").append(apk[5]).append("\"/>");
        }
        return sb.append("</ckpl>").toString();
    }

    private String[] apk(String pkgname) {
        for (String[] apk : apks) {
            if (apk[0].equals(pkgname)) {
                return apk;
            }
        }
        return null;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
