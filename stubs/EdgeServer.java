/*
 * Stand-in for the SDK's backend, which no machine here can reach: its edge functions and the
 * renderer download, over HTTPS, from the files in a data folder (read on every request).
 *
 *   POST /functions/v1/sdk-renderer-version  manifest of the highest renderer/<version>.html
 *   GET  /renderer/<version>.html            that renderer's bytes
 *   POST /functions/v1/bdsurvey-manifest     {"survey_ids": [...]} from surveys/<id>.json
 *   POST /functions/v1/bdsurvey-fetch        surveys/<survey_id>.json, 404 for an unknown id
 *
 * Run from the project root: java stubs/EdgeServer.java [port, 0 for any] [data folder]
 * It makes a self-signed key for cdn.selrator.io (and localhost) in target/stub-keys on first start,
 * with the trust store target/stub-keys/trust.p12 (password changeit) for its clients; stubs/hosts
 * maps cdn.selrator.io to this machine. It prints "listening on <port>" once it serves.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EdgeServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static Path data;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        Path keys = Path.of("target", "stub-keys");
        if (!Files.exists(keys.resolve("trust.p12"))) makeKeys(keys);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/functions/v1/sdk-renderer-version", ex -> handle(ex, () -> rendererManifest(ex)));
        server.createContext("/renderer/", ex -> handle(ex, () -> rendererFile(ex)));
        server.createContext("/functions/v1/bdsurvey-manifest", ex -> handle(ex, EdgeServer::surveyManifest));
        server.createContext("/functions/v1/bdsurvey-fetch", ex -> handle(ex, () -> surveyFetch(ex)));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void makeKeys(Path keys) throws Exception {
        Files.createDirectories(keys);
        String store = keys.resolve("server.p12").toString();
        String cert = keys.resolve("server.cer").toString();
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=cdn.selrator.io", "-ext", "SAN=dns:cdn.selrator.io,dns:localhost",
                "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "stub", "-keystore", store, "-storepass", "changeit", "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                "-keystore", keys.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed");
    }

    /** A reply: status, content type and body. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, String json) {
            return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Reply reply() throws Exception;
    }

    static void handle(HttpExchange ex, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.reply();
        } catch (Exception e) {
            reply = Reply.json(500, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length);
        ex.getResponseBody().write(reply.body());
        ex.close();
    }

    /** Renderer versions served, highest first, from renderer/<major.minor.patch>.html. */
    static List<String> rendererVersions() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("renderer"))) {
            return files.map(f -> f.getFileName().toString())
                    .filter(n -> n.matches("\\d+\\.\\d+\\.\\d+\\.html"))
                    .map(n -> n.substring(0, n.length() - ".html".length()))
                    .sorted((a, b) -> Arrays.compare(numbers(b), numbers(a)))
                    .toList();
        }
    }

    static int[] numbers(String version) {
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /** The download URL names the host the client reached this server under. */
    static Reply rendererManifest(HttpExchange ex) throws Exception {
        List<String> versions = rendererVersions();
        if (versions.isEmpty()) return Reply.json(404, "{\"error\":\"no renderer\"}");
        String version = versions.get(0);
        byte[] bytes = Files.readAllBytes(data.resolve("renderer").resolve(version + ".html"));
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String url = "https://" + ex.getRequestHeaders().getFirst("Host") + "/renderer/" + version + ".html";
        return Reply.json(200, "{\"currentVersion\":" + quote(version) + ",\"downloadUrl\":" + quote(url)
                + ",\"sha256\":" + quote(sha256) + ",\"sizeBytes\":" + bytes.length + "}");
    }

    static Reply rendererFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/renderer/".length());
        if (!rendererVersions().contains(name.replaceFirst("\\.html$", ""))) {
            return Reply.json(404, "{\"error\":\"not found\"}");
        }
        return new Reply(200, "text/html", Files.readAllBytes(data.resolve("renderer").resolve(name)));
    }

    static List<String> surveyIds() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("surveys"))) {
            return files.map(f -> f.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - ".json".length()))
                    .sorted()
                    .toList();
        }
    }

    static Reply surveyManifest() throws IOException {
        StringBuilder ids = new StringBuilder();
        for (String id : surveyIds()) ids.append(ids.length() == 0 ? "" : ",").append(quote(id));
        return Reply.json(200, "{\"survey_ids\":[" + ids + "]}");
    }

    static Reply surveyFetch(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"survey_id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!m.find() || !surveyIds().contains(m.group(1))) {
            return Reply.json(404, "{\"error\":\"unknown survey\"}");
        }
        return Reply.json(200, Files.readString(data.resolve("surveys").resolve(m.group(1) + ".json")));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
