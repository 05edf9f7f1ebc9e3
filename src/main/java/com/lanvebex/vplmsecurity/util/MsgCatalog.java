package com.lanvebex.vplmsecurity.util;

import com.lanvebex.vplmposadminservices.NLSCatalog;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Catalog of settings and messages whose getMessage tells a missing catalog or key by a
 * MissingResourceException instead of a placeholder text.
 */
public class MsgCatalog extends NLSCatalog {

  public MsgCatalog(String name) {
    super(name);
  }

  public MsgCatalog(String name, Locale userLocale) {
    super(name, userLocale);
  }

  @Override
  public String getMessage(String key) throws MissingResourceException {
    return getMessageEx(key);
  }
}
