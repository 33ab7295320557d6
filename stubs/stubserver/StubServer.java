/*
 * Stand-in for the user's server: a small HTTPS server on this machine that checks the accounts
 * in accounts.json, answers the inbox, takes submitted surveys, unregisters devices, and signs
 * users in through OAuth (discovery document, authorization and token endpoints).
 * Start it from the project root after a build (see README): java -cp ... stubserver.StubServer 8443
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private final HttpsServer server;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    /** Authorization codes and access tokens, each mapped to the user it was issued to. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Server ids of the surveys already taken from each user. */
    private final Map<String, JsonArray> submitted = new HashMap<>();

    private StubServer(int port) throws Exception {
        String accountsJson = new String(Files.readAllBytes(Paths.get("stubs/stubserver/accounts.json")),
                StandardCharsets.UTF_8);
        for (JsonElement account : JsonParser.parseString(accountsJson).getAsJsonArray()) {
            accounts.put(account.getAsJsonObject().get("username").getAsString(), account.getAsJsonObject());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port; 0 takes a free one. */
    public static StubServer start(int port) throws Exception {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Serving " + start(Integer.parseInt(args[0])).getUrl());
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String user = authenticatedUser(exchange);
        if (path.equals("/OAuth/.well-known/openid-configuration")) {
            String base = getUrl() + "/OAuth";
            JsonObject discovery = new JsonObject();
            discovery.addProperty("issuer", base);
            discovery.addProperty("authorization_endpoint", base + "/authorize");
            discovery.addProperty("token_endpoint", base + "/token");
            discovery.addProperty("jwks_uri", base + "/jwks");
            discovery.add("response_types_supported", JsonParser.parseString("[\"code\"]"));
            discovery.add("subject_types_supported", JsonParser.parseString("[\"public\"]"));
            discovery.add("id_token_signing_alg_values_supported", JsonParser.parseString("[\"RS256\"]"));
            send(exchange, 200, discovery.toString());
        } else if (path.equals("/OAuth/authorize")) {
            // The browser's sign-in: the user's credentials give a code sent back to the app.
            if (user == null) {
                send(exchange, 401, "{\"error\":\"access_denied\"}");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, user);
            exchange.getResponseHeaders().add("Location", params.get("redirect_uri")
                    + "?code=" + code + "&state=" + params.get("state"));
            send(exchange, 302, "");
        } else if (path.equals("/OAuth/token")) {
            String codeUser = codes.remove(params.get("code"));
            if (codeUser == null) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, codeUser);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            // Tokens issued here are never removed or timed out, even though the answer gives them
            // an hour.
            answer.addProperty("expires_in", 3600);
            answer.addProperty("username", codeUser);
            send(exchange, 200, answer.toString());
        } else if (user == null) {
            send(exchange, 401, "{\"error\":\"authenticationFailure\"}");
        } else if (!"active".equals(accounts.get(user).get("status").getAsString())) {
            boolean force = "forcePasswordChange".equals(accounts.get(user).get("status").getAsString());
            send(exchange, 401, "{\"error\":\"authenticationFailure\",\"reason\":\"AccountBlocked"
                    + (force ? " ForcePasswordChange" : "") + "\"}");
        } else if (path.equals("/api/inbox")) {
            send(exchange, 200, accounts.get(user).get("inbox").toString());
        } else if (path.equals("/api/surveys")) {
            takeSurveys(exchange, user, params.get("surveys"));
        } else if (path.equals("/api/device/unregister")) {
            send(exchange, 200, "{\"unregistered\":true}");
        } else {
            send(exchange, 404, "{\"error\":\"notFound\"}");
        }
    }

    /**
     * Takes the submitted surveys off the user's inbox; one submitted before is a conflict, named
     * in the answer once the others are taken.
     */
    private void takeSurveys(HttpExchange exchange, String user, String surveysJson) throws IOException {
        JsonArray taken = submitted.computeIfAbsent(user, u -> new JsonArray());
        JsonArray inboxSurveys = accounts.get(user).getAsJsonObject("inbox").getAsJsonArray("surveys");
        JsonElement conflict = null;
        for (JsonElement survey : JsonParser.parseString(surveysJson).getAsJsonArray()) {
            JsonElement serverId = survey.getAsJsonObject().get("serverId");
            if (taken.contains(serverId)) {
                conflict = serverId;
                continue;
            }
            taken.add(serverId);
            for (int i = inboxSurveys.size() - 1; i >= 0; i--) {
                if (inboxSurveys.get(i).getAsJsonObject().get("serverId").equals(serverId)) {
                    inboxSurveys.remove(i);
                }
            }
        }
        send(exchange, conflict == null ? 200 : 409, conflict == null ? "{\"accepted\":" + taken.size() + "}"
                : "{\"error\":\"conflict\",\"serverId\":" + conflict + "}");
    }

    /** The user named by Basic credentials whose password, or a token issued to them, matches. */
    private String authenticatedUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        JsonObject account = accounts.get(credentials[0]);
        if (account == null || credentials.length < 2) {
            return null;
        }
        boolean passwordMatches = account.get("password").getAsString().equals(credentials[1]);
        // An issued token works only as the Basic password of the user it was issued to; no header
        // of the Bearer scheme, which the token answer names, is ever read here.
        return passwordMatches || credentials[0].equals(tokens.get(credentials[1])) ? credentials[0] : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
