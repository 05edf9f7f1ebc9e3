package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the PLM server's session (matrix.db.Context), which can't be had here. It holds
 * what the server would: the user of the session, the server's environment settings (MX_* names
 * and values) and its business objects. Whoever plays the server (the tests, the example) fills
 * them.
 */
public class Context {

  private String _sUser;
  private final Map<String, String> _environment = new LinkedHashMap<String, String>();
  private final List<Map<String, String>> _businessObjects = new ArrayList<Map<String, String>>();

  public Context(String sUser) {
    _sUser = sUser;
  }

  public String getUser() {
    return _sUser;
  }

  public void setUser(String sUser) {
    _sUser = sUser;
  }

  /** the server's environment settings, by name */
  public Map<String, String> getEnvironment() {
    return _environment;
  }

  /**
   * Business objects, each a map of its selectables: "type", "name", "revision", "policy" and
   * "attribute[NAME]".
   */
  public List<Map<String, String>> getBusinessObjects() {
    return _businessObjects;
  }

  public void addBusinessObject(String sType, String sName, String sRevision, String sPolicy, Map<String, String> attributes) {
    Map<String, String> object = new HashMap<String, String>();
    object.put("type", sType);
    object.put("name", sName);
    object.put("revision", sRevision);
    object.put("policy", sPolicy);
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      object.put("attribute[" + attribute.getKey() + "]", attribute.getValue());
    }
    _businessObjects.add(object);
  }
}
