package PelroTix;

import com.sun.net.httpserver.HttpServer;
import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connection. It holds the settings, the WaveFinancial catalog and the scripts parsed from it,
 * and it runs every op that a script pushes: the select of the table scripts and the operations of
 * the procedure scripts.
 */
public class ofc {
  static final String DEFAULT_URL = "https://gql.waveapps.com/graphql/public";
  static final String DEFAULT_AUTHORIZATION_URL = "https://api.waveapps.com/oauth2/authorize/";
  static final String DEFAULT_ACCESS_TOKEN_URL = "https://api.waveapps.com/oauth2/token/";

  // Several scripts are not well-formed XML, so they are scanned, not parsed: a tag is its name,
  // with an optional prefix, and its name="value" pairs. A value runs to the next double quote, so
  // the raw '<' inside some filter values does not end the tag, and '=' may have spaces around it.
  private static final Pattern TAG = Pattern.compile("<(?:[A-Za-z][\\w.-]*:)?([A-Za-z][\\w.-]*)((?:\\s+[^\\s=/>]+\\s*=\\s*\"[^\"]*\")*)\\s*/?>");
  private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/>]+)\\s*=\\s*\"([^\"]*)\"");

  /**
   * One parsed script. Attribute names are kept in lower case, since the scripts do not agree on
   * case (COUNTRIES writes other:possiblePaths); values are kept as written.
   */
  static final class Script {
    final String name;
    final Map<String, String> info = new HashMap<String, String>();
    final List<Map<String, String>> attrs = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> inputs = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> outputs = new ArrayList<Map<String, String>>();
    // The op of rsb:push, empty when the script pushes none, and the operationName of rsb:set.
    String op = "";
    String operation;

    Script(String name, String text) {
      this.name = name;
      Matcher tag = TAG.matcher(text);
      while (tag.find()) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(tag.group(2));
        while (m.find()) {
          a.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
        }
        switch (tag.group(1).toLowerCase(Locale.ROOT)) {
          case "info": info.putAll(a); break;
          case "attr": attrs.add(a); break;
          case "input": inputs.add(a); break;
          case "output": outputs.add(a); break;
          case "push": op = a.get("op"); break;
          case "set":
            if ("operationName".equals(a.get("attr"))) {
              operation = a.get("value");
            }
            break;
          default: break;
        }
      }
    }
  }

  private final Properties settings;
  private final SchemaCatalog catalog;
  // Each parsed script by its upper-case file name, e.g. "ACCOUNTS.RSD". SYS_CLEARMETADATACACHE
  // empties it, and the next use of a script parses it again.
  final Map<String, Script> scripts = new HashMap<String, Script>();
  private final HttpClient http = HttpClient.newHttpClient();

  public ofc(Properties settings) throws DriverException {
    this.settings = settings;
    this.catalog = SchemaCatalog.getWaveFinancial();
  }

  String setting(String name, String fallback) {
    return settings.getProperty(name, fallback);
  }

  /** The script of a table (extension ".rsd") or a procedure (".rsb"), parsed once and kept. */
  Script script(String name, String extension) throws DriverException {
    String key = (name + extension).toUpperCase();
    Script s = scripts.get(key);
    if (s == null) {
      String text = catalog.getScript(key);
      if (text == null) {
        throw new DriverException("Unknown " + (extension.equals(".rsd") ? "table: " : "procedure: ") + name);
      }
      s = new Script(key, text);
      scripts.put(key, s);
    }
    return s;
  }

  /** The declaration with this name, ignoring case, or null. */
  static Map<String, String> find(List<Map<String, String>> declared, String name) {
    for (Map<String, String> d : declared) {
      if (name.equalsIgnoreCase(d.get("name"))) {
        return d;
      }
    }
    return null;
  }

  /** The literal of the first WHERE condition on this column, or null. */
  private static Object condition(List<Object[]> where, String column) {
    for (Object[] c : where) {
      if (column.equalsIgnoreCase((String) c[0])) {
        return c[1];
      }
    }
    return null;
  }

  /**
   * Runs a SELECT. columns is null for *; each WHERE condition is a column name and its literal.
   * The rows come from the op that the table's script pushes, then the WHERE conditions, the
   * column list and maxRows (0: no cap) are applied to them.
   */
  wfc select(String table, List<String> columns, List<Object[]> where, int maxRows, int timeoutSeconds) throws SQLException {
    Script s = script(table, ".rsd");
    for (Object[] c : where) {
      if (find(s.attrs, (String) c[0]) == null && find(s.inputs, (String) c[0]) == null) {
        throw new DriverException("Unknown column " + c[0] + " in table " + table);
      }
    }
    List<Map<String, String>> picked = s.attrs;
    if (columns != null) {
      picked = new ArrayList<Map<String, String>>();
      for (String name : columns) {
        Map<String, String> c = find(s.attrs, name);
        if (c == null) {
          throw new DriverException("Unknown column " + name + " in table " + table);
        }
        picked.add(c);
      }
    }
    List<Object[]> rows;
    switch (s.op) {
      case "wavefinancialadoSelect": rows = selectRows(s, where, timeoutSeconds); break;
      case "wavefinancialadoTestConnection":
        // One small query on a path the scripts use; an error raises, success leaves no rows.
        graphql("query { accountTypes { value } }", new JSONObject(), timeoutSeconds);
        rows = Collections.emptyList();
        break;
      case "coreListIndexes": rows = listIndexes(s, condition(where, "TableName")); break;
      case "": rows = Collections.emptyList(); break;
      default: throw new DriverException("Table " + table + " pushes the unsupported op " + s.op);
    }
    String[] names = new String[picked.size()];
    int[] pickedAt = new int[picked.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = picked.get(i).get("name");
      pickedAt[i] = s.attrs.indexOf(picked.get(i));
    }
    // Where each condition's column stands in a row; -1 for a condition on a declared input, which
    // was handed to the op and does not filter the rows.
    int[] filterAt = new int[where.size()];
    for (int j = 0; j < filterAt.length; j++) {
      String name = (String) where.get(j)[0];
      filterAt[j] = find(s.inputs, name) == null ? s.attrs.indexOf(find(s.attrs, name)) : -1;
    }
    List<Object[]> kept = new ArrayList<Object[]>();
    for (Object[] row : rows) {
      if (maxRows > 0 && kept.size() >= maxRows) {
        break;
      }
      boolean match = true;
      for (int j = 0; j < filterAt.length; j++) {
        if (filterAt[j] >= 0) {
          match &= matches(row[filterAt[j]], where.get(j)[1], s.attrs.get(filterAt[j]).get("xs:type"));
        }
      }
      if (match) {
        Object[] out = new Object[pickedAt.length];
        for (int i = 0; i < out.length; i++) {
          out[i] = row[pickedAt[i]];
        }
        kept.add(out);
      }
    }
    return new wfc(names, kept);
  }

  /**
   * The op coreListIndexes: one row per key="true" column of the named table, or of every table
   * whose script pushes wavefinancialadoSelect, in the columns that the Sys_Indexes script declares.
   */
  private List<Object[]> listIndexes(Script s, Object tableName) throws DriverException {
    List<Script> tables = new ArrayList<Script>();
    if (tableName != null) {
      tables.add(script(tableName.toString(), ".rsd"));
    } else {
      String[] names = catalog.getScriptNames();
      Arrays.sort(names);
      for (String name : names) {
        Script t = name.endsWith(".RSD") ? script(name.substring(0, name.length() - 4), ".rsd") : null;
        if (t != null && t.op.equals("wavefinancialadoSelect")) {
          tables.add(t);
        }
      }
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Script t : tables) {
      for (Map<String, String> c : t.attrs) {
        if ("true".equalsIgnoreCase(c.get("key"))) {
          Map<String, Object> index = new HashMap<String, Object>();
          index.put("IndexName", "PrimaryKey");
          index.put("ColumnName", c.get("name"));
          index.put("CatalogName", "WaveFinancial");
          index.put("SchemaName", "WaveFinancial");
          index.put("TableName", t.info.get("title"));
          index.put("IsUnique", Boolean.TRUE);
          index.put("IsPrimary", Boolean.TRUE);
          index.put("Type", c.get("xs:type"));
          index.put("SortOrder", "A");
          Object[] row = new Object[s.attrs.size()];
          for (int i = 0; i < row.length; i++) {
            row[i] = index.get(s.attrs.get(i).get("name"));
          }
          rows.add(row);
        }
      }
    }
    return rows;
  }

  /** Text must be equal, numbers equal in value, and booleans equal ignoring case. */
  private static boolean matches(Object value, Object literal, String type) throws DriverException {
    if (value == null) {
      return false;
    }
    Object wanted = typed(text(literal), type);
    if (value instanceof Number) {
      return new BigDecimal(value.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
    }
    return value.equals(wanted);
  }

  /** A SQL literal as text: numbers in plain notation, the rest as written. */
  static String text(Object literal) {
    return literal instanceof BigDecimal ? ((BigDecimal) literal).toPlainString() : literal.toString();
  }

  /** A value read from a response or a literal, as the Java type of its column's xs:type. */
  static Object typed(Object value, String type) throws DriverException {
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    String s = value.toString();
    try {
      switch (type == null ? "string" : type.toLowerCase(Locale.ROOT)) {
        case "int": return Integer.valueOf(s);
        case "decimal": return new BigDecimal(s);
        case "bool":
        case "boolean": return Boolean.valueOf(s);
        case "date": return Date.valueOf(s);
        case "datetime": return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        default: return s;
      }
    } catch (RuntimeException e) {
      throw new DriverException("Cannot read '" + s + "' as " + type, e);
    }
  }

  /** The level of a column: its other:depth, or the last level when it has none. */
  private static int depth(Map<String, String> column, int levels) {
    String d = column.get("other:depth");
    return d == null ? levels : Integer.parseInt(d);
  }

  /** Whether a key of possiblepaths names a path-filter column that the WHERE sets with '='. */
  private static boolean pathFilter(Script s, List<Object[]> where, String key) {
    Map<String, String> column = find(s.attrs, key);
    return column != null && "true".equalsIgnoreCase(column.get("other:ispathfilter")) && condition(where, key) != null;
  }

  /** The op wavefinancialadoSelect: every row that the script's path reaches, page by page. */
  private List<Object[]> selectRows(Script s, List<Object[]> where, int timeoutSeconds) throws DriverException {
    // Start with the default path. A key beside 'path' that names a path-filter column set by the
    // WHERE steps into its own map, whose path then stands. Where several keys apply, one whose map
    // holds a further key that applies goes first, so that every path filter set is used.
    JSONObject branch = new JSONObject(s.info.get("other:possiblepaths"));
    String defaultPath = branch.getString("path");
    List<Map<String, String>> chosen = new ArrayList<Map<String, String>>();
    for (String next = ""; next != null; ) {
      next = null;
      for (String key : branch.keySet()) {
        if (pathFilter(s, where, key) && (next == null || branch.getJSONObject(key).keySet().stream().anyMatch(k -> pathFilter(s, where, k)))) {
          next = key;
        }
      }
      if (next != null) {
        chosen.add(find(s.attrs, next));
        branch = branch.getJSONObject(next);
      }
    }
    // Levels: each segment other than edges and node starts one, with the edges and node that
    // follow it. "/businesses/edges/node/accounts/edges/node" has two.
    List<List<String>> levels = new ArrayList<List<String>>();
    for (String segment : branch.getString("path").split("/")) {
      if (segment.equals("edges") || segment.equals("node")) {
        levels.get(levels.size() - 1).add(segment);
      } else if (!segment.isEmpty()) {
        levels.add(new ArrayList<String>(List.of(segment)));
      }
    }
    int n = levels.size();
    List<List<String>> arguments = new ArrayList<List<String>>();
    for (int k = 0; k < n; k++) {
      arguments.add(new ArrayList<String>());
    }
    List<String> declarations = new ArrayList<String>();
    JSONObject variables = new JSONObject();
    // The path filters that chose the path are sent as variables, each at its column's level and
    // under the argument named before ':' in its other:filter.
    for (int i = 0; i < chosen.size(); i++) {
      Map<String, String> c = chosen.get(i);
      String filter = c.get("other:filter");
      String variable = "filter" + (i + 1);
      arguments.get(depth(c, n) - 1).add(filter.substring(0, filter.indexOf(':')) + ": $" + variable);
      declarations.add("$" + variable + ": " + c.get("other:argumenttype"));
      variables.put(variable, condition(where, c.get("name")));
    }
    // The page-size weights pair with the paginated segments in the order of the default path.
    JSONObject pagination = new JSONObject(s.info.getOrDefault("other:paginationobjects", "{}"));
    String weights = s.info.get("other:pagesizeweights");
    List<String> weighted = weights == null ? List.of() : List.of(weights.split(":"));
    Map<String, Integer> pageSizes = new HashMap<String, Integer>();
    for (String segment : defaultPath.split("/")) {
      if (pagination.has(segment) && pageSizes.size() < weighted.size()) {
        pageSizes.put(segment, Integer.valueOf(weighted.get(pageSizes.size()).trim()));
      }
    }
    List<Integer> paged = new ArrayList<Integer>();
    for (int k = 0; k < n; k++) {
      JSONObject p = pagination.optJSONObject(levels.get(k).get(0));
      if (p != null) {
        paged.add(k);
        arguments.get(k).add(p.getString("offsetArgumentName") + ": $page" + (k + 1));
        declarations.add("$page" + (k + 1) + ": Int");
        Integer size = pageSizes.get(levels.get(k).get(0));
        if (size != null) {
          arguments.get(k).add(p.getString("pageSizeArgumentName") + ": $pageSize" + (k + 1));
          declarations.add("$pageSize" + (k + 1) + ": Int");
          variables.put("pageSize" + (k + 1), size);
        }
      }
    }
    // The query nests the levels from the innermost out. Each level selects its columns inside
    // its edges and node, and a paginated level also selects its pageInfo.
    String inner = "";
    for (int k = n - 1; k >= 0; k--) {
      List<String> level = levels.get(k);
      String content = selection(s, k + 1, n) + inner;
      for (int j = level.size() - 1; j > 0; j--) {
        content = level.get(j) + " { " + content + "} ";
      }
      JSONObject p = pagination.optJSONObject(level.get(0));
      String pageInfo = p == null ? "" : "pageInfo { " + String.join(" ", p.getJSONArray("pageInfo").toList().toArray(new String[0])) + " } ";
      String args = arguments.get(k).isEmpty() ? "" : "(" + String.join(", ", arguments.get(k)) + ")";
      inner = level.get(0) + args + " { " + pageInfo + content + "} ";
    }
    String query = "query" + (declarations.isEmpty() ? "" : "(" + String.join(", ", declarations) + ")") + " { " + inner + "}";
    // Every paginated level starts at its default offset. The innermost one advances while a
    // pageInfo of it shows more pages; then it starts again and the next level out advances.
    int[] page = new int[n];
    for (int k : paged) {
      page[k] = start(pagination, levels.get(k).get(0));
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    while (true) {
      for (int k : paged) {
        variables.put("page" + (k + 1), page[k]);
      }
      List<List<JSONObject>> reached = new ArrayList<List<JSONObject>>();
      for (int k = 0; k < n; k++) {
        reached.add(new ArrayList<JSONObject>());
      }
      walk(s, graphql(query, variables, timeoutSeconds), 0, levels, new JSONObject[n], rows, reached);
      int i = paged.size() - 1;
      for (; i >= 0; i--) {
        int k = paged.get(i);
        if (morePages(reached.get(k))) {
          page[k]++;
          break;
        }
        page[k] = start(pagination, levels.get(k).get(0));
      }
      if (i < 0) {
        return rows;
      }
    }
  }

  private static int start(JSONObject pagination, String segment) {
    return Integer.parseInt(pagination.getJSONObject(segment).getString("offsetArgumentDefaultValue"));
  }

  private static boolean morePages(List<JSONObject> connections) {
    for (JSONObject c : connections) {
      JSONObject info = c.optJSONObject("pageInfo");
      if (info != null && info.optInt("currentPage") < info.optInt("totalPages")) {
        return true;
      }
    }
    return false;
  }

  /** The columns of one level (1-based), with a relativePath a/b/c selected as a { b { c } }. */
  @SuppressWarnings("unchecked")
  private static String selection(Script s, int level, int levels) {
    Map<String, Object> tree = new LinkedHashMap<String, Object>();
    for (Map<String, String> c : s.attrs) {
      if (depth(c, levels) == level) {
        Map<String, Object> at = tree;
        for (String part : c.get("other:relativepath").split("/")) {
          at = (Map<String, Object>) at.computeIfAbsent(part, k -> new LinkedHashMap<String, Object>());
        }
      }
    }
    return render(tree);
  }

  @SuppressWarnings("unchecked")
  private static String render(Map<String, Object> tree) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : tree.entrySet()) {
      Map<String, Object> sub = (Map<String, Object>) e.getValue();
      sb.append(e.getKey()).append(sub.isEmpty() ? " " : " { " + render(sub) + "} ");
    }
    return sb.toString();
  }

  /**
   * Walks a response along the levels. A list gives one branch per element and a null none;
   * every node reached at the last level makes one row. reached collects, per level, the objects
   * that hold its pageInfo.
   */
  private static void walk(Script s, JSONObject parent, int k, List<List<String>> levels, JSONObject[] nodes, List<Object[]> rows, List<List<JSONObject>> reached) throws DriverException {
    if (k == levels.size()) {
      Object[] row = new Object[s.attrs.size()];
      for (int i = 0; i < row.length; i++) {
        Map<String, String> c = s.attrs.get(i);
        Object v = nodes[depth(c, nodes.length) - 1];
        for (String part : c.get("other:relativepath").split("/")) {
          v = v instanceof JSONObject ? ((JSONObject) v).opt(part) : null;
        }
        row[i] = typed(v, c.get("xs:type"));
      }
      rows.add(row);
      return;
    }
    List<String> level = levels.get(k);
    for (JSONObject o : objects(parent.opt(level.get(0)))) {
      reached.get(k).add(o);
      List<JSONObject> inside = List.of(o);
      for (String wrapper : level.subList(1, level.size())) {
        List<JSONObject> next = new ArrayList<JSONObject>();
        for (JSONObject x : inside) {
          next.addAll(objects(x.opt(wrapper)));
        }
        inside = next;
      }
      for (JSONObject node : inside) {
        nodes[k] = node;
        walk(s, node, k + 1, levels, nodes, rows, reached);
      }
    }
  }

  private static List<JSONObject> objects(Object value) {
    List<JSONObject> out = new ArrayList<JSONObject>();
    if (value instanceof JSONObject) {
      out.add((JSONObject) value);
    } else if (value instanceof JSONArray) {
      for (Object e : (JSONArray) value) {
        if (e instanceof JSONObject) {
          out.add((JSONObject) e);
        }
      }
    }
    return out;
  }

  /** Runs a procedure call and answers one row of its declared outputs. */
  Object[] execute(dib call) throws SQLException {
    Map<String, String> out = new HashMap<String, String>();
    switch (call.script.op) {
      case "wavefinancialadoExecuteOperation": operation(call, out); break;
      case "coreClearMetadataCache": clearMetadataCache(call.input("CacheType"), call.input("Name")); break;
      case "coreInstallLicense": installLicense(call); break;
      default: throw new DriverException("Procedure " + call.script.name + " pushes the unsupported op " + call.script.op);
    }
    Object[] row = new Object[call.outputs.length];
    for (int i = 0; i < row.length; i++) {
      row[i] = out.get(call.outputs[i]);
    }
    return row;
  }

  /** The op wavefinancialadoExecuteOperation runs the operation that the script's rsb:set names. */
  private void operation(dib call, Map<String, String> out) throws DriverException {
    switch (String.valueOf(call.script.operation)) {
      case "GetOAuthAuthorizationURL": out.put("URL", authorizationUrl(call)); break;
      case "GetOAuthAccessToken":
        String code = "WEB".equalsIgnoreCase(call.input("AuthMode")) ? call.input("Verifier") : authorizeInBrowser(call);
        tokens(call, out, "authorization_code", "code", code, "redirect_uri", call.input("CallbackUrl"));
        break;
      case "RefreshOAuthAccessToken":
        tokens(call, out, "refresh_token", "refresh_token", call.input("OAuthRefreshToken"));
        break;
      default: throw new DriverException("Unsupported operation " + call.script.operation);
    }
  }

  /**
   * POSTs a grant with the OAuth app's id and secret to the token endpoint and answers the tokens.
   * grantFields are the grant's own name and value pairs.
   */
  private void tokens(dib call, Map<String, String> out, String grantType, String... grantFields) throws DriverException {
    Map<String, String> grant = new LinkedHashMap<String, String>();
    grant.put("grant_type", grantType);
    for (int i = 0; i < grantFields.length; i += 2) {
      grant.put(grantFields[i], grantFields[i + 1]);
    }
    grant.put("client_id", setting("OAuthClientId", null));
    grant.put("client_secret", setting("OAuthClientSecret", null));
    JSONObject answer = new JSONObject(postForm(setting("OAuthAccessTokenURL", DEFAULT_ACCESS_TOKEN_URL), grant, call.timeoutSeconds));
    out.put("OAuthAccessToken", answer.optString("access_token", null));
    out.put("OAuthRefreshToken", answer.optString("refresh_token", null));
    out.put("ExpiresIn", answer.has("expires_in") ? answer.get("expires_in").toString() : null);
  }

  /**
   * AuthMode APP: listens on CallbackUrl's port, opens the authorization page in the browser (or
   * prints its URL where no browser can be opened) and answers the code that the redirect brings.
   * It waits no longer than the statement's query timeout.
   */
  private String authorizeInBrowser(dib call) throws DriverException {
    String callback = call.input("CallbackUrl");
    if (callback == null) {
      throw new DriverException("GetOAuthAccessToken with AuthMode APP needs a CallbackUrl to listen on");
    }
    URI uri = URI.create(callback);
    CompletableFuture<String> code = new CompletableFuture<String>();
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    } catch (IOException e) {
      throw new DriverException("Cannot listen on " + callback + ": " + e.getMessage(), e);
    }
    server.createContext(uri.getPath().isEmpty() ? "/" : uri.getPath(), x -> {
      Map<String, String> query = new HashMap<String, String>();
      String raw = x.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
      byte[] page = "<html><body>The authorization has reached the application. You can close this window.</body></html>".getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      x.sendResponseHeaders(200, page.length);
      x.getResponseBody().write(page);
      x.close();
      if (query.containsKey("code")) {
        code.complete(query.get("code"));
      } else {
        code.completeExceptionally(new DriverException("The authorization was not granted: " + raw));
      }
    });
    server.start();
    try {
      String url = authorizationUrl(call);
      try {
        Desktop.getDesktop().browse(URI.create(url));
      } catch (IOException | RuntimeException e) {
        // Headless, or no browser to open: the user opens the page by hand.
        System.err.println("Open this URL in a browser to authorize the application: " + url);
      }
      return call.timeoutSeconds > 0 ? code.get(call.timeoutSeconds, TimeUnit.SECONDS) : code.get();
    } catch (TimeoutException e) {
      throw new DriverException("No authorization reached " + callback + " within " + call.timeoutSeconds + " seconds", e);
    } catch (ExecutionException e) {
      throw (DriverException) e.getCause();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DriverException("Interrupted while waiting for the authorization", e);
    } finally {
      server.stop(0);
    }
  }

  /**
   * The op coreClearMetadataCache. CacheType All, or none, clears every parsed script; Tables,
   * Views and TableColumns the table scripts; Procedures and ProcedureParameters the procedure
   * scripts. Name narrows it to that one table or procedure.
   */
  private void clearMetadataCache(String cacheType, String name) throws DriverException {
    String extensions;
    switch (cacheType == null ? "All" : cacheType) {
      case "All": extensions = ".RSD.RSB"; break;
      case "Tables":
      case "Views":
      case "TableColumns": extensions = ".RSD"; break;
      case "Procedures":
      case "ProcedureParameters": extensions = ".RSB"; break;
      default: throw new DriverException("Unknown CacheType " + cacheType + ": use All, Tables, Views, TableColumns, Procedures or ProcedureParameters");
    }
    scripts.keySet().removeIf(key -> {
      String extension = key.substring(key.length() - 4);
      return extensions.contains(extension) && (name == null || key.equals((name + extension).toUpperCase()));
    });
  }

  /**
   * The op coreInstallLicense: POSTs the inputs as a form to the LicenseServer and writes its
   * answer to FileLocation. A refusal writes nothing.
   */
  private void installLicense(dib call) throws DriverException {
    String server = setting("LicenseServer", null);
    if (server == null) {
      throw new DriverException("No LicenseServer is set, so the licence request cannot be sent");
    }
    String answer = postForm(server, call.inputs, call.timeoutSeconds);
    try {
      Files.writeString(Path.of(call.input("FileLocation")), answer);
    } catch (IOException e) {
      throw new DriverException("Cannot write the licence to " + call.input("FileLocation") + ": " + e.getMessage(), e);
    }
  }

  private String authorizationUrl(dib call) {
    Map<String, String> query = new LinkedHashMap<String, String>();
    query.put("client_id", setting("OAuthClientId", null));
    query.put("response_type", "code");
    query.put("redirect_uri", call.input("CallbackUrl"));
    query.put("scope", call.input("Scope"));
    query.put("state", call.input("State"));
    return setting("OAuthAuthorizationURL", DEFAULT_AUTHORIZATION_URL) + "?" + form(query);
  }

  /** URL-encodes the pairs, leaving out the empty ones. */
  private static String form(Map<String, String> pairs) {
    List<String> parts = new ArrayList<String>();
    for (Map.Entry<String, String> e : pairs.entrySet()) {
      if (e.getValue() != null && !e.getValue().isEmpty()) {
        parts.add(e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
      }
    }
    return String.join("&", parts);
  }

  private static HttpRequest.Builder request(String url, int timeoutSeconds) {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
    return timeoutSeconds > 0 ? b.timeout(Duration.ofSeconds(timeoutSeconds)) : b;
  }

  private String postForm(String url, Map<String, String> fields, int timeoutSeconds) throws DriverException {
    return send(request(url, timeoutSeconds).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form(fields))).build());
  }

  /** Sends a request and answers its body; a non-2xx answer is an error with the server's text. */
  private String send(HttpRequest request) throws DriverException {
    try {
      HttpResponse<String> r = http.send(request, HttpResponse.BodyHandlers.ofString());
      if (r.statusCode() / 100 != 2) {
        throw new DriverException("The server answered " + r.statusCode() + ": " + r.body());
      }
      return r.body();
    } catch (IOException e) {
      throw new DriverException("The request to " + request.uri() + " failed: " + e, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DriverException("The request to " + request.uri() + " was interrupted", e);
    }
  }

  /** POSTs a query with its variables to the GraphQL endpoint and answers its data. */
  JSONObject graphql(String query, JSONObject variables, int timeoutSeconds) throws DriverException {
    HttpRequest.Builder b = request(setting("URL", DEFAULT_URL), timeoutSeconds).header("Content-Type", "application/json");
    String token = setting("OAuthAccessToken", null);
    if (token != null) {
      b.header("Authorization", "Bearer " + token);
    }
    JSONObject body = new JSONObject().put("query", query).put("variables", variables);
    JSONObject answer = new JSONObject(send(b.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()));
    JSONArray errors = answer.optJSONArray("errors");
    if (errors != null && !errors.isEmpty()) {
      List<String> messages = new ArrayList<String>();
      for (Object e : errors) {
        messages.add(e instanceof JSONObject ? ((JSONObject) e).optString("message") : String.valueOf(e));
      }
      throw new DriverException("The server answered with errors: " + String.join("; ", messages));
    }
    JSONObject data = answer.optJSONObject("data");
    return data == null ? new JSONObject() : data;
  }
}
