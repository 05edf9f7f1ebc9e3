package com.lanvebex.vplmposadminservices;

import com.lanvebex.vplmposadminservices.cloud.CloudException;
import com.lanvebex.vplmposadminservices.cloud.RTCPerson;
import com.lanvebex.vplmposadminservices.cloud.RTCServices;
import com.lanvebex.vplmposadminservices.model.PLMPerson;
import com.lanvebex.vplmposadminservices.model.PLMProjectTemplate;
import com.lanvebex.vplmposadminservices.security.PasswordManagement;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import matrix.db.Context;

/**
 * Example that plays the PLM server's part, and no more, so that every job of the library runs:
 * a session (the stand-in Context) whose settings point at a cloud directory (UnboundID's in-memory
 * LDAP server, started here) and at the RTC database on this machine (stubs/rtc_db.sh), holding a
 * few project templates. The tests start the same directory and session.
 * <p> Arguments: login first-name last-name mail password.
 */
public class ExampleServer {

  public static final String BASE_DN = "dc=cloud,dc=example";
  public static final String SEARCH_DN = "ou=people," + BASE_DN;
  public static final String BIND_DN = "cn=admin," + BASE_DN;
  public static final String TEMPLATE = "VPLM Project Template";

  private static InMemoryDirectoryServer _directory;

  /**
   * Starts, once per JVM, the cloud directory on a free port of this machine: the base entry, the
   * organizational unit of the search DN, and the bind DN with the password that Cloud.properties holds.
   */
  public static synchronized InMemoryDirectoryServer startDirectory() throws Exception {
    if (_directory == null) {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
      String sBindPwd = ResourceBundle.getBundle("Cloud").getString("CloudSecurityCredentials");
      config.addAdditionalBindCredentials(BIND_DN, new String(Base64.getDecoder().decode(sBindPwd)));
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
      _directory = new InMemoryDirectoryServer(config);
      _directory.add("dn: " + BASE_DN, "objectClass: domain", "dc: cloud");
      _directory.add("dn: " + SEARCH_DN, "objectClass: organizationalUnit", "ou: people");
      _directory.startListening();
    }
    return _directory;
  }

  /**
   * A session of the server, whose settings point at the cloud directory and the RTC database on
   * this machine, holding the templates Design (Private, Protected, Public) and Build (Public).
   */
  public static Context newContext() throws Exception {
    Context ctx = new Context("creator");
    Map<String, String> env = ctx.getEnvironment();
    env.put("MX_LDAP_HOST", "localhost:" + startDirectory().getListenPort());
    env.put("MX_LDAP_BIND_DN", BIND_DN);
    env.put("MX_LDAP_SEARCH_DN", SEARCH_DN);
    env.put("MX_RTC_HOST", "localhost");
    env.put("MX_RTC_DB_PORT", "3306");
    env.put("MX_RTC_DB_TYPE", "mysql");
    env.put("MX_RTC_DB_NAME", "tigasedb");
    env.put("MX_RTC_DB_USER", "tigase");
    env.put("MX_RTC_DB_PASSWORD", "tigase");
    env.put("MX_RTC_DOMAIN", "rtc.example");
    String[][] templates = { {"DesignPrivate", "Design", "Private", "Mechanical"}, {"DesignProtected", "Design", "Protected", "Mechanical"},
        {"DesignPublic", "Design", "Public", "Electrical"}, {"BuildPublic", "Build", "Public", "Software"} };
    for (String[] template : templates) {
      Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("Family", template[1]);
      attributes.put("Visibility", template[2]);
      attributes.put("Solution", template[3]);
      ctx.addBusinessObject(TEMPLATE, template[0], "-", TEMPLATE, attributes);
    }
    return ctx;
  }

  public static void main(String[] args) throws Exception {
    String sLogin = args.length > 0 ? args[0] : "jdoe";
    String sFirstName = args.length > 1 ? args[1] : "John";
    String sLastName = args.length > 2 ? args[2] : "Doe";
    String sMail = args.length > 3 ? args[3] : "john.doe@example.com";
    String sPassword = args.length > 4 ? args[4] : "Secret2026";
    Context ctx = newContext();

    PasswordManagement pwdMgt = new PasswordManagement("Cloud");
    System.out.println("Strong password rule: " + pwdMgt.getStrongPasswordMessage(Locale.getDefault()));
    System.out.println("'" + sPassword + "' follows it: " + pwdMgt.checkStrongPassword(sPassword));

    String sDN = "uid=" + sLogin + "," + SEARCH_DN;
    PLMPerson person = new PLMPerson(sLogin);
    person.setBasicAttributes(sFirstName, sLastName, sMail, null);
    person.setPassword(sPassword);
    person.setPhoto(Base64.getEncoder().encodeToString(new byte[] {(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xD9}));
    try {
      person.createInCloud(ctx);
      System.out.println("Created in the cloud directory:\n" + _directory.getEntry(sDN).toLDIFString());
      person.setBasicAttributes(null, sLastName.toUpperCase(), "new." + sMail, "+1 555 0100");
      person.updateInCloud(ctx);
      System.out.println("Updated in the cloud directory:\n" + _directory.getEntry(sDN).toLDIFString());
      person.changePassword(ctx, "New" + sPassword);
      _directory.bind(sDN, "New" + sPassword);
      System.out.println("Password changed: " + sDN + " binds with 'New" + sPassword + "'");
    } catch (CloudException e) {
      System.out.println("Cloud directory: error code " + e.getErrorCode() + ": " + e.getMessage());
    }

    RTCServices rtc = new RTCServices(ctx);
    Map<String, String> rtcPerson = new HashMap<String, String>();
    rtcPerson.put("Tenant", "acme");
    rtcPerson.put("Password", sPassword);
    rtcPerson.put("FirstName", sFirstName);
    rtcPerson.put("LastName", sLastName);
    rtcPerson.put("Email", sMail);
    System.out.println("RTC save of " + sLogin + "@acme." + rtc.getRTCDomain() + ": " + new RTCPerson(sLogin).save(rtc, rtcPerson)
        + " (0 added, 1 already there, 2 database error)");
    System.out.println("RTC update: " + new RTCPerson(sLogin).update(rtc, "acme", sFirstName, sLastName.toUpperCase(), "new." + sMail)
        + " (0 updated, 1 unknown, 2 database error)");

    PLMProjectTemplate templates = new PLMProjectTemplate();
    System.out.println("Project templates: " + templates.getProjectTemplates(ctx));
    Map infos = templates.getProjectTemplateInfos(ctx, "DesignProtected");
    System.out.println("DesignProtected: " + infos);
    System.out.println("It can move to: "
        + templates.getAllTemplatesFromFamilyVisibility(ctx, (String)infos.get("Family"), (String)infos.get("Visibility")));
    _directory.shutDown(true);
  }
}
