/*
 * Reads RTC database settings from the environment of a Matrix context and opens JDBC connections
 * to that database for RTCPerson. The constructor builds the JDBC URL and stores it, the
 * credentials and the domain in fields. It throws when the user, password or domain is missing.
 * getConnection uses those fields on each call, and getRTCDomain supplies the domain part of user
 * names.
 */
package com.lanvebex.vplmposadminservices.cloud;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmposadminservices.security.PasswordManagement;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import matrix.db.Context;
import matrix.util.MatrixException;

public class RTCServices
{
    protected static final Logger _trace = Logger.getLogger("RTCCloud");
    protected static final String CLOUD_RESOURCE_FILE = "Cloud";

    protected String _sHost = "";
    private String _sUser = "";
    private String _sPassword = "";
    private String _sDomain = "";

    /**
     * Built per instance from the Cloud resource and handed out unchanged by
     * getPasswordManagement.
     */
    protected PasswordManagement _pwdMgt = new PasswordManagement(CLOUD_RESOURCE_FILE);

    /**
     * Reads the RTC database settings from the environment of the given context.
     *
     * @param iContext
     *
     * @throws Exception - when a required variable is not set
     */
    public RTCServices(Context iContext) throws Exception
    {
        _trace.traceText("getServices()");

        if (!_sHost.equals(""))
        {
            _trace.traceText("RTCServices parameters already retrieved ");
        }

        String vUrl = "";

        String vRtcServer = "";
        String vRtcPassword = "";


        try
        {

            // Throughout the constructor, a property value of "false" or empty is treated as unset
            // and replaced by a default or rejected.
            vRtcServer = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_HOST");

            if (vRtcServer.equals("false") || vRtcServer.equals(""))
            {
                vRtcServer = "localhost";
            }

            // If port is not set - check for default port
            if (vRtcServer.indexOf(":") < 0)
            {
                String vPortnumber = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_DB_PORT");

                if (vPortnumber.equals("false") || vPortnumber.equals("")) vPortnumber = "3306";
                vRtcServer = new StringBuffer(vRtcServer).append(":").append(vPortnumber).toString();
            }
            
            String vDriver = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_DB_TYPE");
            if (vDriver.equals("false") || vDriver.equals("")) vDriver = "mysql";

            vRtcServer = new StringBuffer(vDriver).append("://").append(vRtcServer).toString();

            vRtcServer = new StringBuffer("jdbc:").append(vRtcServer).toString();

            String vDBname = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_DB_NAME");
            if (vDBname.equals("false") || vDBname.equals("")) vDBname = "tigasedb";

            vUrl = new StringBuffer(vRtcServer).append("/").append(vDBname).toString();
        }
        catch (MatrixException m)
        {
            _trace.traceText("Could not initialize RTCServices with Matrix configuration");
            m.printStackTrace();
            throw m;
        }

        if (_trace.isTracing(1))
        {
            _trace.traceText(" Parameters:");
            _trace.traceText("  - RTC ACTIVATION        ");
            _trace.traceText("  - RTC URL              = " + vUrl);
        }

        _sHost = vUrl;

        // User, password and domain have no defaults; a missing one throws and no instance is
        // created.
        String vUser = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_DB_USER");

        if (vUser.equals("false") || vUser.equals(""))
        {
            throw new Exception("Required variable MX_RTC_DB_USER is not set");
        }

        _sUser = vUser;

        vRtcPassword = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_DB_PASSWORD");

        if (vRtcPassword.equals("false") || vRtcPassword.equals(""))
        {
            throw new Exception("Required variable is not set");
        }

        _sPassword = vRtcPassword;

        String vDomain = PropertyUtil.getEnvironmentProperty(iContext, "MX_RTC_DOMAIN");

        if (vDomain.equals("false") || vDomain.equals(""))
        {
            throw new Exception("Required variable MX_RTC_DOMAIN is not set");
        }

        _sDomain = vDomain;

        if (_trace.isTracing(1))
        {
            // Only the user name is traced; the password is never written to the trace.
            _trace.traceText("  - RTC User              = " + vUser);
        }
    }

    /**
     * Opens a new connection on every call. If the MySQL driver class cannot be loaded it returns
     * null, which RTCPerson maps to status 2. A SQLException from DriverManager propagates to the
     * caller.
     */
    public Connection getConnection() throws SQLException
    {
        Connection vConn = null;
        Properties vProp = new Properties();
        vProp.put("user", _sUser);
        vProp.put("password", _sPassword);
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
            vConn = DriverManager.getConnection(_sHost, vProp);
            _trace.traceText("Successfully Connected to RTC database");
        }
        catch (ClassNotFoundException e)
        {
            _trace.traceText("Couldn't connect to RTC database: " + e.getMessage());
        }
        return vConn;
    }

    public String getRTCDomain()
    {
        return _sDomain;
    }

    public PasswordManagement getPasswordManagement()
    {
        return _pwdMgt;
    }
}
