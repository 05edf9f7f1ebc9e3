/*
 * Builds one shared LDAP access object from the Matrix server configuration and the Cloud
 * properties resource, then opens authenticated directory contexts with it. getServices reads the
 * MX_LDAP_* values from the print config output through getValue and derives the LDAP URL, bind
 * DN, search DN and new-users OU. It then reads the bind password and an optional factory class
 * from the resource. The private constructor stores these and makes test binds to choose between
 * the base64-decoded and the raw password. Later getServices calls return the instance kept in the
 * base class's static field, and getInitialDirContext builds a fresh context on each call.
 */
package com.lanvebex.vplmposadminservices.cloud;

import com.lanvebex.infra.cloud.CloudOptions;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.MsgCatalog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.Mime64;

public final class CloudDirServices extends CloudDirServicesBase
{
    /* global parameters */
    private static final String CLOUD_PROPERTY_CREDENTIALS   = "CloudSecurityCredentials";
    private static final String CLOUD_INITIAL_FACTORY        = "CloudInitialFactory";
    private static final String CLOUD_DEFAULT_INITIAL_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String CLOUD_NEW_USERS_OU_GROUP     = "CloudNewUserOrgUnit";
    /* values taken from configuration */
    private static final String LDAP_ORG_UNIT                = "ou";
    private static final String MX_LDAP_HOST                 = "MX_LDAP_HOST";
    private static final String MX_LDAP_PORT                 = "MX_LDAP_PORT";
    private static final String MX_LDAP_BIND_DN              = "MX_LDAP_BIND_DN";
    private static final String MX_LDAP_SEARCH_DN            = "MX_LDAP_SEARCH_DN";

    /**
     * Read once at class load; when false, getServices reads no configuration and builds an
     * inactive instance with empty values.
     */
    private static final boolean _bCloudActive = CloudOptions.isCloudMode();
    
    /**
     * Static, and replaced by the CloudInitialFactory property when that key is present, so the
     * value applies to every context built afterwards.
     */
    private static String _sLdapFactory = CLOUD_DEFAULT_INITIAL_FACTORY;

    private String _sHost;
    private String _sBindDN;
    /**
     * Password used for binding: either the base64-decoded form or the raw configured value, as
     * chosen in the constructor.
     */
    private String _sBindPwd;

    /** tells if Cloud mode is ON or not */
    public static boolean isActive () {
      return _bCloudActive;
    }

    /** get the singleton CloudDirServices instance */
    public static CloudDirServices getServices (Context ctx) throws Exception
    {
      // An existing instance is returned without rereading the configuration, so the ctx argument
      // then has no effect.
      if (_services != null) {
        if (_trace.isTracing(2))
          _trace.traceText("getServices() - Already done!");
        return _services;
      }
      _trace.traceText("getServices()");

      // set defaults
      String sHost = "";
      String sBindDN = "";
      String sSearchDN = "";
      String sUsersOUGroup = "";
      String sBindPwd = "";

      if (_bCloudActive) {
        // Each key starts with an empty buffer, and getValue fills a buffer only while it is still
        // empty, so the first usable config line for a key wins.
        final HashMap map = new HashMap();
        map.put(MX_LDAP_HOST,      new StringBuffer());
        map.put(MX_LDAP_PORT,      new StringBuffer());
        map.put(MX_LDAP_BIND_DN,   new StringBuffer());
        map.put(MX_LDAP_SEARCH_DN, new StringBuffer());
        try {
          PLMSecurityManager psm = new PLMSecurityManager(ctx);
          // The config query runs under the user agent context, which the finally block pops even
          // when the query throws.
          psm.pushUserAgentContext();
          try {
            String[] sSplit = MQL.execListWithParams(ctx, "print config", null);
            for (int i=0; i<sSplit.length; i++) {
              String sLine = sSplit[i];
              getValue (sLine, map, MX_LDAP_HOST);
              getValue (sLine, map, MX_LDAP_PORT);
              getValue (sLine, map, MX_LDAP_BIND_DN);
              getValue (sLine, map, MX_LDAP_SEARCH_DN);
            }
          } finally {
            psm.popUserAgentContext();
          }
          String sHostPort = map.get(MX_LDAP_HOST).toString();
          if (sHostPort.length() <= 0) {
            sHostPort = "localhost";
          }
          if (sHostPort.indexOf(":") < 0) {
            String sPort = map.get(MX_LDAP_PORT).toString();
            if (sPort.length() == 0) {
              sPort = "389";
            }
            sHostPort = new StringBuffer(sHostPort).append(":").append(sPort).toString();
          }
          sHost = new StringBuffer("ldap://").append(sHostPort).toString();
  
          sBindDN = map.get(MX_LDAP_BIND_DN).toString();
          // Bind DN and search DN are required; throwInitException prints the reason and throws,
          // which ends getServices.
          if (sBindDN.length() <= 0) {
            throwInitException ("Required variable "+MX_LDAP_BIND_DN+" is not set", null);
          }
          
          sSearchDN = map.get(MX_LDAP_SEARCH_DN).toString();
          if (sSearchDN.length() <= 0) {
            throwInitException ("Required variable "+MX_LDAP_SEARCH_DN+" is not set", null);
          }
          
          // extract OU
          try {
            // LdapName numbers its RDNs from the rightmost, so this loop runs from the leftmost
            // RDN down and keeps the first ou value. Example: ou=users,ou=people,dc=ex,dc=com
            // gives users.
            LdapName lname = new LdapName(sSearchDN);
            for (int i = lname.size()-1; i >= 0; i--) {
              String rdnVal = lname.get(i);
              Rdn rdn = new Rdn(rdnVal);
              String rdnType = rdn.getType();
              if (!rdnType.equals(LDAP_ORG_UNIT))
                continue;
              sUsersOUGroup = (String) rdn.getValue();
              if (_trace.isTracing(1)) {
                _trace.traceText("INFO: found OU group ["+sUsersOUGroup+"] from Search DN ["+sSearchDN+"]");
              }
              break;
            }
            // An OU left empty here, or by an unparsable search DN caught below, must come from
            // the CloudNewUserOrgUnit property later.
            if ("".equals(sUsersOUGroup) && _trace.isTracing(1)) {
              _trace.traceText("WARNING: could not find OU group from Search DN ["+sSearchDN+"]");
            }
          } catch (InvalidNameException ine) {
            // nothing to do (search DN not parsable)
          }
          
        } catch (MatrixException mte) {
          // Matrix errors from the security manager or the config query become an initialization
          // failure.
          throwInitException ("Could not initialize CloudDirServices with Matrix configuration", mte);
        }
        
        try {
          // A missing Cloud resource or CloudSecurityCredentials key reaches the outer catch. The
          // factory key is optional, and a missing OU property fails only when the search DN gave
          // no OU.
          MsgCatalog msgCat = new MsgCatalog(CLOUD_RESOURCE_FILE);
          sBindPwd = msgCat.getMessage(CLOUD_PROPERTY_CREDENTIALS);
          try {
            _sLdapFactory = msgCat.getMessage(CLOUD_INITIAL_FACTORY);
          } catch (MissingResourceException mre) {
            // NB: LDAP Factory is optional (use Sun's if not given)
          }
          if ("".equals(sUsersOUGroup)) {
            try {
              sUsersOUGroup = msgCat.getMessage(CLOUD_NEW_USERS_OU_GROUP);
            } catch (MissingResourceException mre) {
              throwInitException ("Could not find the new users OU group, neither in '"+MX_LDAP_SEARCH_DN+"' nor in '"+CLOUD_NEW_USERS_OU_GROUP+"' property", mre);
            }
          }
        } catch (MissingResourceException mre) {
          throwInitException ("Could not find required '"+CLOUD_RESOURCE_FILE+"' resource", mre);
        }
      }
      // Created even when Cloud mode is off, with empty strings, so later calls get this inactive
      // instance and getInitialDirContext refuses to run.
      _services = new CloudDirServices(_bCloudActive, sHost, sSearchDN, sBindDN, sBindPwd, sUsersOUGroup);
      if (_trace.isTracing(1)) {
        _trace.traceText(" Parameters:");
        _trace.traceText("  - LDAP ACTIVATION       = " + _bCloudActive);
        if (_bCloudActive) {
          _trace.traceText("  - LDAP URL              = " + sHost);
          _trace.traceText("  - LDAP BIND DN          = " + sBindDN);
          // Each password character is printed as *, so the trace shows only its length.
          _trace.traceText("  - LDAP BIND PWD         = " + sBindPwd.replaceAll(".", "*"));
          _trace.traceText("  - LDAP SEARCH DN        = " + sSearchDN);
          _trace.traceText("  - LDAP NEW USERS GROUP  = " + sUsersOUGroup);
        }
      }
      return _services;
    }
    
    private static void getValue (String sLine, HashMap map, String sKey)
    {
      StringBuffer sbVal = (StringBuffer) map.get(sKey);
      if (sbVal == null) {
        return;
      }
      if (sbVal.length() > 0) {
        return;
      }
      int iPos = sLine.indexOf(sKey);
      if (iPos >= 0) {
        String sVal = sLine.substring(iPos + sKey.length() + 1);
        if (_trace.isTracing(2)) {
          _trace.traceText(" | found param["+sKey+"] = "+sVal);
        }
        if ((sVal.length() != 0) &&
            !(sVal.startsWith("<") && sVal.endsWith(">"))) {
          sbVal.append(sVal);
        }
      }
    }

    // singleton constructor
    private CloudDirServices (boolean bActive, String sHost, String sSearchDN, String sBindDN, String sBindPwd, String sUsersOUGroup) throws Exception
    {
      super();
      // setBase runs before the test binds below, because getInitialDirContext checks _bActive
      // through assertActive; host and bind DN are likewise set first.
      setBase(bActive, sSearchDN, sUsersOUGroup);
      _sHost = sHost;
      _sBindDN = sBindDN;
      if (_bActive)
      {
        // retry with the raw password only when the base64 one is not decodable or rejected
        boolean bTryRaw = false;
        try {
          // The configured password is first treated as base64, and a decoding IOException goes
          // straight to the raw retry. The bytes become a String using the platform default
          // charset.
          _sBindPwd = new String (Mime64.decode(sBindPwd));
          if (_trace.isTracing(1)) {
            _trace.traceText ("INFO: provided raw LDAP password decoded in base64");
          }
          // A test bind checks the password and its context is closed. Only an authentication
          // failure triggers the raw retry; other LDAP errors are printed and the decoded password
          // is kept.
          try {
            getInitialDirContext().getContext().close();
          } catch (AuthenticationException ae) {
            // warn that base64 pwd does not work...
            System.out.println("WARNING: The base64-decoded LDAP password is not valid for authentication (trying with the raw password)");
            bTryRaw = true;
          } catch (NamingException ne) {
            System.out.println("ERROR: Cannot check password because an unexpected LDAP error occured: "+ne.getExplanation());
          } catch (IllegalAccessException iae) {
            // _bActive should be set, so no reason to get the exception...
          }
        } catch (IOException ioe) {
          bTryRaw = true;
          System.out.println("WARNING: The provided LDAP password is not a valid base64 string (trying with the raw password)");
        }
        // If the raw password is also rejected, the instance is deactivated before the failure is
        // thrown. Other LDAP errors leave the raw password in place.
        if (bTryRaw) {
          try {
            _sBindPwd = sBindPwd;
            getInitialDirContext().getContext().close();
          } catch (AuthenticationException ae) {
            _bActive = false; // so as to prevent anything to be called
            throwInitException ("Could not bind to LDAP with the provided password : it is definitely INVALID", ae);
          } catch (NamingException ne) {
            System.out.println("ERROR: Cannot check password because an unexpected LDAP error occured: "+ne.getExplanation());
          } catch (IllegalAccessException iae) {
            // _bActive should be set, so no reason to get the exception...
          }
        }
      }
    }

    @Override
    public CloudDirContext getInitialDirContext()
      throws Exception
    {
      // Throws IllegalAccessException when inactive. Each call builds a new environment and a
      // newly bound context that the caller must close. The factory comes from the static field,
      // so a CloudInitialFactory value read by getServices applies here.
      assertActive("getInitialDirContext");
      Hashtable environment = new Hashtable();
      environment.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, _sLdapFactory);
      environment.put(javax.naming.Context.PROVIDER_URL, _sHost);
      environment.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
      environment.put(javax.naming.Context.SECURITY_PRINCIPAL, _sBindDN);
      environment.put(javax.naming.Context.SECURITY_CREDENTIALS, _sBindPwd);

      return new CloudDirContext(new InitialDirContext(environment));
    }
}
