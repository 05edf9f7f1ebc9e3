package matrix.util;

import java.util.ArrayList;

/**
 * STAND-IN for the PLM server's list of strings (matrix.util.StringList), which can't be had here.
 */
public class StringList extends ArrayList<String> {

  public void addElement(String sValue) {
    add(sValue);
  }
}
