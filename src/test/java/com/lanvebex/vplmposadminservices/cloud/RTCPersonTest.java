package com.lanvebex.vplmposadminservices.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.vplmposadminservices.ExampleServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

  /** one line per pair of the user: node path, key, value, then the displayname, email and vCard columns */
  private String pairs() throws Exception {
    StringBuffer sb = new StringBuffer();
    try (Connection conn = _rtc.getConnection();
         PreparedStatement stmt = conn.prepareStatement("SELECT CONCAT_WS('/', p2.node, p1.node, n.node), pkey, pval, displayname, email, vCard"
             + " FROM tig_users u JOIN tig_pairs p ON p.uid = u.uid JOIN tig_nodes n ON n.nid = p.nid"
             + " LEFT JOIN tig_nodes p1 ON p1.nid = n.parent_nid LEFT JOIN tig_nodes p2 ON p2.nid = p1.parent_nid"
             + " WHERE u.user_id = ? ORDER BY p.nid, pkey")) {
      stmt.setString(1, _sUser);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        for (int i = 1; i <= 6; i++) {
          sb.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  /** the vCard as RTCPerson stores it, its markup escaped */
  private static String vCard(String sName) {
    return "\\<vCard version=\\\"2.0\\\" prodid=\\\"-//HandGen//NONSGML vGen v1.0//EN\\\" xmlns=\\\"vcard-temp\\\"\\>\\<FN\\>" + sName + "\\</FN\\>\\</vCard\\>";
  }

  @Test
  public void addsAPersonOnce() throws Exception {
    assertEquals(0, save());
    assertEquals("root|displayname|Ada Byron|null|null|null\n"
        + "root|email|ada@example.com|null|null|null\n"
        + "root|password|Secret2026|null|null|null\n"
        + "root/public/vcard-temp|vCard|" + vCard("Ada Byron") + "|null|null|null\n", pairs());
    assertEquals(1, save());
  }

  @Test
  public void updatesAPerson() throws Exception {
    save();
    assertEquals(0, new RTCPerson(_sLogin).update(_rtc, "acme", "Ada", "Lovelace", "lovelace@example.com"));
    String sPairs = pairs();
    assertTrue(sPairs, sPairs.startsWith("root|displayname|Ada Byron|Ada Lovelace|lovelace@example.com|null\n"));
    assertTrue(sPairs, sPairs.endsWith("|Ada Lovelace|lovelace@example.com|" + vCard("Ada Lovelace") + "\n"));
    assertEquals(1, new RTCPerson("nobody" + _sLogin).update(_rtc, "acme", "No", "Body", "nobody@example.com"));
  }

  @Test
  public void failsOnARefusedConnectionOrMissingSettings() throws Exception {
    Context ctx = ExampleServer.newContext();
    ctx.getEnvironment().put("MX_RTC_DB_PASSWORD", "wrong");
    _rtc = new RTCServices(ctx);
    assertEquals(2, save());
    assertEquals(2, new RTCPerson(_sLogin).update(_rtc, "acme", "Ada", "Byron", "ada@example.com"));

    ctx.getEnvironment().remove("MX_RTC_DB_USER");
    try {
      new RTCServices(ctx);
      fail("no MX_RTC_DB_USER");
    } catch (Exception e) {
      assertEquals("Required variable MX_RTC_DB_USER is not set", e.getMessage());
    }
  }
}
