/*
 * Runs SQL through WaveFinancialStatement against one WaveStub server shared by the whole class.
 * It covers SELECT over the GraphQL tables, and the EXEC procedures for OAuth sign-in, licences
 * and system tables. Each query opens a fresh ofc connection and statement from settings(). Their
 * GraphQL bodies collect in stub.requests, which tests inspect and count. Because the stub is
 * never reset between tests, they count requests relative to a size taken just before their own
 * query.
 */
package cdata.jdbc.wavefinancial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PelroTix.DriverException;
import PelroTix.ofc;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import wavestub.WaveStub;

class WaveFinancialStatementTest {
    /**
     * Shared and never reset, so recorded requests and issued tokens carry over from one test to
     * the next.
     */
    static WaveStub stub;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes a free port; at first only the bearer token test-token is accepted, and
        // tokens the stub issues later are added to it.
        stub = WaveStub.start(0, "test-token");
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    /**
     * Points every endpoint the driver calls at the stub; the client id set here reappears as
     * client_id in the authorization URL.
     */
    static Properties settings() {
        Properties p = new Properties();
        p.setProperty("URL", stub.url("/graphql/public"));
        p.setProperty("OAuthAccessToken", "test-token");
        p.setProperty("OAuthClientId", "client-1");
        p.setProperty("OAuthClientSecret", "secret-1");
        p.setProperty("OAuthAuthorizationURL", stub.url("/oauth2/authorize/"));
        p.setProperty("OAuthAccessTokenURL", stub.url("/oauth2/token/"));
        return p;
    }

    /**
     * A new ofc connection and statement per call, so nothing cached by one query affects the
     * next; maxRows 0 sets no cap (Accounts then gives all 14 rows).
     */
    static ResultSet query(Properties settings, int maxRows, String sql) throws SQLException {
        return new WaveFinancialStatement(new ofc(settings), ResultSet.TYPE_FORWARD_ONLY, maxRows, 10).executeQuery(sql);
    }

    static ResultSet query(String sql) throws SQLException {
        return query(settings(), 0, sql);
    }

    /**
     * Drains the result set, so it is at its end afterwards.
     */
    static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    /**
     * Only bodies sent to /graphql/public with an accepted token are recorded, so OAuth, licence
     * and refused calls never show here.
     */
    static JSONObject lastRequest() {
        return stub.requests.get(stub.requests.size() - 1);
    }

    @Test
    void selectReadsTheRowsOfATable() throws Exception {
        // Table and column names match ignoring case, both in the SQL and in getString labels.
        ResultSet rs = query("select Name, id from BUSINESSES");
        assertTrue(rs.next());
        assertEquals("Maple Leaf Bakery", rs.getString(1));
        assertEquals("business-1", rs.getString("ID"));
        assertTrue(rs.next());
        assertEquals("Harbor Consulting", rs.getString("name"));
        assertFalse(rs.next());
    }

    @Test
    void execGetOAuthAuthorizationUrlAnswersTheUrl() throws Exception {
        // EXEC arguments are Name = 'value' pairs separated by commas.
        ResultSet rs = query("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:9/cb', Scope = 'account:read'");
        assertInstanceOf(WaveFinancialSPResultSet.class, rs);
        assertTrue(rs.next());
        // The configured authorization URL gets client_id, response_type=code, the callback as
        // redirect_uri and the scope, each form-encoded: ':' becomes %3A and '/' becomes %2F.
        assertEquals(stub.url("/oauth2/authorize/") + "?client_id=client-1&response_type=code"
            + "&redirect_uri=http%3A%2F%2Flocalhost%3A9%2Fcb&scope=account%3Aread", rs.getString("URL"));
        assertFalse(rs.next());
    }

    @Test
    void pathFiltersChooseTheBranchAndTravelAsVariables() throws Exception {
        // A BusinessId filter does not filter fetched rows; it chooses the business(id:) branch
        // and is sent as variable $filter1, so the literal never appears in the query text.
        assertEquals(List.of("business-2-account-1", "business-2-account-2"),
            column(query("SELECT Id FROM Accounts WHERE BusinessId = 'business-2'"), "Id"));
        JSONObject sent = lastRequest();
        assertTrue(sent.getString("query").contains("business(id: $filter1) {"), sent.toString());
        assertEquals("business-2", sent.getJSONObject("variables").getString("filter1"));
        assertFalse(sent.getString("query").contains("business-2"));

        // Id alone chooses the account(id:) branch instead.
        assertEquals(List.of("Consulting Revenue"), column(query("SELECT Name FROM Accounts WHERE Id = 'business-2-account-2'"), "Name"));
        assertTrue(lastRequest().getString("query").contains("account(id: $filter1) {"));

        // Either order of the two key filters gives one request with the same text: variables are
        // numbered by level, business first, not by place in the WHERE clause, and only the inner
        // one is typed ID!.
        for (String where : List.of("BusinessId = 'business-2' AND Id = 'business-2-account-2'",
                "Id = 'business-2-account-2' AND BusinessId = 'business-2'")) {
            int before = stub.requests.size();
            assertEquals(List.of("Consulting Revenue"), column(query("SELECT Name FROM Accounts WHERE " + where), "Name"));
            assertEquals(1, stub.requests.size() - before);
            assertTrue(lastRequest().getString("query").startsWith(
                "query($filter1: ID, $filter2: ID!) { business(id: $filter1) { id account(id: $filter2) {"), where);
        }

        // Provinces sit under country(code:), whose variable is typed CountryCode! rather than ID.
        assertEquals(List.of("US-CA", "US-NY"), column(query("SELECT Code FROM Provinces WHERE CountryCode = 'US'"), "Code"));
        assertTrue(lastRequest().getString("query").startsWith("query($filter1: CountryCode!) { country(code: $filter1) {"));
        // Countries writes other:possiblePaths; its 'Code' branch is read all the same.
        assertEquals(List.of("United States"), column(query("SELECT Name FROM Countries WHERE Code = 'US'"), "Name"));
        assertTrue(lastRequest().getString("query").startsWith("query($filter1: CountryCode!) { country(code: $filter1) {"));
    }

    @Test
    void depthColumnsAreReadAtTheirLevel() throws Exception {
        // Items are read inside invoice(id:) { id items }, one level below the invoice.
        ResultSet rs = query("SELECT InvoiceId, ProductId, Quantity FROM InvoiceItems WHERE InvoiceId = 'business-1-invoice-1'");
        assertTrue(lastRequest().getString("query").contains("invoice(id: $filter1) { id items {"));
        assertEquals(List.of("business-1-product-1", "business-1-product-2"), column(rs, "ProductId"));
        // Name picks no branch, so every business is walked, and BusinessId is filled from the
        // parent level of the matching account.
        rs = query("SELECT BusinessId, Name FROM Accounts WHERE Name = 'Operating Account'");
        assertTrue(rs.next());
        assertEquals("business-2", rs.getString("BusinessId"));
    }

    @Test
    void pagingWalksEveryPageOfEveryLevel() throws Exception {
        int before = stub.requests.size();
        List<String> ids = column(query("SELECT Id FROM Accounts"), "Id");
        // business-1 holds 12 accounts and business-2 holds 2, so 14 distinct ids mean the second
        // accounts page of business-1 was read and no row was read twice.
        assertEquals(14, ids.size());
        assertEquals(14, ids.stream().distinct().count());
        assertTrue(ids.containsAll(List.of("business-1-account-11", "business-1-account-12", "business-2-account-1")));
        // businesses 1 with accounts 1 and 2, then business 2.
        assertEquals(3, stub.requests.size() - before);
        // Businesses go one per page and accounts ten per page. That makes three requests: 12
        // accounts need accounts pages 1 and 2 of business-1, then businesses page 2 brings
        // business-2. Page variables are numbered by level, like filters.
        JSONObject last = lastRequest().getJSONObject("variables");
        assertEquals(2, last.getInt("page1"));
        assertEquals(1, last.getInt("pageSize1"));
        assertEquals(10, last.getInt("pageSize2"));
    }

    @Test
    void valuesAreTypedByTheirXsType() throws Exception {
        // Values are converted by their declared type: a date to java.sql.Date, a date-time to
        // Timestamp, a decimal to BigDecimal, a boolean to Boolean, and a null value to SQL NULL.
        ResultSet rs = query("SELECT * FROM Invoices WHERE Id = 'business-1-invoice-1'");
        assertTrue(rs.next());
        assertEquals(Date.valueOf("2024-03-01"), rs.getObject("InvoiceDate"));
        assertEquals(Timestamp.from(Instant.parse("2024-03-01T10:00:00Z")), rs.getObject("CreatedAt"));
        // compareTo ignores scale, so 243.70 would match 243.7 as well.
        assertEquals(0, new BigDecimal("243.7").compareTo((BigDecimal) rs.getObject("TotalValue")));
        assertEquals(Boolean.TRUE, rs.getObject("DisableAmexPayments"));
        assertNull(rs.getObject("Subhead"));
        assertTrue(rs.wasNull());
        rs = query("SELECT Exponent FROM Currencies WHERE Code = 'JPY'");
        assertTrue(rs.next());
        // An integer column comes back as Integer; a Long 0 would fail this equals.
        assertEquals(0, rs.getObject(1));
    }

    @Test
    void whereFiltersRowsByValueAndMaxRowsCaps() throws Exception {
        // A filter on a column that is not a path key is applied to the fetched rows and compares
        // exactly, so lower-case 'expense' matches nothing.
        assertEquals(List.of("Flour and Supplies", "Rent"), column(query("SELECT Name FROM Accounts WHERE TypeValue = 'EXPENSE'"), "Name"));
        assertEquals(List.of(), column(query("SELECT Name FROM Accounts WHERE TypeValue = 'expense'"), "Name"));
        assertEquals(List.of("Cash on Hand"), column(query("SELECT Name FROM Accounts WHERE Balance = 100.250"), "Name"));
        // BusinessId narrows to one business and IsArchived = 'TRUE' then filters its accounts.
        assertEquals(List.of("Equipment"), column(query("SELECT Name FROM Accounts WHERE IsArchived = 'TRUE' AND BusinessId = 'business-1'"), "Name"));
        // maxRows 3 stops after three of the 14 accounts.
        assertEquals(3, column(query(settings(), 3, "SELECT Name FROM Accounts"), "Name").size());
    }

    @Test
    void errorsNameWhatIsWrong() throws Exception {
        // An unknown table, selected column or filter column fails with a DriverException that
        // names it.
        assertTrue(assertThrows(DriverException.class, () -> query("SELECT * FROM Ledgers")).getMessage().contains("Ledgers"));
        assertTrue(assertThrows(DriverException.class, () -> query("SELECT Color FROM Products")).getMessage().contains("Color"));
        assertTrue(assertThrows(DriverException.class, () -> query("SELECT * FROM Products WHERE Color = 'red'")).getMessage().contains("Color"));
        // Rejected forms: no column list, no FROM, an operator other than =, OR, a trailing
        // semicolon, a statement other than SELECT or EXEC, and an EXEC argument without =.
        for (String bad : List.of("SELECT FROM Products", "SELECT * Products", "SELECT * FROM Products WHERE Name > 'a'",
                "SELECT * FROM Products WHERE Name = 'a' OR Name = 'b'", "SELECT * FROM Products;", "DELETE FROM Products",
                "EXEC GetOAuthAuthorizationURL State 'x'")) {
            assertThrows(DriverException.class, () -> query(bad), bad);
        }
        Properties wrongToken = settings();
        wrongToken.setProperty("OAuthAccessToken", "not-issued");
        // The stub answers 401 to an unknown bearer token, and that status reaches the message.
        assertTrue(assertThrows(DriverException.class, () -> query(wrongToken, 0, "SELECT * FROM Currencies")).getMessage().contains("401"));
        DriverException missing = assertThrows(DriverException.class,
            () -> query("EXEC SYS_INSTALLTRIALLICENSE Name = 'Ada', FileLocation = 'lic.txt'"));
        // The message names the required argument that is missing.
        assertTrue(missing.getMessage().contains("Email"));
        // An argument the procedure does not declare is refused.
        assertThrows(DriverException.class, () -> query("EXEC GetOAuthAuthorizationURL Colour = 'blue'"));
    }

    /** Plays the browser's first step: opens the authorization page and reads the code from its redirect. */
    static String code() throws Exception {
        ResultSet rs = query("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:9/cb'");
        assertTrue(rs.next());
        // The default HttpClient does not follow redirects, so the 302 itself comes back with its
        // Location header.
        HttpResponse<Void> redirect = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(rs.getString("URL"))).build(), HttpResponse.BodyHandlers.discarding());
        String location = redirect.headers().firstValue("Location").orElseThrow();
        // No State was given, so the stub appends nothing after the code.
        return location.substring(location.indexOf("code=") + 5);
    }

    static ResultSet webTokens() throws Exception {
        // Each call fetches a fresh code, because the stub accepts a code only once.
        ResultSet rs = query("EXEC GetOAuthAccessToken AuthMode = 'WEB', CallbackUrl = 'http://localhost:9/cb', Verifier = '" + code() + "'");
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void getOAuthAccessTokenWebTradesTheVerifierForTokens() throws Exception {
        ResultSet rs = webTokens();
        // 3600 is the expires_in the stub's token endpoint always answers.
        assertEquals(3600, rs.getInt("ExpiresIn"));
        assertNotNull(rs.getString("OAuthRefreshToken"));
        Properties issued = settings();
        issued.setProperty("OAuthAccessToken", rs.getString("OAuthAccessToken"));
        // The new access token is accepted by the GraphQL endpoint, whose data holds four
        // currencies.
        assertEquals(4, column(query(issued, 0, "SELECT Code FROM Currencies"), "Code").size());
    }

    @Test
    void getOAuthAccessTokenAppTakesTheCodeFromTheRedirect() throws Exception {
        // Borrows a free port by opening and closing a ServerSocket, for the callback listener
        // that the EXEC opens.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties settings = settings();
        settings.setProperty("CallbackURL", "http://localhost:" + port + "/callback");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The EXEC blocks until the redirect reaches its listener, so it runs on another thread
        // while this one acts as the browser.
        Future<ResultSet> exec = pool.submit(() -> query(settings, 0, "EXEC GetOAuthAccessToken"));
        // Without a CallbackUrl argument, the procedure uses the CallbackURL setting as
        // redirect_uri.
        ResultSet url = query(settings, 0, "EXEC GetOAuthAuthorizationURL");
        assertTrue(url.next());
        // The test is the browser: the stand-in approves and redirects it to the waiting EXEC.
        HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<String> page = null;
        // Retries up to 100 times, 100 ms apart, because a ConnectException means the EXEC's
        // listener is not bound yet.
        for (int i = 0; page == null && i < 100; i++) {
            try {
                page = browser.send(HttpRequest.newBuilder(URI.create(url.getString("URL"))).build(), HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException notListeningYet) {
                Thread.sleep(100);
            }
        }
        // The followed redirect lands on the EXEC's listener, whose page tells the user to close
        // the window.
        assertTrue(page.body().contains("close this window"));
        // Waits at most ten seconds for the EXEC to finish trading the code.
        ResultSet rs = exec.get(10, TimeUnit.SECONDS);
        pool.shutdown();
        assertTrue(rs.next());
        Properties issued = settings();
        issued.setProperty("OAuthAccessToken", rs.getString("OAuthAccessToken"));
        // The stub data holds two businesses.
        assertEquals(2, column(query(issued, 0, "SELECT Id FROM Businesses"), "Id").size());
    }

    @Test
    void refreshOAuthAccessTokenTradesTheRefreshTokenOnce() throws Exception {
        ResultSet first = webTokens();
        String refresh = first.getString("OAuthRefreshToken");
        ResultSet rs = query("EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + refresh + "'");
        assertTrue(rs.next());
        // A refresh returns a new access token and a new refresh token.
        assertNotEquals(first.getString("OAuthAccessToken"), rs.getString("OAuthAccessToken"));
        assertNotEquals(refresh, rs.getString("OAuthRefreshToken"));
        // The stub removes a refresh token when it is traded, so using it again fails.
        assertThrows(DriverException.class, () -> query("EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + refresh + "'"));
    }

    @Test
    void licenceRequestsGoToTheLicenseServerAndItsRefusalWritesNothing(@TempDir Path dir) throws Exception {
        Properties settings = settings();
        // The stub's /license answers 403 to every request.
        settings.setProperty("LicenseServer", stub.url("/license"));
        Path file = dir.resolve("product.lic");
        for (String sql : List.of("EXEC SYS_ACTIVATELICENSE ProductKey = 'KEY-1', FileLocation = '" + file + "'",
                "EXEC SYS_INSTALLTRIALLICENSE Name = 'Ada', Email = 'ada@example.com', FileLocation = '" + file + "'")) {
            DriverException refused = assertThrows(DriverException.class, () -> query(settings, 0, sql));
            // Both the status and the server's text appear in the message.
            assertTrue(refused.getMessage().contains("403: Licence refused"), refused.getMessage());
        }
        // Neither procedure writes the licence file when the server refuses.
        assertFalse(Files.exists(file));
    }

    @Test
    void signInAndLicenceErrors(@TempDir Path dir) throws Exception {
        DriverException unknownCode = assertThrows(DriverException.class,
            () -> query("EXEC GetOAuthAccessToken AuthMode = 'WEB', CallbackUrl = 'http://localhost:9/cb', Verifier = 'never-issued'"));
        // The stub's 400 answer carries error invalid_grant, and it reaches the message.
        assertTrue(unknownCode.getMessage().contains("invalid_grant"));
        // The refresh procedure requires OAuthRefreshToken and says so.
        assertTrue(assertThrows(DriverException.class, () -> query("EXEC RefreshOAuthAccessToken")).getMessage().contains("OAuthRefreshToken"));
        DriverException noServer = assertThrows(DriverException.class,
            () -> query("EXEC SYS_ACTIVATELICENSE ProductKey = 'KEY-1', FileLocation = '" + dir.resolve("product.lic") + "'"));
        // Without a LicenseServer setting, activation fails and names that setting.
        assertTrue(noServer.getMessage().contains("LicenseServer"));
    }

    @Test
    void sysConnectSendsOneQueryAndAnswersNoRows() throws Exception {
        int before = stub.requests.size();
        // Sys_Connect sends exactly one GraphQL request to prove the connection works, and yields
        // no rows.
        assertFalse(query("SELECT * FROM Sys_Connect").next());
        assertEquals(before + 1, stub.requests.size());
        Properties wrongToken = settings();
        wrongToken.setProperty("OAuthAccessToken", "not-issued");
        assertTrue(assertThrows(DriverException.class, () -> query(wrongToken, 0, "SELECT * FROM Sys_Connect")).getMessage().contains("401"));
    }

    @Test
    void sysIndexesListsTheKeyColumns() throws Exception {
        ResultSet rs = query("SELECT * FROM Sys_Indexes");
        List<String> tables = new ArrayList<>();
        while (rs.next()) {
            tables.add(rs.getString("TableName"));
        }
        // 21 rows over 17 tables, so some tables have compound keys, such as InvoiceItems with two
        // key columns; Sys_Indexes does not list itself.
        assertEquals(21, tables.size());
        assertEquals(17, tables.stream().distinct().count());
        assertFalse(tables.contains("Sys_Indexes"));

        // The TableName filter matches ignoring case, but rows answer with the catalog's spelling.
        rs = query("SELECT ColumnName, TableName, IndexName, IsPrimary, Type, SortOrder, CatalogName FROM Sys_Indexes WHERE TableName = 'invoiceitems'");
        assertTrue(rs.next());
        assertEquals("ProductId", rs.getString("ColumnName"));
        assertEquals("InvoiceItems", rs.getString("TableName"));
        assertEquals("PrimaryKey", rs.getString("IndexName"));
        assertEquals(Boolean.TRUE, rs.getObject("IsPrimary"));
        assertEquals("string", rs.getString("Type"));
        assertEquals("A", rs.getString("SortOrder"));
        assertEquals("WaveFinancial", rs.getString("CatalogName"));
        assertTrue(rs.next());
        assertEquals("InvoiceId", rs.getString("ColumnName"));
        assertFalse(rs.next());

        // An unknown TableName fails instead of giving no rows.
        assertTrue(assertThrows(DriverException.class, () -> query("SELECT * FROM Sys_Indexes WHERE TableName = 'Ledgers'")).getMessage().contains("Ledgers"));
    }
}
