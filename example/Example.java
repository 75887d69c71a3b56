import PelroTix.ofc;
import cdata.jdbc.wavefinancial.WaveFinancialStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs statements against the stand-in in stubs/ (start it first, see the README) and prints the
 * named columns of every row. With no arguments it runs a few of its own; otherwise the first
 * argument is the statement and the rest are the columns to print.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String base = System.getProperty("stub", "http://localhost:8765");
        Properties settings = new Properties();
        settings.setProperty("URL", base + "/graphql/public");
        settings.setProperty("OAuthAccessToken", "stub-token");
        settings.setProperty("OAuthClientId", "example-client");
        settings.setProperty("OAuthClientSecret", "example-secret");
        settings.setProperty("CallbackURL", "http://localhost:33333/callback");
        settings.setProperty("OAuthAuthorizationURL", base + "/oauth2/authorize/");
        settings.setProperty("OAuthAccessTokenURL", base + "/oauth2/token/");
        settings.setProperty("LicenseServer", base + "/license");
        ofc connection = new ofc(settings);
        List<List<String>> runs = args.length > 0 ? List.of(Arrays.asList(args)) : List.of(
            List.of("SELECT Id, Name, CurrencyCode FROM Businesses", "Id", "Name", "CurrencyCode"),
            List.of("SELECT Name, TypeValue, Balance FROM Accounts WHERE BusinessId = 'business-1'", "Name", "TypeValue", "Balance"),
            List.of("EXEC GetOAuthAuthorizationURL State = 'example'", "URL"));
        for (List<String> run : runs) {
            System.out.println("> " + run.get(0));
            try (Statement statement = new WaveFinancialStatement(connection, ResultSet.TYPE_FORWARD_ONLY, 0, 60)) {
                ResultSet rs = statement.executeQuery(run.get(0));
                while (rs.next()) {
                    StringBuilder line = new StringBuilder();
                    for (String column : run.subList(1, run.size())) {
                        line.append(line.length() > 0 ? " | " : "").append(column).append("=").append(rs.getString(column));
                    }
                    System.out.println(line);
                }
            } catch (SQLException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }
}
