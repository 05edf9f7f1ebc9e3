package com.matrixone.jsystem.util;

import java.util.regex.Pattern;

/**
 * STAND-IN for the PLM server's string utilities (com.matrixone.jsystem.util.StringUtils), which
 * can't be had here: hands on to java.util.regex.
 */
public class StringUtils {

  /** @return true when the whole value matches the regular expression */
  public static boolean matches(String sValue, String sRegex) {
    return Pattern.matches(sRegex, sValue);
  }
}
