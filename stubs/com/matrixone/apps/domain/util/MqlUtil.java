package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * STAND-IN for the PLM server's MQL command runner (com.matrixone.apps.domain.util.MqlUtil), which
 * can't be had here. It answers, from the stand-in Context's data, the three command forms that
 * this library sends, each $n taking its argument as one word:
 * <p> - print config: one NAME=VALUE line per environment setting (for "User Agent" only);
 * <p> - temp query bus TYPE NAME REV where CLAUSE select S... dump SEP: one line per matching
 *       object, TYPE SEP NAME SEP REV SEP the selected values; the clause is "X == 'v'" or
 *       "X match 'pattern'" terms joined by "&&", and "*" matches anything in a pattern, a name or
 *       a revision;
 * <p> - print bus TYPE NAME REV select S... dump SEP: the selected values joined by SEP.
 * <p> Another command, or an object that does not exist, throws MatrixException.
 */
public class MqlUtil {

  private static final Pattern WHERE_TERM = Pattern.compile("\\s*(\\S+)\\s+(==|match)\\s+'([^']*)'\\s*");

  public static String mqlCommand(Context ctx, String sCommand, String[] sArgs) throws MatrixException {
    List<String> tokens = new ArrayList<String>();
    for (String sToken : sCommand.trim().split("\\s+")) {
      if (sArgs != null && sToken.matches("\\$[1-9][0-9]*")) {
        sToken = sArgs[Integer.parseInt(sToken.substring(1)) - 1];
      }
      tokens.add(sToken);
    }
    if (tokens.size() == 2 && "print".equals(tokens.get(0)) && "config".equals(tokens.get(1))) {
      if (!"User Agent".equals(ctx.getUser())) {
        throw new MatrixException("print config: user '" + ctx.getUser() + "' is not allowed to read the configuration");
      }
      StringBuffer sbOut = new StringBuffer();
      for (Map.Entry<String, String> setting : ctx.getEnvironment().entrySet()) {
        append(sbOut, "\n", setting.getKey() + "=" + setting.getValue());
      }
      return sbOut.toString();
    }

    boolean bQuery = tokens.size() > 3 && "temp".equals(tokens.get(0)) && "query".equals(tokens.get(1)) && "bus".equals(tokens.get(2));
    boolean bPrint = tokens.size() > 2 && "print".equals(tokens.get(0)) && "bus".equals(tokens.get(1));
    int iFirst = bQuery ? 3 : 2;
    int iSelect = tokens.indexOf("select");
    int iDump = tokens.indexOf("dump");
    boolean bWhere = bQuery && iSelect == iFirst + 5 && "where".equals(tokens.get(iFirst + 3));
    if (!(bQuery || bPrint) || !(iSelect == iFirst + 3 || bWhere) || iDump <= iSelect || iDump != tokens.size() - 2) {
      throw new MatrixException("Unknown or invalid command: " + sCommand);
    }
    String sSeparator = tokens.get(iDump + 1);

    StringBuffer sbOut = new StringBuffer();
    for (Map<String, String> object : ctx.getBusinessObjects()) {
      if (!object.get("type").equals(tokens.get(iFirst))
          || !matches(tokens.get(iFirst + 1), object.get("name"))
          || !matches(tokens.get(iFirst + 2), object.get("revision"))
          || (bWhere && !isSelected(object, tokens.get(iFirst + 4)))) {
        continue;
      }
      StringBuffer sbLine = new StringBuffer();
      if (bQuery) {
        sbLine.append(object.get("type")).append(sSeparator).append(object.get("name")).append(sSeparator).append(object.get("revision"));
      }
      for (int i = iSelect + 1; i < iDump; i++) {
        if (bQuery || i > iSelect + 1) {
          sbLine.append(sSeparator);
        }
        sbLine.append(value(object, tokens.get(i)));
      }
      if (bPrint) {
        return sbLine.toString();
      }
      append(sbOut, "\n", sbLine.toString());
    }
    if (bPrint) {
      throw new MatrixException("Business Object '" + tokens.get(2) + "' '" + tokens.get(3) + "' '" + tokens.get(4) + "' does not exist");
    }
    return sbOut.toString();
  }

  private static void append(StringBuffer sb, String sSeparator, String sValue) {
    if (sb.length() > 0) {
      sb.append(sSeparator);
    }
    sb.append(sValue);
  }

  private static String value(Map<String, String> object, String sSelect) {
    String sValue = object.get(sSelect);
    return sValue == null ? "" : sValue;
  }

  private static boolean isSelected(Map<String, String> object, String sWhere) throws MatrixException {
    for (String sTerm : sWhere.split("&&")) {
      Matcher term = WHERE_TERM.matcher(sTerm);
      if (!term.matches()) {
        throw new MatrixException("Invalid where clause: " + sWhere);
      }
      String sValue = value(object, term.group(1));
      if ("==".equals(term.group(2)) ? !term.group(3).equals(sValue) : !matches(term.group(3), sValue)) {
        return false;
      }
    }
    return true;
  }

  /** "*" in the pattern matches any run of characters */
  private static boolean matches(String sPattern, String sValue) {
    StringBuffer sbRegex = new StringBuffer();
    for (String sPart : sPattern.split("\\*", -1)) {
      append(sbRegex, ".*", Pattern.quote(sPart));
    }
    return Pattern.matches(sbRegex.toString(), sValue);
  }
}
