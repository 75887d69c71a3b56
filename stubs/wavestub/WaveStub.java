// A stand-in, not the real services: a small HTTP server on this machine that plays Wave's GraphQL
// API over stubs/wave-data.json, Wave's sign-in service and a licence server that always refuses,
// for the tests and the example.
package wavestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import graphql.language.Argument;
import graphql.language.BooleanValue;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.OperationDefinition;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.parser.Parser;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class WaveStub {
    private final HttpServer server;
    private final JSONObject data;
    // Bearer tokens that the GraphQL endpoint accepts: the one it was started with and those issued.
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    // Codes and refresh tokens issued and not yet traded in.
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    /** Every GraphQL request body received, oldest first, for tests to read what was sent. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private WaveStub(int port, String token) throws IOException {
        data = new JSONObject(Files.readString(Path.of("stubs", "wave-data.json")));
        tokens.add(token);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql/public", this::graphql);
        server.createContext("/oauth2/authorize/", this::authorize);
        server.createContext("/oauth2/token/", this::token);
        server.createContext("/license", x -> {
            read(x);
            respond(x, 403, "Licence refused: this stand-in grants no licence.");
        });
        server.start();
    }

    /** Starts the stand-in on this machine; port 0 takes a free one. */
    public static WaveStub start(int port, String token) throws IOException {
        return new WaveStub(port, token);
    }

    /** The address of a path on this stand-in, e.g. url("/graphql/public"). */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in for the example: port and token from the arguments, or 8765 and stub-token. */
    public static void main(String[] args) throws Exception {
        WaveStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? args[1] : "stub-token");
        System.out.println("Wave stand-in listening at " + stub.url("/"));
        Thread.currentThread().join();
    }

    private static String read(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void respond(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message))).toString();
    }

    private String issue(Set<String> into) {
        String value = new BigInteger(128, random).toString(16);
        into.add(value);
        return value;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Approves at once: redirects to redirect_uri with a new code and the state. */
    private void authorize(HttpExchange x) throws IOException {
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (redirect == null) {
            respond(x, 400, "redirect_uri is required");
            return;
        }
        // Any client_id and response_type pass and any redirect_uri is taken, unlike an OAuth 2.0
        // authorization server, which rejects an unknown client or a redirect_uri not registered
        // for it.
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + issue(codes)
            + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
        x.close();
    }

    /** Trades a code or refresh token that it issued, once, for new tokens. */
    private void token(HttpExchange x) throws IOException {
        Map<String, String> f = form(read(x));
        String grant = String.valueOf(f.get("grant_type"));
        // client_id, client_secret and redirect_uri are ignored in this stub. An OAuth 2.0 token
        // endpoint authenticates the client and requires redirect_uri to match the one sent with
        // the authorization request.
        boolean issued = grant.equals("authorization_code") ? codes.remove(String.valueOf(f.get("code")))
            : grant.equals("refresh_token") && refreshTokens.remove(String.valueOf(f.get("refresh_token")));
        if (!issued) {
            respond(x, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "The code or refresh token was not issued here").toString());
            return;
        }
        respond(x, 200, new JSONObject().put("access_token", issue(tokens)).put("refresh_token", issue(refreshTokens))
            .put("token_type", "Bearer").put("expires_in", 3600).toString());
    }

    private void graphql(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            respond(x, 401, error("Unauthorized: the bearer token is missing or unknown"));
            return;
        }
        try {
            JSONObject request = new JSONObject(read(x));
            requests.add(request);
            JSONObject variables = request.optJSONObject("variables", new JSONObject());
            // This stub runs only the first operation and checks nothing against a schema, so an
            // unknown field comes back null. A GraphQL server validates the document first and
            // answers errors instead of data.
            OperationDefinition op = Parser.parse(request.getString("query")).getDefinitionsOfType(OperationDefinition.class).get(0);
            respond(x, 200, new JSONObject().put("data", select(data, op.getSelectionSet(), variables)).toString());
        } catch (RuntimeException e) {
            respond(x, 200, error(String.valueOf(e.getMessage())));
        }
    }

    private JSONObject select(JSONObject source, SelectionSet selection, JSONObject variables) {
        JSONObject out = new JSONObject();
        for (Field f : selection.getSelectionsOfType(Field.class)) {
            out.put(f.getResultKey(), field(source, f, variables));
        }
        return out;
    }

    private Object field(JSONObject source, Field f, JSONObject variables) {
        Map<String, Object> args = new HashMap<>();
        for (Argument a : f.getArguments()) {
            args.put(a.getName(), value(a.getValue(), variables));
        }
        String name = f.getName();
        if (args.containsKey("page") || args.containsKey("pageSize")) {
            // A page of the same-named list, shaped as a connection.
            JSONArray all = source.optJSONArray(name, new JSONArray());
            int page = args.get("page") == null ? 1 : ((Number) args.get("page")).intValue();
            int size = args.get("pageSize") == null ? 10 : ((Number) args.get("pageSize")).intValue();
            JSONArray edges = new JSONArray();
            for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, all.length()); i++) {
                edges.put(new JSONObject().put("node", all.get(i)));
            }
            JSONObject info = new JSONObject().put("currentPage", page).put("totalPages", (all.length() + size - 1) / size).put("totalCount", all.length());
            return shape(new JSONObject().put("pageInfo", info).put("edges", edges), f.getSelectionSet(), variables);
        }
        Object key = args.containsKey("id") ? args.get("id") : args.get("code");
        if (key != null) {
            // A singular field finds its element in the plural list beside it.
            String plural = name.endsWith("y") ? name.substring(0, name.length() - 1) + "ies" : name.endsWith("s") || name.endsWith("x") ? name + "es" : name + "s";
            for (Object e : source.optJSONArray(plural, new JSONArray())) {
                JSONObject o = (JSONObject) e;
                if (String.valueOf(key).equals(o.optString("id", null)) || String.valueOf(key).equals(o.optString("code", null))) {
                    return shape(o, f.getSelectionSet(), variables);
                }
            }
            return JSONObject.NULL;
        }
        return shape(source.opt(name), f.getSelectionSet(), variables);
    }

    private Object shape(Object value, SelectionSet selection, JSONObject variables) {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (selection == null) {
            return value;
        }
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object e : (JSONArray) value) {
                out.put(shape(e, selection, variables));
            }
            return out;
        }
        return select((JSONObject) value, selection, variables);
    }

    private static Object value(Value<?> v, JSONObject variables) {
        if (v instanceof VariableReference) {
            Object o = variables.opt(((VariableReference) v).getName());
            return o == JSONObject.NULL ? null : o;
        }
        if (v instanceof StringValue) {
            return ((StringValue) v).getValue();
        }
        if (v instanceof IntValue) {
            return ((IntValue) v).getValue();
        }
        if (v instanceof FloatValue) {
            return ((FloatValue) v).getValue();
        }
        if (v instanceof BooleanValue) {
            return ((BooleanValue) v).isValue();
        }
        return v instanceof EnumValue ? ((EnumValue) v).getName() : null;
    }
}
