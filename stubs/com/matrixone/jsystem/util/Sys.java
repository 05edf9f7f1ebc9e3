package com.matrixone.jsystem.util;

/**
 * STAND-IN for the PLM server's system utilities (com.matrixone.jsystem.util.Sys), which can't be
 * had here.
 */
public class Sys {

  /** @return the environment variable, or null when it is unset */
  public static String getEnvEx(String sName) {
    return System.getenv(sName);
  }
}
