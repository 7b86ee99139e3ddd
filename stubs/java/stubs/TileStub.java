// Stand-in for the map tile server (MapTileRepository's source), for tests and the local start: an HTTPS server on
// 127.0.0.1 that draws a plain placeholder PNG for each z/x/y. Its certificate is made at start with the JDK's keytool.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class TileStub {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final Pattern path;
    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    private HttpsServer server;
    /** Trusts this stand-in's certificate only. */
    public SSLContext client;

    private TileStub(String template) {
        path = Pattern.compile("\\Q" + template.substring(template.indexOf('/', 8)).replace("{z}", "\\E(?<z>\\d+)\\Q")
                .replace("{x}", "\\E(?<x>\\d+)\\Q").replace("{y}", "\\E(?<y>\\d+)\\Q") + "\\E");
    }

    /** Starts on the port and path of the tile template (https://127.0.0.1:PORT/.../{z}/{x}/{y}.png). */
    public static TileStub start(String template) throws Exception {
        TileStub stub = new TileStub(template);
        File store = File.createTempFile("tiles", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "tiles", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("tiles", keys.getCertificate("tiles"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        stub.client = SSLContext.getInstance("TLS");
        stub.client.init(null, trust.getTrustManagers(), null);
        stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(template.replaceAll("[{}]", "")).getPort()), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(context));
        stub.server.createContext("/", stub::serve);
        stub.server.setExecutor(Executors.newFixedThreadPool(2));
        stub.server.start();
        return stub;
    }

    /** How many times the tile z/x/y was sent with its image. */
    public int served(int z, int x, int y) { return served.getOrDefault(z + "/" + x + "/" + y, 0); }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            Matcher match = path.matcher(exchange.getRequestURI().getPath());
            if (!exchange.getRequestMethod().equals("GET") || !match.matches()) { exchange.sendResponseHeaders(404, -1); return; }
            int z = Integer.parseInt(match.group("z")), x = Integer.parseInt(match.group("x")), y = Integer.parseInt(match.group("y"));
            if (z > 19 || x >= 1 << z || y >= 1 << z) { exchange.sendResponseHeaders(404, -1); return; }
            String tag = "\"" + z + "-" + x + "-" + y + "\"";
            exchange.getResponseHeaders().set("ETag", tag);
            exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
            if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) { exchange.sendResponseHeaders(304, -1); return; }
            // Every tile here is the same plain square with a grey border, alternating between two
            // fixed colours by the parity of x + y. A real map tile server instead returns drawn
            // map imagery for each z/x/y.
            byte[] body = png(256, 256, (x + y) % 2 == 0 ? 0xFFEFEBE0 : 0xFFE3E8D8);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            served.merge(z + "/" + x + "/" + y, 1, Integer::sum);
        }
    }

    /** A plain PNG of one colour with a darker border. */
    static byte[] png(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            image.setRGB(x, y, x == 0 || y == 0 || x == width - 1 || y == height - 1 ? 0xFFB8BCC4 : argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "png", out); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    public void stop() { server.stop(0); }
}
