package com.matrixone.jsystem.util;

import java.util.regex.Pattern;

/**
 * STAND-IN for the PLM server's regular expressions (com.matrixone.jsystem.util.MxPattern), which
 * can't be had here: hands on to java.util.regex.
 */
public class MxPattern {

  /** @throws java.util.regex.PatternSyntaxException when the expression is not valid */
  public static Pattern compile(String sRegex) {
    return Pattern.compile(sRegex);
  }
}
