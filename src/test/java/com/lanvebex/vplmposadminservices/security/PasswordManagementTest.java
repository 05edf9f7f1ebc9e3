/*
 * Checks PasswordManagement built from the catalog of the given system name: "Cloud" holds a rule,
 * while a missing catalog or an invalid rule turns the rule off, so every password passes and the
 * message says no rule was defined.
 */
package com.lanvebex.vplmposadminservices.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class PasswordManagementTest {

  @Test
  public void checksPasswordsAgainstTheCloudRule() throws Exception {
    PasswordManagement pwdMgt = new PasswordManagement("Cloud");
    assertTrue(pwdMgt.isStrongPasswordEnabled());
    assertTrue(pwdMgt.checkStrongPassword("Secret2026"));
    // Fails for the missing upper-case letter; the next one fails on length, 7 characters against
    // the 8 needed.
    assertFalse(pwdMgt.checkStrongPassword("secret2026"));
    assertFalse(pwdMgt.checkStrongPassword("Sec2026"));
    assertEquals("A password holds at least 8 characters, with a digit, a lower case and an upper case letter.",
        pwdMgt.getStrongPasswordMessage(Locale.ENGLISH));
  }

  @Test
  public void aMissingCatalogOrAnInvalidRuleDisablesTheRule() throws Exception {
    for (String sSystem : new String[] {"NoCatalog", "BadRule"}) {
      PasswordManagement pwdMgt = new PasswordManagement(sSystem);
      assertFalse(sSystem, pwdMgt.isStrongPasswordEnabled());
      assertTrue(pwdMgt.checkStrongPassword("x"));
      // This message is the same for any locale, null included.
      assertEquals("No rule was defined", pwdMgt.getStrongPasswordMessage(null));
    }
  }
}
