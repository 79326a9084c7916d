/*
 * Stand-in for the publisher's servers, so that the app can download and upload rounds and list
 * maps on this machine. It is not the publisher's software: it serves the files of a data folder
 * that its user fills, and its licence endpoints always refuse (REQUEST_LICENSE).
 *
 *   java stubs/StubServer.java [dataDir=stubs/data] [keystore=stubs/server.p12]
 *
 * HTTPS on 127.0.0.1:443 (certificate for default-publisher.example and license-server.example,
 * keystore password "stubpass"), HTTP on 127.0.0.1:80. The app's JVM finds it through
 * -Djdk.net.hosts.file=stubs/hosts. Data folder:
 *   logins.properties               login=password, checked by basic authentication
 *   <login>/tournees.xml            GET https://default-publisher.example/data-rn/donnee_rn/<login>/tournees.xml
 *   <login>/envoi/<roundId>.zip     GET .../donnee_rn/<login>/envoi/<roundId>.zip
 *   <login>/reception/              multipart POSTs to .../donnee_rn/scripts/handle_upload(_rounds).php
 *   maps/<name>.zip                 http://www.roundservice.example/data-rn/download-mobile-maps/
 *   app/<file>                      http://www.roundservice.example/data-rn/download-rn-mobile-app/
 */

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final String REFUSAL = "REQUEST_LICENSE";
    private static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args.length > 0 ? args[0] : "stubs/data").toAbsolutePath().normalize();
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args.length > 1 ? args[1] : "stubs/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        // default-publisher.example (data) and license-server.example (licence requests)
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/data-rn/donnee_rn/", logged(StubServer::publisherData)).setAuthenticator(new Logins());
        https.createContext("/scripts/requestLicense.php", logged(ex -> send(ex, 200, REFUSAL)));
        https.createContext("/scripts/getLicenseInfo.php", logged(ex -> send(ex, 200, REFUSAL)));

        // www.backend.example (licence) and www.roundservice.example (maps, user guide)
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/data-rn/scripts_roundnav/getRnLicense.php", logged(ex -> send(ex, 200, REFUSAL)));
        http.createContext("/data-rn/download-mobile-maps/", logged(StubServer::maps));
        http.createContext("/data-rn/download-rn-mobile-app/",
                logged(ex -> sendFile(ex, inside(data.resolve("app"), rest(ex)))));

        https.start();
        http.start();
        System.out.println("Stand-in server on https://127.0.0.1:443 and http://127.0.0.1:80, data " + data);
    }

    /** Basic authentication against data/logins.properties, read again at each request. */
    static class Logins extends BasicAuthenticator {
        Logins() {
            super("donnee_rn");
        }

        @Override
        public boolean checkCredentials(String login, String password) {
            Properties logins = new Properties();
            try (Reader in = Files.newBufferedReader(data.resolve("logins.properties"), StandardCharsets.UTF_8)) {
                logins.load(in);
            } catch (IOException e) {
                return false;
            }
            return password.equals(logins.getProperty(login));
        }
    }

    /** The authenticated user's files for GET, and the two upload scripts. */
    static void publisherData(HttpExchange ex) throws IOException {
        String login = ex.getPrincipal().getUsername();
        String path = rest(ex);
        if (path.equals("scripts/handle_upload.php") || path.equals("scripts/handle_upload_rounds.php")) {
            if (ex.getRequestMethod().equals("POST")) {
                upload(ex, login);
            } else {
                send(ex, 405, "POST only");
            }
        } else if (path.startsWith(login + "/")) {
            sendFile(ex, inside(data.resolve(login), path.substring(login.length() + 1)));
        } else {
            send(ex, 403, "Not your folder");
        }
    }

    /**
     * Stores the multipart part "uploadedfile" under its file name in the folder that the part
     * "path" names relative to the scripts' folder ("../<login>/reception/" is
     * data/<login>/reception/), which must lie in the user's own folder.
     */
    static void upload(HttpExchange ex, String login) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            send(ex, 400, "multipart/form-data expected");
            return;
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sent = ex.getRequestBody().readAllBytes();
        byte[] body = new byte[sent.length + 2]; // a leading CRLF makes the first delimiter like the others
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(sent, 0, body, 2, sent.length);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, at + delimiter.length, headersEnd - at - delimiter.length,
                    StandardCharsets.UTF_8);
            String name = headerParameter(headers, "name");
            String partFileName = headerParameter(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if ("uploadedfile".equals(name) && partFileName != null) {
                fileName = Paths.get(partFileName.replace('\\', '/')).getFileName().toString();
                file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        Path folder = fields.containsKey("path")
                ? data.resolve("scripts").resolve(fields.get("path")).normalize() : null;
        if (file == null || fileName.isEmpty() || folder == null || !folder.startsWith(data.resolve(login))) {
            send(ex, 400, "uploadedfile with a file name and a path in the user's folder expected");
            return;
        }
        Files.createDirectories(folder);
        Files.write(folder.resolve(fileName), file);
        send(ex, 200, "Stored " + data.relativize(folder.resolve(fileName)));
    }

    /**
     * listMaps.php answers "name.zip:dd/mm/yyyy;..." for the zips of data/maps holding a .map file;
     * the date is the creation time in the .map header, formatted in this machine's time zone as
     * the app formats the header of its own copy. Other names are the zips themselves.
     */
    static void maps(HttpExchange ex) throws IOException {
        Path folder = data.resolve("maps");
        if (!rest(ex).equals("listMaps.php")) {
            sendFile(ex, inside(folder, rest(ex)));
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        StringBuilder list = new StringBuilder();
        List<Path> zips = List.of();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                zips = files.filter(p -> p.toString().endsWith(".zip")).sorted().collect(Collectors.toList());
            }
        }
        for (Path zip : zips) {
            Long created = mapCreationTime(zip);
            if (created != null) {
                list.append(list.length() > 0 ? ";" : "").append(zip.getFileName()).append(':')
                        .append(day.format(new Date(created)));
            }
        }
        send(ex, 200, list.toString());
    }

    /**
     * The creation time (ms) in the header of the first .map entry: 20-byte magic "mapsforge
     * binary OSM", header size and file version (4 bytes each), file size and creation time
     * (8 bytes each, big-endian). Null when the zip holds no such file.
     */
    static Long mapCreationTime(Path zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().endsWith(".map")) {
                    byte[] header = new byte[44];
                    new DataInputStream(in).readFully(header);
                    boolean mapsforge = new String(header, 0, 20, StandardCharsets.ISO_8859_1)
                            .equals("mapsforge binary OSM");
                    return mapsforge ? ByteBuffer.wrap(header).getLong(36) : null;
                }
            }
        }
        return null;
    }

    static String rest(HttpExchange ex) {
        return ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
    }

    /** folder/relative, or null when it would leave the folder. */
    static Path inside(Path folder, String relative) {
        Path path = folder.resolve(relative).normalize();
        return path.startsWith(folder) ? path : null;
    }

    static String headerParameter(String headers, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] bytes, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= bytes.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A text answer, ISO-8859-1 as the app reads it, with its Content-Length. */
    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A file with its Content-Length (the app's progress divides by it), or 404. */
    static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "Not found");
            return;
        }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream");
        long size = Files.size(file);
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** Logs each answered request; a failure before an answer is a 500. */
    static HttpHandler logged(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                if (ex.getResponseCode() == -1) {
                    send(ex, 500, String.valueOf(e));
                }
            }
            System.out.println(ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestMethod() + " "
                    + ex.getRequestURI() + " -> " + ex.getResponseCode());
        };
    }
}
