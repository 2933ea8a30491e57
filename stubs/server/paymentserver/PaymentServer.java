// Stand-in for the payment server the SDK talks to: its HTTP paths and the terminal websockets, served locally over TLS.
package paymentserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves every base URL of the SDK on one port (443 unless -Dpaymentserver.port): dashboard activation
 * (zec-login), api settings (zec-authorizer/proxyTo), events, async confirm/revert (zec/asyncrc) and the
 * terminal websockets /c and /pos/&lt;serial&gt;. The host names reach it through a hosts file, and its
 * certificate (stubs/server/make-certs) through a trust store.
 */
public final class PaymentServer extends Dispatcher {
    static final int MAX_INSTALLMENTS = 12;
    private static final Pattern ASYNC = Pattern.compile("/zec/asyncrc/marketplaces/([^/]+)/sellers/([^/]+)/transactions/([^/]+)");

    private final Ledger ledger = new Ledger(Long.getLong("paymentserver.confirmationDelayMs", 1000));
    private final Tables tables = new Tables();
    private final long pixSettleMs = Long.getLong("paymentserver.pixSettleMs", 2000);
    private final String startedAt = Instant.now().toString();
    private int events;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String keystore = System.getProperty("paymentserver.keystore", "target/standin/server.p12");
        char[] password = System.getProperty("paymentserver.storepass", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new PaymentServer());
        int port = Integer.getInteger("paymentserver.port", 443);
        server.start(InetAddress.getLoopbackAddress(), port);
        System.out.println("payment server stand-in listening on https/wss " + server.getHostName() + ":" + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.shutdown();
            } catch (Exception ignored) {
            }
        }));
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        System.out.println("[http] " + request.getMethod() + " " + url);
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return path.equals("/c") || path.startsWith("/pos/")
                    ? new MockResponse().withWebSocketUpgrade(new TerminalConversation(ledger, tables, path, pixSettleMs))
                    : status(404, "no websocket at " + path);
        }
        String body = request.getBody().readUtf8();
        String authorization = Optional.ofNullable(request.getHeader("Authorization")).orElse("");
        Matcher async = ASYNC.matcher(path);
        switch (request.getMethod() + " " + path) {
            case "GET /zec-login/generateToken":
                return generateToken(url.queryParameter("serialNumber"));
            case "GET /zec-login/status":
                return tokenStatus(url.queryParameter("serialNumber"), url.queryParameter("token"));
            case "GET /zec-login/themas":
                return theme(url.queryParameter("serialNumber"), url.queryParameter("marketplaceId"), authorization,
                        url.queryParameter("file"));
            case "POST /zec-authorizer/proxyTo":
                return proxy(url, request.getHeader("Host"), body, authorization);
            case "POST /event/send":
                return event(body, authorization);
            default:
                if (request.getMethod().equals("POST") && async.matches()) return asyncConfirmation(async, body, authorization);
                return status(404, "unknown path " + path);
        }
    }

    private MockResponse generateToken(String serial) {
        if (serial == null || serial.isBlank()) return status(400, "serialNumber required");
        return json(200, Map.of("token", ledger.newToken(serial).value()));
    }

    /** Not valid until the dashboard has confirmed the token; then the credentials of the serial's account. */
    private MockResponse tokenStatus(String serial, String token) {
        if (serial == null || token == null) return status(400, "serialNumber and token required");
        Optional<Ledger.Token> found = ledger.token(serial, token);
        if (found.isEmpty()) return status(404, "unknown token " + token + " for " + serial);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("isValid", ledger.confirmed(found.get()));
        if (ledger.confirmed(found.get())) {
            Ledger.Account a = ledger.account(serial);
            out.put("marketplaceId", a.marketplace());
            out.put("sellerId", a.seller());
            out.put("sellerName", a.ownerName());
            out.put("publishableKey", a.publishableKey());
        }
        return json(200, out);
    }

    /** The marketplace's theme: colors and logos derived from the marketplace, for a token of that serial. */
    private MockResponse theme(String serial, String marketplace, String token, String file) {
        if (serial == null || ledger.token(serial, token).isEmpty()) return status(401, "invalid token");
        Ledger.Account a = ledger.account(serial);
        if (!a.marketplace().equals(marketplace)) return status(404, "no theme for marketplace " + marketplace);
        String h = Ledger.hash("theme|" + marketplace).toUpperCase();
        Color main = Color.decode("#" + h.substring(0, 6));
        return switch (String.valueOf(file)) {
            case "theme.txt" -> {
                Map<String, Object> theme = new LinkedHashMap<>();
                theme.put("screenColor", "#" + h.substring(0, 6));
                theme.put("fontColor", "#" + h.substring(6, 12));
                theme.put("btnColor", "#" + h.substring(12, 18));
                theme.put("btnFontColor", "#" + h.substring(18, 24));
                theme.put("windowColor", "#" + h.substring(24, 30));
                theme.put("windowFontColor", "#" + h.substring(30, 36));
                theme.put("windowBtnColor", "#" + h.substring(36, 42));
                yield json(200, theme);
            }
            case "settings.json" -> {
                long created = Instant.parse(startedAt).toEpochMilli();
                yield json(200, Map.of("created_at", created, "updated_at", created, "default_color", "#" + h.substring(0, 6)));
            }
            case "logo-colored.png" -> new MockResponse().setBody(logo(main, a.ownerName()));
            case "logo-monochrome.png" -> new MockResponse().setBody(logo(Color.BLACK, a.ownerName()));
            default -> status(404, "no theme file " + file);
        };
    }

    private static String logo(Color color, String name) {
        BufferedImage image = new BufferedImage(96, 32, color == Color.BLACK ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 32);
        g.setColor(color);
        g.drawString(name, 2, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** zec-authorizer/proxyTo: forwards to the named service; here the account's api settings. */
    private MockResponse proxy(HttpUrl url, String host, String body, String key) {
        if (key.isBlank()) return status(401, "access key required");
        String svc = field(body, "svc");
        if (!"apisettings".equals(svc)) return status(404, "unknown service " + svc);
        String owner = ledger.accountByKey(key).map(Ledger.Account::seller).orElse(key);
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("max_installments", String.valueOf(MAX_INSTALLMENTS));
        settings.put("max_transaction_value", "10000000");
        settings.put("password_prompt_threshold", "20000");
        settings.put("contactless_enabled", "true");
        settings.put("send_error_logs", "false");
        settings.put("send_metrics", "false");
        String keys = field(body, "keys");
        if (!"1".equals(field(body, "full")) && keys != null && !keys.isBlank()) {
            settings.keySet().retainAll(List.of(keys.split(",")));
        }
        List<Object> original = new ArrayList<>();
        settings.forEach((k, v) -> {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("resource_uid", owner);
            p.put("resource_type", "seller");
            p.put("key", k);
            p.put("value", v);
            p.put("data_type", v.matches("\\d+") ? "integer" : "boolean");
            p.put("can_update", "true");
            p.put("compression", "none");
            p.put("created_at", startedAt);
            p.put("updated_at", startedAt);
            original.add(p);
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("originalUrl", url.newBuilder().host(String.valueOf(host).replaceAll(":\\d+$", "")).build().toString());
        out.put("originalParameters", original);
        out.put("parameters", settings);
        return json(200, out);
    }

    private synchronized MockResponse event(String body, String key) {
        if (key.isBlank()) return status(401, "access key required");
        if (field(body, "origin") == null) return status(400, "event without origin");
        return json(201, Map.of("received", ++events, "origin", field(body, "origin")));
    }

    /** Confirms or reverts the payment of the given unique identifier, which the terminal sent in its SCR. */
    private MockResponse asyncConfirmation(Matcher path, String body, String key) {
        if (key.isBlank()) return status(401, "access key required");
        String action = field(body, "action"), id = field(body, "uniqueIdentifier");
        Optional<Ledger.Payment> found = id == null ? Optional.empty() : ledger.byUniqueIdentifier(id);
        if (found.isEmpty()) return status(404, "no transaction " + id);
        Ledger.Payment p = found.get();
        if ("confirm".equals(action)) {
            if (p.state == Ledger.State.REVERTED || p.state == Ledger.State.VOIDED) return status(409, "transaction was " + p.state);
            ledger.settle(p, Ledger.State.APPROVED);
        } else if ("revert".equals(action)) {
            if (p.state == Ledger.State.VOIDED) return status(409, "transaction was voided");
            ledger.settle(p, Ledger.State.REVERTED);
        } else {
            return status(400, "unknown action " + action);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("marketplaceId", path.group(1));
        out.put("sellerId", path.group(2));
        out.put("transactionId", p.id);
        out.put("status", p.state.name().toLowerCase());
        return json(200, out);
    }

    /** A string field of a flat JSON body, wherever it is nested. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static MockResponse status(int code, String message) {
        return json(code, Map.of("error", message));
    }

    private static MockResponse json(int code, Object value) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(encode(value));
    }

    private static String encode(Object v) {
        if (v instanceof Map<?, ?> m) {
            List<String> parts = new ArrayList<>();
            m.forEach((k, x) -> parts.add(encode(String.valueOf(k)) + ":" + encode(x)));
            return "{" + String.join(",", parts) + "}";
        }
        if (v instanceof List<?> l) {
            List<String> parts = new ArrayList<>();
            l.forEach(x -> parts.add(encode(x)));
            return "[" + String.join(",", parts) + "]";
        }
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v == null) return "null";
        return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
