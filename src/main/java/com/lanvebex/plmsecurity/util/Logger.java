package com.lanvebex.plmsecurity.util;

import com.matrixone.jsystem.util.Sys;

/**
 * Trace writer of the security modules: one line per trace on standard output, naming the logger,
 * when the trace level set in the environment variable PLMSecurityTraceLevel (a number, unset = 0 =
 * off) reaches the level asked.
 */
public class Logger {

  private static final String TRACE_LEVEL_SETTING = "PLMSecurityTraceLevel";
  private static final int _iLevel = readLevel(Sys.getEnvEx(TRACE_LEVEL_SETTING));

  private String _sName;

  private Logger(String sName) {
    _sName = sName;
  }

  public static Logger getLogger(String sName) {
    return new Logger(sName);
  }

  /** true when the trace level is iLevel or more */
  public boolean isTracing(int iLevel) {
    return _iLevel >= iLevel;
  }

  public void traceText(String sText) {
    if (isTracing(1)) {
      System.out.println(new StringBuffer("[").append(_sName).append("] ").append(sText).toString());
    }
  }

  private static int readLevel(String sLevel) {
    try {
      return sLevel == null ? 0 : Integer.parseInt(sLevel.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
