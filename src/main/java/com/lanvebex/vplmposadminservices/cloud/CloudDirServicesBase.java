/*
 * Holds the state shared by the directory services: the activation flag, search DN, new-users OU,
 * a PasswordManagement built from the Cloud resource, and the static instance slot that
 * getServices fills. assertActive guards calls that need an active instance. throwInitException
 * prints a framed failure report and then throws a plain Exception carrying only the message.
 */
package com.lanvebex.vplmposadminservices.cloud;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmposadminservices.security.PasswordManagement;

public abstract class CloudDirServicesBase
{
  protected static final String EXCEPTION_LINE = "================================================";

  protected static final String CLOUD_RESOURCE_FILE = "Cloud";

  protected static final Logger _trace = Logger.getLogger(CLOUD_RESOURCE_FILE);
  
  /**
   * Set by CloudDirServices.getServices; while it is null, the next getServices call reads the
   * configuration.
   */
  protected static CloudDirServices _services = null;
  
  protected PasswordManagement _pwdMgt;
  protected boolean  _bActive = false;
  protected String _sSearchDN;
  protected String _sUsersOUGroup;
    
  public CloudDirServicesBase()
  {
    // Any failure creating PasswordManagement is swallowed, so getPasswordManagement can then
    // return null.
    try { _pwdMgt = new PasswordManagement(CLOUD_RESOURCE_FILE); } catch (Exception e) { }
  }

  public void assertActive (String sMethod) throws IllegalAccessException
  {
    if (!_bActive) {
      throw new IllegalAccessException("Cannot invoke "+sMethod+"() as Cloud is currently inactive");
    }
  }
  
  public String getSearchDN() {
    return _sSearchDN;
  }
  
  public String getNewUsersOUGroup() {
    return _sUsersOUGroup;
  }

  public PasswordManagement getPasswordManagement() {
    return _pwdMgt;
  }
  
  public abstract CloudDirContext getInitialDirContext() throws Exception;

  protected void setBase(boolean bActive, String sSearchDN, String sUsersOUGroup) {
    _bActive = bActive;
    _sSearchDN = sSearchDN;
    _sUsersOUGroup = sUsersOUGroup;
  }

  protected static void throwInitException (String sMsg, Exception eCause) throws Exception
  {
    System.out.println(EXCEPTION_LINE);
    System.out.println("=== CloudDirServices initialization FAILED");
    System.out.println(EXCEPTION_LINE);
    System.out.println("=== Reason: "+sMsg);
    if (eCause != null) {
      System.out.println("=== Caused by: "+eCause.getMessage());
      System.out.println("=== Stack:");
      eCause.printStackTrace();
    }
    System.out.println(EXCEPTION_LINE);
    throw new Exception(sMsg);
  }
  
}
