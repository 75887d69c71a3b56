/*
 * Runs SYS_CLEARMETADATACACHE through a WaveFinancialStatement and watches the connection's
 * scripts map, keyed by the upper-cased file name of each parsed script (.RSD tables, .RSB
 * procedures). A Name evicts only that script, ignoring case, and a name never parsed changes
 * nothing. CacheType 'TableColumns' alone drops the .RSD entries, and no arguments empties the
 * map.
 */
package PelroTix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.jdbc.wavefinancial.WaveFinancialStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MetadataCacheTest {
  @Test
  void clearMetadataCacheDropsTheParsedScriptsItNames() throws Exception {
    ofc connection = new ofc(new Properties());
    Statement statement = new WaveFinancialStatement(connection, ResultSet.TYPE_FORWARD_ONLY, 0, 0);
    // Neither of these sends a request: sys_extensionColumns pushes no op.
    statement.executeQuery("SELECT * FROM sys_extensionColumns");
    statement.executeQuery("EXEC GetOAuthAuthorizationURL");
    assertEquals(Set.of("SYS_EXTENSIONCOLUMNS.RSD", "GETOAUTHAUTHORIZATIONURL.RSB"), connection.scripts.keySet());
    // The clear procedure's own script is parsed and cached too, so SYS_CLEARMETADATACACHE.RSB
    // appears in the map.
    statement.executeQuery("EXEC SYS_CLEARMETADATACACHE CacheType = 'ProcedureParameters', Name = 'getoauthauthorizationurl'");
    assertEquals(Set.of("SYS_EXTENSIONCOLUMNS.RSD", "SYS_CLEARMETADATACACHE.RSB"), connection.scripts.keySet());
    statement.executeQuery("EXEC SYS_CLEARMETADATACACHE CacheType = 'Tables', Name = 'Accounts'");
    assertEquals(Set.of("SYS_EXTENSIONCOLUMNS.RSD", "SYS_CLEARMETADATACACHE.RSB"), connection.scripts.keySet());
    statement.executeQuery("EXEC SYS_CLEARMETADATACACHE CacheType = 'TableColumns'");
    assertEquals(Set.of("SYS_CLEARMETADATACACHE.RSB"), connection.scripts.keySet());
    statement.executeQuery("SELECT * FROM sys_extensionColumns");
    statement.executeQuery("EXEC SYS_CLEARMETADATACACHE");
    // With no arguments every entry goes, including the clear procedure's own script cached by the
    // earlier calls.
    assertEquals(Set.of(), connection.scripts.keySet());
  }
}
