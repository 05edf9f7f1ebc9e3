/*
 * Exercises PLMPerson and CloudPerson against the in-memory directory that ExampleServer starts
 * once per JVM, reading entries back and binding as the person to check passwords. The directory
 * is shared by all tests and never cleared, so each test uses logins of its own, since an existing
 * login is refused. setUp builds a fresh session each time, whose settings name the directory's
 * port.
 */
package com.lanvebex.vplmposadminservices.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.vplmposadminservices.ExampleServer;
import com.lanvebex.vplmposadminservices.model.PLMPerson;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.Base64;

import matrix.db.Context;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 5-8: the cloud directory, reached as the server reaches it (MX_CLOUD_MODE=true is set for
 * the test JVM by the build).
 */
public class CloudDirectoryTest {

  /**
   * Four bytes encoded in Base64: the photo that the create path accepts and that must come back
   * byte for byte in jpegPhoto.
   */
  private static final String JPEG = Base64.getEncoder().encodeToString(new byte[] {(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xD9});

  private InMemoryDirectoryServer _directory;
  private Context _ctx;

  @Before
  public void setUp() throws Exception {
    _directory = ExampleServer.startDirectory();
    _ctx = ExampleServer.newContext();
  }

  /**
   * Names, mail and phone are fixed so only login, password and photo vary; a null photo is
   * accepted as no photo.
   */
  private PLMPerson create(String sLogin, String sPassword, String sPhoto) throws CloudException {
    PLMPerson person = new PLMPerson(sLogin);
    person.setBasicAttributes("Ada", "Byron", sLogin + "@example.com", "+1 555 0101");
    person.setPassword(sPassword);
    person.setPhoto(sPhoto);
    person.createInCloud(_ctx);
    return person;
  }

  /**
   * Returns null when no entry has that DN, which the weak-password case relies on.
   */
  private Entry entry(String sLogin) throws LDAPException {
    return _directory.getEntry("uid=" + sLogin + "," + ExampleServer.SEARCH_DN);
  }

  /**
   * The exception's message goes into the assertion text, so a wrong code shows its cause.
   */
  private void assertCode(int iCode, CloudException e) {
    assertEquals(e.getMessage(), iCode, e.getErrorCode());
  }

  @Test
  public void connectsWithTheServerSettings() throws Exception {
    assertTrue(CloudDirServices.isActive());
    CloudDirServices services = CloudDirServices.getServices(_ctx);
    // getServices must leave the session's user as it found it.
    assertEquals("creator", _ctx.getUser());
    assertEquals(ExampleServer.SEARCH_DN, services.getSearchDN());
    // Matches the ou value of the search DN, "ou=people".
    assertEquals("people", services.getNewUsersOUGroup());
    assertNotNull(services.getInitialDirContext().getContext().getAttributes(ExampleServer.SEARCH_DN).get("ou"));
  }

  @Test
  public void createsAPersonWithPasswordAndPhoto() throws Exception {
    create("ada", "Secret2026", JPEG);
    Entry entry = entry("ada");
    assertEquals("Ada Byron", entry.getAttributeValue("cn"));
    assertEquals("Byron", entry.getAttributeValue("sn"));
    assertEquals("Ada", entry.getAttributeValue("givenname"));
    assertEquals("ada@example.com", entry.getAttributeValue("mail"));
    assertEquals("+1 555 0101", entry.getAttributeValue("telephonenumber"));
    assertEquals("people", entry.getAttributeValue("ou"));
    assertTrue(entry.hasObjectClass("inetOrgPerson"));
    assertArrayEquals(Base64.getDecoder().decode(JPEG), entry.getAttributeValueBytes("jpegPhoto"));
    // A failed bind throws LDAPException and fails the test, so this proves the password was
    // stored in a form the directory can check.
    _directory.bind(entry.getDN(), "Secret2026");
  }

  @Test
  public void refusesAnExistingLoginAWeakPasswordAndAPhotoNotJpeg() throws Exception {
    // The first create makes the login exist; the second must be refused with the duplicate code.
    create("twice", "Secret2026", null);
    try {
      create("twice", "Secret2026", null);
      fail("same login");
    } catch (CloudException e) {
      assertCode(PLMPerson._ERR_PERSON_ALREADY_EXISTS, e);
    }
    try {
      create("weakling", "weak", null);
      fail("weak password");
    } catch (CloudException e) {
      assertCode(PLMPerson._ERR_INVALID_STRONG_PWD, e);
      // A refused password must leave no entry behind.
      assertEquals(null, entry("weakling"));
    }
    try {
      // Base64 of a GIF header, so the photo is not JPEG.
      create("nojpeg", "Secret2026", Base64.getEncoder().encodeToString("GIF89a".getBytes()));
      fail("photo not JPEG");
    } catch (CloudException e) {
      assertCode(PLMPerson._ERR_PHOTO_UPDATE_FAILED, e);
      assertTrue(e.isWarning());
    }
  }

  @Test
  public void updatesReplacingAddingAndRemovingValues() throws Exception {
    // Created with no password and no photo, to see what such an entry accepts at bind time.
    PLMPerson person = new PLMPerson("grace");
    person.setBasicAttributes("Grace", "Murray", null, null);
    person.createInCloud(_ctx);
    try {
      // fail() throws an AssertionError, which this catch does not take, so only a refused bind
      // passes.
      _directory.bind(entry("grace").getDN(), "grace");
      fail("created without a password, it binds with its login");
    } catch (LDAPException e) {
      assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
    }
    person.setBasicAttributes("G.", "Hopper", "grace@example.com", null);
    person.updateInCloud(_ctx);
    Entry entry = entry("grace");
    // cn is rebuilt from the given name, a space and the surname.
    assertEquals("G. Hopper", entry.getAttributeValue("cn"));
    assertEquals("Hopper", entry.getAttributeValue("sn"));
    assertEquals("G.", entry.getAttributeValue("givenname"));
    assertEquals("grace@example.com", entry.getAttributeValue("mail"));

    CloudDirServices services = CloudDirServices.getServices(_ctx);
    // A null mail given to CloudPerson.save removes the mail attribute.
    new CloudPerson("grace").save(services, "G.", "Hopper", null, null);
    assertFalse(entry("grace").hasAttribute("mail"));
    try {
      // A login differing only in case from the stored one is refused, naming the stored spelling.
      new CloudPerson("Grace").save(services, "G.", "Hopper", null, null);
      fail("another case of the login");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("different case: 'grace'"));
    }
  }

  @Test
  public void changesThePasswordUnderTheStrongRule() throws Exception {
    PLMPerson person = create("alan", "Secret2026", null);
    person.changePassword(_ctx, "Enigma1912");
    _directory.bind(entry("alan").getDN(), "Enigma1912");
    try {
      // A weak new password is refused with the same code as at creation.
      person.changePassword(_ctx, "enigma");
      fail("weak password");
    } catch (CloudException e) {
      assertCode(PLMPerson._ERR_INVALID_STRONG_PWD, e);
    }
  }
}
