package com.lanvebex.vplmposadminservices;

import com.matrixone.jsystem.util.Sys;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * NLS utility reading translated messages from a ResourceBundle.
 *
 * When the environment variable CATNlsTestLANG (default "mx-MX") matches the
 * language of the locale, translations are tagged for debugging; if the country
 * also matches, the catalog name and key are added before each translation.
 *
 */
public class NLSCatalog {

  // NLS Setting for Vnls debugging
  private static final String VNLS_SETTING_LANG = Sys.getEnvEx("CATNlsTestLANG");
  /**
   * Used when CATNlsTestLANG is unset or empty. The part before the first "-" is compared to the
   * locale language, and the part after it to the country.
   */
  private static final String VNLS_DEFAULT_LANG = "mx-MX";
  private static final String VNLS_BEGIN = "[~~";
  private static final String VNLS_KEY = "@@";
  private static final String VNLS_VALUE = "=~";
  private static final String VNLS_END = "]";

  private String _displayName;     // To be used in output to identify resource
  // example: tls.MSG_TESTLOGIN
  //  - tls is _displayName;
  //  - MSG_TESTLOGIN is key from getMessage(key).
  private ResourceBundle _rscBundle; // Resource bundle linked to this catalog
  private ICatalogHandler _catalog_handler; // Defines how to manage specific calls to
  // parts of foundation catalog

  //if _vnls == true, then:
  // translations are tagged with VNLS_BEGIN and VNLS_END: [~~<translation>]
  // keys are added before translation only if _vnls_dbg == true: [~~DefaultSDKCatalog@@MSG_NAME=~TheMessage]
  private boolean _vnls = false;

  // Are keys added before translations? (require _vnls == true)
  private boolean _vnls_dbg = false;

  // Locale for which the Bundle has been created
  private Locale _locale;

  /**
   * Create catalog in specific case manually: this will load catalog according to language
   * contained in locale.
   * @param name name of catalog; for example "DefaultSDKCatalog"
   * @param userLocale user locale
   */
  public NLSCatalog(String name, Locale userLocale) {
    init(name, userLocale);
  }

  /**
   * Create catalog with the default Locale. Otherwise
   * use constructor with explicit locale
   * @param name name of catalog
   */
  public NLSCatalog(String name) {
    init(name, Locale.getDefault()); // Only works if you can foresee the locale in all situations!
  }

  /**
   * Define an alternative handler for translation, to enable adding specific markups (e.g. HTML)
   * @param catalog_handler specific way to add markups
   */
  public void setCatalogHandler(ICatalogHandler catalog_handler) {
    // The handler must not be null: every message call dereferences it.
    _catalog_handler = catalog_handler;
  }

  /**
   * Get specific handler (or DefaultCatalogHandler() if not specified)
   */
  public ICatalogHandler getCatalogHandler() {
    return _catalog_handler;
  }

  /**
   * @return locale used for translations of the catalog
   */
  public Locale getLocale() {
    return _locale;
  }

  /**
   * Get message from catalog but do not handle the exceptions: throw a ResourceBundle
   * exception in case of missing translation.
   * NB: handler is applied (catalog_handler.onCorrectTag())
   * @param key key-name to be used in .properties catalog to access specific translation
   * @return translated message
   */
  public String getMessageEx(String key) throws MissingResourceException {
    // The handler runs only on success; a MissingResourceException from getCatalogMessage
    // propagates before it is applied.
    String msg = _catalog_handler.onCorrectTag(getCatalogMessage(key));
    if (_vnls) {
      System.out.println("### NLSCatalog.getMessageEx("+key+") = {"+msg+"}");
    }
    return msg;
  }

  /**
   * Get message from catalog and don't throw exceptions if translation is missing.
   * NB: handlers onCorrectTag and onWrongTag of catalog_handler are applied
   * @param key key-name to be used in .properties catalog to access specific translation
   * @return message (even if catalog is not available, markup with guidance to find keyname)
   */
  public String getMessage(String key) {
    String msg = null;
    try {
      msg = this.getMessageEx(key);
    } catch (MissingResourceException e) {
      // The exception text is the NO_CATALOG(...) or UNKNOWN_KEY(...) string built in
      // getCatalogMessage, so the catalog and key stay visible in the output.
      msg = _catalog_handler.onWrongTag( e.getMessage() );
    }
    if (_vnls) {
      System.out.println("### NLSCatalog.getMessage("+key+") = {"+msg+"}");
    }
    return msg;
  }

  /**
   * Get message from catalog, do NOT throw exceptions if translation is missing BUT throws exception
   * if Format is wrong in catalog file.
   * NB: handlers onCorrectTag, onWrongTag and onWrongFormat of catalog_handler are applied
   * @param key key-name to be used in .properties catalog to access specific translation
   * @param args arrays of objects which may be substitutions in the message
   * @return message with substitutions performed (even if catalog is not available, markup with guidance to find keyname)
   * @throws IllegalArgumentException if message in catalog has a wrong format
   */
  public String getMessage(String key, Object[]args) throws IllegalArgumentException {
    String msg = null;
    try {
      // A missing key goes to the outer catch and a format error to the inner one. With
      // DefaultCatalogHandler, onWrongFormat throws IllegalArgumentException out of this method;
      // HtmlCatalogHandler returns markup instead.
      String cat_msg = this.getCatalogMessage(key);
      try {
        // Arguments are substituted into the already tagged text in debug mode. Example: "{0}
        // files" with args {3} gives "3 files".
        msg = _catalog_handler.onCorrectTag(MessageFormat.format(cat_msg, args));
      } catch (Exception e) {
        msg = _catalog_handler.onWrongFormat(e, _displayName+"."+key, cat_msg);
      }
    } catch (MissingResourceException e) {
      msg = _catalog_handler.onWrongTag(e.getMessage());
    }
    if (_vnls) {
      System.out.println("### NLSCatalog.getMessage[obj]("+key+") = {"+msg+"}");
    }
    return msg;
  }

  // Initialize this instance
  private void init(String name, Locale locale) {
    // Reset first so that a failed getBundle leaves null, which getCatalogMessage reports as
    // NO_CATALOG.
    _rscBundle = null;

    _locale = locale;
    // With a null locale both debug flags stay false.
    if (locale!=null) {
      String testVnlsLang;
      if (VNLS_SETTING_LANG!=null && VNLS_SETTING_LANG.length()>0)
        testVnlsLang = VNLS_SETTING_LANG;
      else
        testVnlsLang = VNLS_DEFAULT_LANG;
      // Example: "fr-CA" gives language "fr" and country "CA". Without a "-", or with one at
      // position 0, the whole string is the language and the country "(none)" matches no locale,
      // so only _vnls can be set.
      int idx = testVnlsLang.indexOf("-");
      String vnls_lg = idx>0? testVnlsLang.substring(0,idx) : testVnlsLang;
      String vnls_ct = idx>0? testVnlsLang.substring(idx+1) : "(none)";
      // The comparison is case-sensitive. Locale.getLanguage returns lower case, so the setting's
      // language part must be lower case to match.
      _vnls = vnls_lg.equals(locale.getLanguage());

      // If the VNLS flag is active, then the debugging is if the country code corresponds to the settings
      _vnls_dbg = _vnls && vnls_ct.equalsIgnoreCase(locale.getCountry());
    }
    
    try {
      // A missing bundle is tolerated. Every later lookup then throws NO_CATALOG, and getMessage
      // shows that text instead of a translation.
      _rscBundle = ResourceBundle.getBundle(name, locale);
    } catch (MissingResourceException | NullPointerException e) {
      // The catalog is not found, or no locale is given: the display
      // will show reference to key only.
    }
    _displayName = name;

    // Every new catalog starts with the default handler; setCatalogHandler replaces it afterwards.
    setCatalogHandler( new DefaultCatalogHandler() );
  }

  /**
   * Access raw catalog message from ResourceBundle: throws immediately if catalog is not available
   * NB: callers catch the throws and display the right key.
   * @param key key-name to be used in .properties catalog to access specific translation
   * @return raw message (without substitutions of arguments)
   * @throws MissingResourceException if catalog is not available at all or if specific key is not available
   */
  private String getCatalogMessage(String key)
      throws MissingResourceException {
    if (_rscBundle == null) {
      // No bundle:
      // => _displayName contains the name of catalog
      // => key is shown as-is
      throw new MissingResourceException("NO_CATALOG(" + _displayName
          + "." + key + ")", _displayName, key);
    }
    try {
      String ret = _rscBundle.getString(key);
      // The tag wraps the raw text before argument substitution and before the handler's markup.
      if (_vnls) {
        // Tag translation with markers.
        // Also, for debugging purposes, add the partial key name.
        // In the end it looks like this: [~~DefaultSDKCatalog@@MSG_NAME=~TheMessage]
        StringBuffer sb = new StringBuffer(VNLS_BEGIN);
        if (_vnls_dbg) {
          sb.append(_displayName); sb.append(VNLS_KEY);
          sb.append(key); sb.append(VNLS_VALUE);
        }
        sb.append(ret);
        sb.append(VNLS_END);
        ret = sb.toString();
      }
      if (ret != null)
        return ret;
    } catch (MissingResourceException e) {
      // converted below to an unknown key
    }

    // Reached when the key is absent: the original exception is dropped and replaced by one naming
    // the catalog and key.
    throw new MissingResourceException("UNKNOWN_KEY(" + _displayName + "."
        + key + ")", _displayName, key);
  }

}
