/*
 * Checks RTCPerson's save and update against the RTC database that the session's settings name,
 * reading back the rows they write. Each test instance takes a login built from the current time,
 * so rows left by earlier runs, which are never deleted, don't clash. save returns 0 when added, 1
 * when the user exists and 2 on a database error; update returns 0, 1 for an unknown user and 2
 * likewise.
 */
package com.lanvebex.vplmposadminservices.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvebex.vplmposadminservices.ExampleServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 9-10: the RTC server's database, MariaDB loaded by stubs/rtc_db.sh.
 */
public class RTCPersonTest {

  private RTCServices _rtc;
  private String _sLogin = "user" + System.currentTimeMillis();
  private String _sUser = _sLogin + "@acme.rtc.example";

  @Before
  public void setUp() throws Exception {
    _rtc = new RTCServices(ExampleServer.newContext());
  }

  private int save() {
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("Tenant", "acme");
    attributes.put("Password", "Secret2026");
    attributes.put("FirstName", "Ada");
    attributes.put("LastName", "Byron");
    attributes.put("Email", "ada@example.com");
    return new RTCPerson(_sLogin).save(_rtc, attributes);
  }

  /** one line per pair of the user: node path, key, value */
  private String pairs() throws Exception {
    StringBuffer sb = new StringBuffer();
    // Each pair's node is named by up to three levels joined with "/"; CONCAT_WS skips the NULLs
    // of missing parents, giving "root" or "root/public/vcard-temp". Ordering by node, then key,
    // makes the text stable to compare.
    try (Connection conn = _rtc.getConnection();
         PreparedStatement stmt = conn.prepareStatement("SELECT CONCAT_WS('/', p2.node, p1.node, n.node), pkey, pval"
             + " FROM tig_users u JOIN tig_pairs p ON p.uid = u.uid JOIN tig_nodes n ON n.nid = p.nid"
             + " LEFT JOIN tig_nodes p1 ON p1.nid = n.parent_nid LEFT JOIN tig_nodes p2 ON p2.nid = p1.parent_nid"
             + " WHERE u.user_id = ? ORDER BY p.nid, pkey")) {
      stmt.setString(1, _sUser);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        // Columns are joined by "|", one row per line, the format of expectedPairs.
        for (int i = 1; i <= 3; i++) {
          sb.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  /** the pairs that RTCPerson stores for the name and mail, the vCard's markup escaped */
  private static String expectedPairs(String sName, String sMail) {
    // The stored vCard has a backslash before each "<", ">" and quote; in Java source "\\<" is
    // backslash then "<", and "\\\"" is backslash then quote.
    return "root|displayname|" + sName + "\n" + "root|email|" + sMail + "\n" + "root|password|Secret2026\n"
        + "root/public/vcard-temp|vCard|\\<vCard version=\\\"2.0\\\" prodid=\\\"-//HandGen//NONSGML vGen v1.0//EN\\\" xmlns=\\\"vcard-temp\\\"\\>\\<FN\\>"
        + sName + "\\</FN\\>\\</vCard\\>\n";
  }

  @Test
  public void addsAPersonOnce() throws Exception {
    assertEquals(0, save());
    assertEquals(expectedPairs("Ada Byron", "ada@example.com"), pairs());
    assertEquals(1, save());
  }

  @Test
  public void updatesAPerson() throws Exception {
    save();
    // update rewrites display name, mail and vCard name, while the password pair stays.
    assertEquals(0, new RTCPerson(_sLogin).update(_rtc, "acme", "Ada", "Lovelace", "lovelace@example.com"));
    assertEquals(expectedPairs("Ada Lovelace", "lovelace@example.com"), pairs());
    // A login never saved gives 1.
    assertEquals(1, new RTCPerson("nobody" + _sLogin).update(_rtc, "acme", "No", "Body", "nobody@example.com"));
  }

  @Test
  public void failsOnARefusedConnectionOrMissingSettings() throws Exception {
    Context ctx = ExampleServer.newContext();
    // With a wrong password connecting fails, and both calls report 2 instead of throwing.
    ctx.getEnvironment().put("MX_RTC_DB_PASSWORD", "wrong");
    _rtc = new RTCServices(ctx);
    assertEquals(2, save());
    assertEquals(2, new RTCPerson(_sLogin).update(_rtc, "acme", "Ada", "Byron", "ada@example.com"));

    // a connection dropped once made: preparing the first call fails
    ctx.getEnvironment().put("MX_RTC_DB_PASSWORD", "tigase");
    // The override hands back a closed connection, so the failure comes at the first statement
    // rather than at connect, and save must still report 2.
    _rtc = new RTCServices(ctx) {
      @Override
      public Connection getConnection() throws SQLException {
        Connection conn = super.getConnection();
        conn.close();
        return conn;
      }
    };
    assertEquals(2, save());

    // The constructor reads the settings and throws, naming the missing one; the message is
    // checked exactly.
    ctx.getEnvironment().remove("MX_RTC_DB_USER");
    try {
      new RTCServices(ctx);
      fail("no MX_RTC_DB_USER");
    } catch (Exception e) {
      assertEquals("Required variable MX_RTC_DB_USER is not set", e.getMessage());
    }
  }
}
