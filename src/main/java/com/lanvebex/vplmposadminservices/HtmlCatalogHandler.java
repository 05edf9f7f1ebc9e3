/*
 * Wraps catalog messages in coloured HTML font tags: cyan for translated text, red for a missing
 * key, and magenta for a format failure, which returns markup instead of throwing.
 */
package com.lanvebex.vplmposadminservices;

/**
 * A variant of DefaultCatalogHandler that marks up output in HTML
 * 
 */
public class HtmlCatalogHandler extends DefaultCatalogHandler {

    public HtmlCatalogHandler() {
      super();
    }

    @Override
    public String onCorrectTag(String msg) {
      return new StringBuffer("<font style='background-color:cyan;color:#000;'>").append(msg).append("</font>").toString();
    }

    @Override
    public String onWrongTag(String msg) {
      return new StringBuffer("<font style='background-color:red;color:#FFF;text-decoration:blink;'>").append(msg).append("</font>").toString();
    }

    @Override
    public String onWrongFormat(Exception e, String userMsg, String catMsg) {
      String help = new StringBuffer("FORMAT(").append(userMsg).append(" = ").append(catMsg).
          append(")").toString();
      return new StringBuffer("<font style='background-color:magenta;color:#FFF;text-decoration:blink;'>").append(help).append("</font>").toString();
    }

}
