// Stand-in for the family command server, which commands the phone and cannot be had here: a small
// HTTPS server on this machine, serving with the localhost certificate that the build makes in
// target/localhost.p12. A family device posts a command (POST /v1/commands with
// {gateId, gateName, expiresAt}) and gets its id; the phone takes the oldest waiting command on the
// long poll GET /v1/commands/pending?wait=N (204 when none comes in N seconds) and posts each result
// to POST /v1/commands/{id}/result, which is printed. A wrong bearer token gets 401.
// Start it with: java -cp target/classes familyserver.FamilyCommandServer PORT TOKEN
package familyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FamilyCommandServer {
    private static final String KEYSTORE = "target/localhost.p12";
    private static final char[] PASSWORD = "gatephone".toCharArray();

    private final String token;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final BlockingQueue<String> pending = new LinkedBlockingQueue<>();
    private final AtomicInteger lastId = new AtomicInteger();
    /** Each result received, as "{id} {body}". */
    public final List<String> results = new CopyOnWriteArrayList<>();

    public FamilyCommandServer(int port, String token) throws Exception {
        this.token = token;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/v1/commands", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Queues a family device's command, a JSON object, under a new id, and returns the id. */
    public String add(String command) {
        String id = String.valueOf(lastId.incrementAndGet());
        pending.add(command.trim().replaceFirst("^\\{", "{\"id\":\"" + id + "\","));
        System.out.println("command " + id + " queued");
        return id;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "");
            } else if (method.equals("POST") && path.equals("/v1/commands")) {
                send(exchange, 201, "{\"id\":\"" + add(read(exchange)) + "\"}");
            } else if (method.equals("GET") && path.equals("/v1/commands/pending")) {
                String query = exchange.getRequestURI().getQuery();
                Matcher wait = Pattern.compile("wait=(\\d+)").matcher(query == null ? "" : query);
                String command = pending.poll(wait.find() ? Integer.parseInt(wait.group(1)) : 0, TimeUnit.SECONDS);
                send(exchange, command == null ? 204 : 200, command == null ? "" : command);
            } else if (method.equals("POST") && path.matches("/v1/commands/[^/]+/result")) {
                String result = path.split("/")[3] + " " + read(exchange);
                results.add(result);
                System.out.println("result " + result);
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "");
            }
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        FamilyCommandServer server = new FamilyCommandServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("family command server on https://localhost:" + server.port());
    }
}
