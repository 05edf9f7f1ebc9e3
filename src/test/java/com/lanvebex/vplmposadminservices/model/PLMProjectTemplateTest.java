/*
 * Checks PLMProjectTemplate's listing, reading and family and visibility search on the templates
 * newContext adds. setUp adds one more object of the template type under the policy "Archive": the
 * listing leaves it out, while the family search includes it. Each test gets a fresh session, so
 * an object added in one test doesn't reach another.
 */
package com.lanvebex.vplmposadminservices.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.vplmposadminservices.ExampleServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 11-13 on the templates of the example's session: Design (Private, Protected, Public) and
 * Build (Public), plus an object of another policy.
 */
public class PLMProjectTemplateTest {

  private PLMProjectTemplate _templates = new PLMProjectTemplate();
  private Context _ctx;

  @Before
  public void setUp() throws Exception {
    _ctx = ExampleServer.newContext();
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("Family", "Design");
    attributes.put("Visibility", "Public");
    _ctx.addBusinessObject(ExampleServer.TEMPLATE, "DesignArchived", "-", "Archive", attributes);
  }

  @Test
  public void listsTheTemplates() {
    // DesignArchived, under the other policy, is absent.
    assertEquals(Arrays.asList("DesignPrivate", "DesignProtected", "DesignPublic", "BuildPublic"), _templates.getProjectTemplates(_ctx));
  }

  @Test
  public void readsATemplatesInfos() {
    Map infos = _templates.getProjectTemplateInfos(_ctx, "DesignPublic");
    assertEquals("Design", infos.get("Family"));
    assertEquals("Public", infos.get("Visibility"));
    assertEquals("Electrical", infos.get("Solution"));
    // An empty name and an unknown name both give an empty map, not an error.
    assertTrue(_templates.getProjectTemplateInfos(_ctx, "").isEmpty());
    assertTrue(_templates.getProjectTemplateInfos(_ctx, "NoTemplate").isEmpty());
  }

  @Test
  public void findsTheTemplatesATemplateCanMoveTo() {
    // A visibility can move to itself and to any wider one: Private to all three, Public only to
    // itself.
    assertEquals(Arrays.asList("Private", "Protected", "Public"), _templates.getUpdatableTemplateList("Private"));
    assertEquals(Arrays.asList("Protected", "Public"), _templates.getUpdatableTemplateList("Protected"));
    assertEquals(Arrays.asList("Public"), _templates.getUpdatableTemplateList("Public"));
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("Family", "Design");
    attributes.put("Visibility", "Public");
    _ctx.addBusinessObject(ExampleServer.TEMPLATE, "Design-Shared", "-", ExampleServer.TEMPLATE, attributes);
    // For Design and Private every Design template is listed, whatever its policy or visibility,
    // including the hyphenated name added just above.
    assertEquals(Arrays.asList("DesignPrivate", "DesignProtected", "DesignPublic", "DesignArchived", "Design-Shared"),
        _templates.getAllTemplatesFromFamilyVisibility(_ctx, "Design", "Private"));
    // Protected can move to Protected or Public, and BuildPublic is the only Build template with
    // either.
    assertEquals(Arrays.asList("BuildPublic"), _templates.getAllTemplatesFromFamilyVisibility(_ctx, "Build", "Protected"));
    // A family holding quote characters and operators yields an empty list rather than more
    // templates.
    assertEquals(Collections.emptyList(), _templates.getAllTemplatesFromFamilyVisibility(_ctx, "Design' || 'x", "Private"));
  }
}
