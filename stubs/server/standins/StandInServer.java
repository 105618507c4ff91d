// Stand-in servers for the app's two outside hosts: the vendor backend (ping.service.example) and
// the NMI payment gateway (secure.networkmerchants.com). One HTTPS server on 127.0.0.1 answers
// for both, with the self-signed certificate in stubs/standin.jks; stubs/hosts points the hosts
// here. The port is 443 unless the system property standin.port says otherwise.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    static HttpsServer s_server;

    public static synchronized void start() throws Exception {
        if (s_server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/standin.jks")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        NmiGateway gateway = new NmiGateway("stubs/server/gateway.properties");
        VendorBackend vendor = new VendorBackend("stubs/server/vendor.properties", gateway);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String reply = path.equals("/api/transact.php") ? gateway.transact(form) : vendor.handle(path.substring(1), form);
                send(exchange, reply == null ? 404 : 200, reply == null ? "Not found" : reply);
            } catch (RuntimeException e) {
                send(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        s_server = server;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String formEncode(Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        values.forEach((name, value) -> out.append(out.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)));
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins listening on 127.0.0.1:" + s_server.getAddress().getPort());
    }
}
