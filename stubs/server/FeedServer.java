// Local HTTPS stand-in for the app's feed servers feed-service.example, traffic-feed.example and traffic-incidents.example.
// Run from /work/main (JDK 17 source-file mode, no libraries):
//   java stubs/server/FeedServer.java stubs/server/incidents.json [port]      (port defaults to 443)
// On first start it makes stubs/server/feed.p12 (path relative to the working directory; generated, do not commit):
// a self-signed certificate for the three names, made with keytool. Clients use the same file as trust store:
//   -Djavax.net.ssl.trustStore=stubs/server/feed.p12 -Djavax.net.ssl.trustStorePassword=changeit
//   -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file=stubs/hosts
// The data file (JSON array of {"message","type","latitude","longitude"}) is re-read on each request. Paths: /json,
// /getaccidentlist (messages of "Accident" incidents, else NONE), /verify (always "false"), /feed (Atom/OData XML); else 404.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

/**
 * Every handler and parser reads the static data path, so main must assign it before the server
 * starts taking requests.
 */
public class FeedServer {
    static final String STORE = "stubs/server/feed.p12", PASS = "changeit"; // STORE is relative to the working directory
    static Path data;

    /**
     * Keys missing from a data object become "" for message and type and 0.0 for the coordinates
     * (see object).
     */
    record Incident(String message, String type, double latitude, double longitude) {}

    public static void main(String[] args) throws Exception {
        // A missing data file argument ends the run with exit status 2 before anything is opened.
        if (args.length < 1) { System.err.println("usage: java stubs/server/FeedServer.java <data.json> [port]"); System.exit(2); }
        data = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        // The store is made only when no file exists at that path; an existing file made with
        // another password makes KeyStore.getInstance throw.
        if (!Files.exists(Path.of(STORE))) makeCertificate();
        KeyStore ks = KeyStore.getInstance(new File(STORE), PASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        // Null trust managers and random source select the defaults; only the key managers matter
        // here, since the server presents the certificate and asks none from clients.
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The "/" context matches every request path, so the switch in handle does all routing,
        // including its own 404.
        server.createContext("/", FeedServer::handle); server.start();
        System.out.println("feed server ready on " + port);
    }

    /**
     * The certificate is valid for 3650 days; inheritIO shows keytool's output and errors on this
     * console.
     */
    static void makeCertificate() throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString(); // same JDK's keytool
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=feed-service.example",
                "-ext", "SAN=dns:feed-service.example,dns:traffic-feed.example,dns:traffic-incidents.example",
                "-storetype", "PKCS12", "-keystore", STORE, "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed making " + STORE);
    }

    static void handle(HttpExchange ex) throws IOException {
        // The request body is drained and discarded; no path uses it.
        ex.getRequestBody().readAllBytes();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        // The plain-text type stays in effect for /getaccidentlist, /verify, 404 and 500 replies.
        int status = 200; String type = "text/plain; charset=utf-8", body;
        // Any failure in load, such as a missing file, a syntax error or a string where a
        // coordinate is expected (ClassCastException), becomes a 500 naming the file and the
        // exception.
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/json" -> { type = "application/json; charset=utf-8"; body = json(load()); }
                case "/getaccidentlist" -> body = accidents(load());
                case "/verify" -> body = "false";
                case "/feed" -> { type = "application/atom+xml; charset=utf-8"; body = atom(load()); }
                default -> { status = 404; body = "not found\n"; }
            }
        } catch (Exception e) { status = 500; body = "bad data file " + data + ": " + e + "\n"; System.out.print(body); }
        // The length sent is in UTF-8 bytes rather than chars, so a message containing "é" counts
        // it as 2.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /**
     * An empty list gives "[]\n"; two incidents give "[\n  {...},\n  {...}\n]\n". Coordinates are
     * printed by Double.toString, so 1 becomes 1.0.
     */
    static String json(List<Incident> list) {
        StringJoiner j = new StringJoiner(",\n  ", "[\n  ", "\n]\n").setEmptyValue("[]\n");
        for (Incident n : list) j.add("{\"message\": " + q(n.message()) + ", \"type\": " + q(n.type())
                + ", \"latitude\": " + n.latitude() + ", \"longitude\": " + n.longitude() + "}");
        return j.toString();
    }

    /**
     * Only an exact, case-sensitive "Accident" type is listed; runs of CR and LF inside a message
     * collapse to one space so each accident stays on one line.
     */
    static String accidents(List<Incident> list) {
        StringBuilder b = new StringBuilder(); // one line per accident; NONE tells the app there is none
        for (Incident n : list) if (n.type().equals("Accident")) b.append(n.message().replaceAll("[\r\n]+", " ")).append('\n');
        return b.length() == 0 ? "NONE\n" : b.toString();
    }

    /**
     * Message and type are escaped with x; coordinates are written as raw doubles.
     */
    static String atom(List<Incident> list) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
                + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n");
        for (Incident n : list) b.append("  <entry><content type=\"application/xml\"><m:properties>")
                .append("<d:Message>").append(x(n.message())).append("</d:Message>")
                .append("<d:Latitude>").append(n.latitude()).append("</d:Latitude>")
                .append("<d:Longitude>").append(n.longitude()).append("</d:Longitude>")
                .append("<d:Type>").append(x(n.type())).append("</d:Type>") // d:Type last: the app adds the entry on it
                .append("</m:properties></content></entry>\n");
        return b.append("</feed>\n").toString();
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again: "<"
     * gives "&lt;", not "&amp;lt;".
     */
    static String x(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;"); }

    // Tiny parser for the fixed data format: an array of flat objects with string and number values.
    static List<Incident> load() throws IOException {
        String s = Files.readString(data);
        int[] i = {0}; // read position
        List<Incident> list = new ArrayList<>();
        expect(s, i, '[');
        // "[]" yields an empty list; anything after the closing bracket is ignored, and running
        // off the end of the text throws StringIndexOutOfBoundsException.
        if (!eat(s, i, ']')) { do list.add(object(s, i)); while (eat(s, i, ',')); expect(s, i, ']'); }
        return list;
    }

    /**
     * Unknown keys are read but dropped, and a repeated key keeps its last value. A value that is
     * neither a string nor a number (true, null, an array) reaches number, which scans nothing and
     * throws NumberFormatException.
     */
    static Incident object(String s, int[] i) {
        Map<String, Object> o = new HashMap<>();
        expect(s, i, '{');
        if (!eat(s, i, '}')) {
            do { String k = string(s, i); expect(s, i, ':'); o.put(k, peek(s, i) == '"' ? string(s, i) : number(s, i)); }
            while (eat(s, i, ','));
            expect(s, i, '}');
        }
        return new Incident((String) o.getOrDefault("message", ""), (String) o.getOrDefault("type", ""),
                (Double) o.getOrDefault("latitude", 0.0), (Double) o.getOrDefault("longitude", 0.0));
    }

    /**
     * The cursor is left past the skipped whitespace, which number relies on since it does no
     * skipping itself.
     */
    static char peek(String s, int[] i) { while (Character.isWhitespace(s.charAt(i[0]))) i[0]++; return s.charAt(i[0]); }
    static boolean eat(String s, int[] i, char c) { if (peek(s, i) != c) return false; i[0]++; return true; }
    /**
     * The offset in the message points at the offending character, after whitespace was skipped.
     */
    static void expect(String s, int[] i, char c) { if (!eat(s, i, c)) throw new IllegalArgumentException("expected '" + c + "' at offset " + i[0]); }

    /**
     * The scan takes the longest run of number characters without checking their order: "103.8,"
     * stops at the comma, while "1-2" is scanned whole and then rejected by Double.valueOf.
     */
    static Double number(String s, int[] i) {
        int start = i[0];
        while ("+-.eE0123456789".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        return Double.valueOf(s.substring(start, i[0]));
    }

    static String string(String s, int[] i) {
        expect(s, i, '"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i[0]++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i[0]++);
            switch (c) {
                case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                default -> b.append(c); // \" \\ \/
            }
        }
        return b.toString();
    }
}
