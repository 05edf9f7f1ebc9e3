/*
 * Checks NLSCatalog's lookups from the TestCatalog bundle in three modes: plain text with
 * placeholders for a missing key, catalog or bad pattern; HTML marking through an
 * HtmlCatalogHandler set on the catalog; and tagged text for the "mx" locales. Each test builds
 * its own catalog, so a handler set in one test never reaches another.
 */
package com.lanvebex.vplmposadminservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Test;

public class NLSCatalogTest {

  /**
   * Filled into MSG_FILES's pattern in order, so 3 and "docs" give "3 files in docs".
   */
  private static final Object[] ARGS = {3, "docs"};

  @Test
  public void translatesPlainAndWithArgumentsAndNamesWhatIsMissing() {
    NLSCatalog catalog = new NLSCatalog("TestCatalog", Locale.ENGLISH);
    assertEquals("Hello", catalog.getMessage("MSG_HELLO"));
    assertEquals("3 files in docs", catalog.getMessage("MSG_FILES", ARGS));
    // A missing key gives a placeholder naming catalog and key instead of throwing, with or
    // without arguments.
    assertEquals("UNKNOWN_KEY(TestCatalog.MSG_NONE)", catalog.getMessage("MSG_NONE"));
    assertEquals("UNKNOWN_KEY(TestCatalog.MSG_NONE)", catalog.getMessage("MSG_NONE", ARGS));
    assertEquals("NO_CATALOG(NoCatalog.MSG_HELLO)", new NLSCatalog("NoCatalog", Locale.ENGLISH).getMessage("MSG_HELLO"));
    try {
      // getMessageEx is the throwing form, and its exception carries the missing key.
      catalog.getMessageEx("MSG_NONE");
      fail("a missing key must throw");
    } catch (MissingResourceException e) {
      assertEquals("MSG_NONE", e.getKey());
    }
    try {
      // The unclosed brace in MSG_BAD's pattern surfaces as an IllegalArgumentException whose
      // message quotes the pattern and the catalog-qualified key.
      catalog.getMessage("MSG_BAD", ARGS);
      fail("a bad pattern must throw");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("in message [Broken {0] from key [TestCatalog.MSG_BAD]"));
    }
  }

  @Test
  public void marksTranslationsUpInHtml() {
    NLSCatalog catalog = new NLSCatalog("TestCatalog", Locale.ENGLISH);
    catalog.setCatalogHandler(new HtmlCatalogHandler());
    assertEquals("<font style='background-color:cyan;color:#000;'>3 files in docs</font>", catalog.getMessage("MSG_FILES", ARGS));
    assertEquals("<font style='background-color:red;color:#FFF;text-decoration:blink;'>UNKNOWN_KEY(TestCatalog.MSG_NONE)</font>",
        catalog.getMessage("MSG_NONE"));
    assertEquals("<font style='background-color:magenta;color:#FFF;text-decoration:blink;'>FORMAT(TestCatalog.MSG_BAD = Broken {0)</font>",
        catalog.getMessage("MSG_BAD", ARGS));
  }

  @Test
  public void tagsTranslationsForNlsDebuggingOnTheTestLanguage() {
    // fr_MX returns the plain text, so the country alone does not switch tagging on. mx_MX without
    // arguments names catalog and key in the tag, while mx_FR with arguments only prefixes the
    // formatted text.
    assertEquals("[~~TestCatalog@@MSG_HELLO=~Hello]", new NLSCatalog("TestCatalog", new Locale("mx", "MX")).getMessage("MSG_HELLO"));
    assertEquals("[~~3 files in docs]", new NLSCatalog("TestCatalog", new Locale("mx", "FR")).getMessage("MSG_FILES", ARGS));
    assertEquals("Hello", new NLSCatalog("TestCatalog", new Locale("fr", "MX")).getMessage("MSG_HELLO"));
  }
}
