package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * STAND-IN for the PLM server's settings access (com.matrixone.apps.domain.util.PropertyUtil),
 * which can't be had here: reads the environment settings of the stand-in Context.
 */
public class PropertyUtil {

  /** @return the setting's value, or "" when it is unset */
  public static String getEnvironmentProperty(Context ctx, String sName) throws MatrixException {
    String sValue = ctx.getEnvironment().get(sName);
    return sValue == null ? "" : sValue;
  }
}
