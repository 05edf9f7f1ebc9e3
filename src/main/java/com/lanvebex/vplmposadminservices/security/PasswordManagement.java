package com.lanvebex.vplmposadminservices.security;

import com.lanvebex.vplmsecurity.util.MsgCatalog;
import com.matrixone.jsystem.util.MxPattern;
import com.matrixone.jsystem.util.StringUtils;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Password management class handling the strong password rule
 */
public class PasswordManagement
{
	private static final String PROPERTY_STRONG_PWD_RULE    = "StrongPasswordRule";
    private static final String PROPERTY_STRONG_PWD_MSG     = "StrongPasswordRuleMessage";

    private String _sSystem;           // System ID
    private String _sStrongPwdRule;    // Strong Password Rule
    
    /*
     * Creates a new object used to handle user passwords.
     * 
     * Use it to check if password fulfills the security rules (based on Regular expressions).
     * 
     *  @param sSystemId
     *     system ID.
     */
    public PasswordManagement( String sSystemId) throws Exception
    {
        if ( sSystemId==null || sSystemId.length()<=0 )
        {
            throw new IllegalArgumentException("No system ID was provided");
        }

        _sSystem         = sSystemId;
        _sStrongPwdRule  = "";

        try
        {
            MsgCatalog properties = new MsgCatalog( _sSystem);

            try
            {
            	_sStrongPwdRule = properties.getMessage( _sSystem + PROPERTY_STRONG_PWD_RULE);
                // Check if the Regular Expression provided is valid
                try
                {
                	MxPattern.compile( _sStrongPwdRule);
                }
                catch (Exception e)
                {
                    // If the rule is not a real Regular Expression => the rule is Disabled
                    _sStrongPwdRule = "";
                    throw new Exception("Strong Password rule value is not a valid Regular Expression",e);
                }
            }
            catch (MissingResourceException e)
            {
                // No strong password rule defined => consider that it is disabled
            }
        }
        catch (Exception e)
        {
            // Catalog not available or invalid rule => the strong password rule is Disabled
        }
    }

    /**
     * Tells if the Strong Password Rule is enabled or not. 
     * 
     * @return Returns {@code true} if the rule is enabled.
     */
    public boolean isStrongPasswordEnabled()
    {
        return _sStrongPwdRule.length()>0;
    }

    /**
     * Returns the strong password rule message in the given language, if defined. 
     * 
     * @param loc User locale (null = default)
     * @return Returns the rule message in the given language, or an empty string.
     */
    public String getStrongPasswordMessage( Locale loc)
    {
        if ( !isStrongPasswordEnabled() ) return "No rule was defined";   // No rule => No message

        if (loc == null) loc = Locale.getDefault();    // Default locale to be used

        MsgCatalog properties = new MsgCatalog( _sSystem, loc); // Get correct catalog

        String sStrongPwdRuleMsg = "";
        try
        {
        	sStrongPwdRuleMsg = properties.getMessage( _sSystem + PROPERTY_STRONG_PWD_MSG);
        }
        catch (MissingResourceException e)
        {
            // No strong password rule message defined, return empty
        }
        return sStrongPwdRuleMsg;
    }

    /**
     * Checks if the password complies with the configured strong password rule.
     * 
     * @param sPassword Password to be checked.
     * @return Returns True if the password is valid, False else.
     */
    public boolean checkStrongPassword( String sPassword)
    {
        return !isStrongPasswordEnabled() || StringUtils.matches(sPassword, _sStrongPwdRule);
    }
}
