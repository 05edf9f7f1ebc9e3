package com.lanvebex.vplmsecurity.util;

import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * MQL commands run on the server.
 */
public class MQL {

  /**
   * Runs the command with its $1..$n parameters.
   * @return the lines of its output (none for an empty output)
   */
  public static String[] execListWithParams(Context ctx, String sCommand, String[] sParams) throws MatrixException {
    String sOutput = MqlUtil.mqlCommand(ctx, sCommand, sParams);
    return sOutput.length() == 0 ? new String[0] : sOutput.split("\n");
  }
}
