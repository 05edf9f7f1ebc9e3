package com.lanvebex.vplmsecurity;

import matrix.db.Context;

/**
 * Runs a part of the work as the server's super-user "User Agent" on a given context.
 */
public class PLMSecurityManager {

  private static final String USER_AGENT = "User Agent";

  private Context _ctx;
  private String _sPreviousUser;

  public PLMSecurityManager(Context ctx) {
    _ctx = ctx;
  }

  /** switches the context's user to "User Agent", remembering the current one */
  public void pushUserAgentContext() {
    _sPreviousUser = _ctx.getUser();
    _ctx.setUser(USER_AGENT);
  }

  /** gives the context back to the user it had before pushUserAgentContext */
  public void popUserAgentContext() {
    _ctx.setUser(_sPreviousUser);
  }
}
