/*
 * Stand-in for the receiving server and its sign-in service, for runs and tests on this machine.
 * It accepts one client id and secret. <base>/api/v1.0/config/security-url answers the security
 * config, on-premises ("UseSecurity", "SecurityUrl") or, when started with "cloud", the cloud form
 * ("useSecurity", "securityUrl"), and <base>/api/v1.0/config/server-url then names the endpoint.
 * <securityUrl>/connect/token issues bearer tokens for the client-credentials grant. Every other
 * call needs a token it issued (401 without): <endpoint>/healthCheck answers "Healthy", and a
 * message POSTed to <endpoint>/api/v<N>/... (N up to 1) gets a JSON reply whose Commands are the
 * name:port pairs the server was started with; other versions get 404.
 *
 * Usage: ReceivingServer <port> <client id> <secret> [cloud] [command:port ...]
 */
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class ReceivingServer {
    private static final String SECURITY_PATH = "/identity";
    private static final String CLOUD_ENDPOINT_PATH = "/instance";
    private static final Pattern MESSAGE_PATH = Pattern.compile("/api/v(\\d+)/");
    private static final int SUPPORTED_API_VERSION = 1;

    private final HttpServer server;
    private final String clientId;
    private final String secret;
    private final boolean cloud;
    private final List<String> commands;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokensIssued = new AtomicInteger();
    private final AtomicInteger commandIds = new AtomicInteger();
    private final ObjectMapper mapper = new ObjectMapper();

    public ReceivingServer(int port, String clientId, String secret, boolean cloud, List<String> commands) throws IOException {
        this.clientId = clientId;
        this.secret = secret;
        this.cloud = cloud;
        this.commands = commands;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("Usage: ReceivingServer <port> <client id> <secret> [cloud] [command:port ...]");
            System.exit(1);
        }
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
        boolean cloud = rest.remove("cloud");
        ReceivingServer server = new ReceivingServer(Integer.parseInt(args[0]), args[1], args[2], cloud, rest);
        server.start();
        System.out.println("Receiving server stand-in at " + server.base() + (cloud ? " (cloud)" : ""));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public int tokensIssued() {
        return tokensIssued.get();
    }

    /**
     * Forgets every issued token, as a sign-in service does when tokens are revoked.
     */
    public void revokeTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/api/v1.0/config/security-url")) {
                String useKey = cloud ? "useSecurity" : "UseSecurity";
                String urlKey = cloud ? "securityUrl" : "SecurityUrl";
                json(exchange, 200, mapper.createObjectNode().put(useKey, true).put(urlKey, base() + SECURITY_PATH));
            } else if (path.equals(SECURITY_PATH + "/connect/token")) {
                token(exchange);
            } else if (!authorized(exchange)) {
                reply(exchange, 401, "text/plain", "Unauthorized");
            } else if (cloud && path.endsWith("/api/v1.0/config/server-url")) {
                reply(exchange, 200, "text/plain", base() + CLOUD_ENDPOINT_PATH);
            } else if (path.endsWith("/healthCheck")) {
                reply(exchange, 200, "text/plain", "Healthy");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                message(exchange, path);
            } else {
                reply(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            json(exchange, 400, mapper.createObjectNode().put("error", "unsupported_grant_type"));
        } else if (!clientId.equals(form.get("client_id")) || !secret.equals(form.get("client_secret"))) {
            json(exchange, 400, mapper.createObjectNode().put("error", "invalid_client"));
        } else {
            String token = UUID.randomUUID().toString();
            // Tokens here never expire; they last until revokeTokens, even though the reply gives
            // expires_in 3600. In OAuth 2.0 that value is the token lifetime in seconds, and the
            // sign-in service rejects the token once it passes.
            tokens.add(token);
            tokensIssued.incrementAndGet();
            json(exchange, 200, mapper.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring("Bearer ".length()));
    }

    private void message(HttpExchange exchange, String path) throws IOException {
        Matcher version = MESSAGE_PATH.matcher(path);
        if (!version.find() || Integer.parseInt(version.group(1)) > SUPPORTED_API_VERSION) {
            reply(exchange, 404, "text/plain", "Not Found");
            return;
        }
        IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        ObjectNode reply = mapper.createObjectNode();
        reply.putArray("ErrorMessages");
        ArrayNode list = reply.putArray("Commands");
        String now = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX"));
        for (String command : commands) {
            String[] nameAndPort = command.split(":");
            ObjectNode c = list.addObject().put("Name", nameAndPort[0]).put("Id", commandIds.incrementAndGet())
                    .put("Port", Integer.parseInt(nameAndPort[1])).put("ServerName", "localhost").put("Vendor", "")
                    .put("RequestTime", now);
            c.putArray("CommandData").addObject().put("Data", "");
        }
        json(exchange, 200, reply);
    }

    private void json(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        reply(exchange, status, "application/json", mapper.writeValueAsString(body));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
