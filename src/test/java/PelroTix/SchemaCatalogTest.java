/*
 * Checks the static SchemaCatalog lookups. The wavefinancial catalog is found by name in any case,
 * lists 26 scripts of which 20 are .RSD table scripts, and finds a script by its full file name
 * ignoring case. An unknown catalog still yields an object, but one with no scripts.
 */
package PelroTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SchemaCatalogTest {
  @Test
  void looksUpScriptsByCatalogAndFileNameIgnoringCase() throws Exception {
    assertTrue(SchemaCatalog.hasCatalog("wavefinancial"));
    assertFalse(SchemaCatalog.hasCatalog("Elsewhere"));
    SchemaCatalog wave = SchemaCatalog.getWaveFinancial();
    String[] names = wave.getScriptNames();
    assertEquals(26, names.length);
    assertEquals(20, Arrays.stream(names).filter(n -> n.endsWith(".RSD")).count());
    assertTrue(Arrays.asList(names).contains("SYS_CLEARMETADATACACHE.RSB"));
    assertEquals(wave.getScript("ACCOUNTS.RSD"), SchemaCatalog.forCatalog("WaveFinancial").getScript("Accounts.Rsd"));
    assertTrue(wave.getScript("accounts.rsd").contains("title=\"Accounts\""));
    assertTrue(wave.hasScript("vendors.rsd"));
    // The extension is part of the name, so a bare table name finds nothing.
    assertFalse(wave.hasScript("Vendors"));
    assertNull(wave.getScript(""));
    SchemaCatalog unknown = SchemaCatalog.forCatalog("Elsewhere");
    assertEquals(0, unknown.getScriptNames().length);
    assertNull(unknown.getScript("ACCOUNTS.RSD"));
  }
}
