/*
 * Holds a person's login, password, photo and contact attributes and sends them to a directory
 * through CloudDirServices, doing nothing when that service is inactive. A caller builds the
 * object with a non-empty login and fills it with setPassword, setPhoto and setBasicAttributes. It
 * then calls createInCloud or updateInCloud; changePassword takes its password as an argument
 * rather than using the stored one. Each cloud method first obtains the services for the given
 * Context, checks the password against the PasswordManagement strong rule where that applies, and
 * then works on a CloudPerson built from the login. Failures surface as CloudException carrying a
 * severity and one of the error codes declared here.
 */
package com.lanvebex.vplmposadminservices.model;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmposadminservices.cloud.CloudDirServices;
import com.lanvebex.vplmposadminservices.cloud.CloudException;
import com.lanvebex.vplmposadminservices.cloud.CloudPerson;
import com.lanvebex.vplmposadminservices.security.PasswordManagement;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import java.util.Locale;

import matrix.db.Context;
import matrix.util.Mime64;

public class PLMPerson extends PLMTraceableObject
{
    // Error codes

    static public final int _ERR_INIT_FAILED             = 9;
    /**
     * Initialization, creation and update failures all use code 9, so a caller can tell them apart
     * only by message or severity.
     */
    static public final int _ERR_PERSON_CREATION_FAILED  = 9;
    static public final int _ERR_PERSON_UPDATE_FAILED    = 9;
    static public final int _ERR_PERSON_ALREADY_EXISTS   = 4;
    static public final int _ERR_INVALID_STRONG_PWD      = 10;
    static public final int _ERR_PWD_UPDATE_FAILED       = 15;
    static public final int _ERR_PHOTO_UPDATE_FAILED     = 16;

    static public final int _ERR_INVALID_ARG               = -1;
    static public final int _ERR_INVALID_COMPANY           = 20;

    
 // Traces
    private static final Logger _trace = Logger.getLogger("Person");
    
    /**
     * Treats null and the zero-length string alike; a string of spaces counts as non-empty.
     */
    private boolean empty(String s)
    {
        return s==null || s.length()<=0;
    }

    private String      _sId;
    /**
     * Stays null until setPassword is called; while it is empty, createInCloud skips both the
     * strong check and the password change.
     */
    private String      _sPwd;
    /**
     * Holds encoded text that createInCloud passes through Mime64.decode before upload, not raw
     * image bytes.
     */
    private String      _sPhoto;
    private String      _sCompany;
    private String      _sFirstName;
    private String      _sLastName;
    private String      _sMail;
    private String      _sPhone;

    /*
    ** Creates a person with the given login; other attributes start empty.
    */
    public PLMPerson( String sLogin )
    {
        // The login is the key of the CloudPerson that every cloud method builds, so it must be
        // present from the start.
        if ( empty(sLogin) )
        {
            throw new IllegalArgumentException("Person ID cannot be null");
        }
        _sId = sLogin;
        // Name, mail and phone start as empty strings rather than null, and setBasicAttributes
        // never stores an empty value, so save always receives non-null strings; password and
        // photo stay null until set.
        _sFirstName = "";
        _sLastName  = "";
        _sMail      = "";
        _sPhone     = "";
    }

    public void setPassword(String password)
    {
        _sPwd = password;
    }

    public void setPhoto( String sPhotoData )
    {
        _sPhoto = sPhotoData;
    }

    public void setBasicAttributes(String sFirstName, String sLastName, String sMail, String sPhone)
    {
        // Only non-empty arguments overwrite, so passing null or "" keeps the current value, and
        // an attribute that has been set cannot be cleared this way.
        if ( ! empty(sFirstName) ) _sFirstName = sFirstName;
        if ( ! empty(sLastName ) ) _sLastName  = sLastName;
        if ( ! empty(sMail     ) ) _sMail      = sMail;
        if ( ! empty(sPhone    ) ) _sPhone     = sPhone;
    }

    public void createInCloud(Context  ctx) throws CloudException
    {
        // With the service inactive the method returns without doing anything or throwing.
        if ( CloudDirServices.isActive() )
        {
            debug("INFO: creating person in Cloud");

            Locale     locale = Locale.getDefault(); // Work in the default locale
            CloudPerson person;
            CloudDirServices services = null;
            boolean checkPassword;
            boolean strongPassword = false;

            try
            {
                services = CloudDirServices.getServices(ctx);
            }
            catch(Exception ex)
            {
                // This throw sits outside the later try, so it bypasses the logging catch blocks
                // below.
                throw new CloudException( CloudException.FATAL
                        , "Could not get Cloud Services"
                        , ex
                        , PLMPerson._ERR_INIT_FAILED
                        );
            }

            try
            {
                PasswordManagement passwd = services.getPasswordManagement();
                checkPassword = passwd.isStrongPasswordEnabled();
                debug(" | == Check Password  : " + checkPassword);

                // The check runs only when a rule is enabled, a password is set and it differs
                // from the login; for example, login "u1" with password "u1" is accepted
                // unchecked.
                if ( checkPassword && !empty(_sPwd) && !_sId.equals(_sPwd) ) // If password is the person ID => ignore Strong Password check
                {
                    strongPassword = passwd.checkStrongPassword(_sPwd);
                    debug(" | == Strong Password : " + strongPassword);

                    // Caught by the CloudException handler below, which logs it and rethrows it
                    // with this severity and code intact.
                    if (!strongPassword) throw new CloudException( CloudException.FATAL
                            , "Invalid strong password"
                            , null
                            , PLMPerson._ERR_INVALID_STRONG_PWD
                            );
                }

                debug(" | == Create LDAP person");
                person = null;
                try
                {
                    person = new CloudPerson( _sId);
                    // Passes true here and false in updateInCloud; an IllegalArgumentException
                    // from this block is reported as the person already existing.
                    person.save( services, true, _sFirstName, _sLastName, _sMail, _sPhone);
                }
                catch(IllegalArgumentException ex)
                {
                    throw new CloudException( CloudException.FATAL
                            , "Person already exists in LDAP"
                            , ex
                            , PLMPerson._ERR_PERSON_ALREADY_EXISTS
                            );
                }

                // strongPassword can be true only when the earlier check ran, and that check
                // already required a non-empty password different from the login. The condition
                // therefore reduces to that same test, so a person whose password equals the login
                // is created without a password being set.
                if ( strongPassword || (!empty(_sPwd) && !_sId.equals(_sPwd)) )
                {
                    debug(" | == Modify LDAP password");
                    try
                    {
                        person.setPassword( services, _sPwd, locale);
                    }
                    catch(Exception ex)
                    {
                        // The person has already been saved and nothing here undoes that; the
                        // failure is raised as SEVERE.
                        throw new CloudException( CloudException.SEVERE
                                , "Person password update in LDAP failed"
                                , ex
                                , PLMPerson._ERR_PWD_UPDATE_FAILED
                                );
                    }
                }

                if ( !empty(_sPhoto) )
                {
                    debug(" | == Set JPEG photo");
                    try
                    {
                        person.setPhoto(services, Mime64.decode(_sPhoto));
                    }
                    catch(Exception ex)
                    {
                        // A photo failure is only a WARNING, and the person and password set
                        // earlier remain in place.
                        throw new CloudException( CloudException.WARNING
                                , "Person photo update in LDAP failed"
                                , ex
                                , PLMPerson._ERR_PHOTO_UPDATE_FAILED
                                );
                    }
                }
            }
            catch(CloudException ex)
            {
                // CloudExceptions raised above are logged and rethrown unchanged so their own
                // severity and code survive; the next handler wraps everything else.
                debug(" | RAISE(sev:" + ex.getSeverity() + ", code:" + ex.getErrorCode() + ") : " + ex.getMessage());
                ex.printStackTrace();
                throw ex;
            }
            catch(Exception ex)
            {
                debug(" | RAISE Exception : " + ex.getMessage());
                ex.printStackTrace();
                // Any other failure, for example from getPasswordManagement or
                // checkStrongPassword, becomes FATAL with the creation error code.
                throw new CloudException( CloudException.FATAL
                        , ex
                        , PLMPerson._ERR_PERSON_CREATION_FAILED
                        );
            }
        }
    }

    public void updateInCloud(Context  ctx) throws CloudException
    {
        if ( CloudDirServices.isActive() )
        {
            debug("INFO: updating person in Cloud");

            CloudDirServices services = null;

            try
            {
                services = CloudDirServices.getServices(ctx);
            }
            catch(Exception ex)
            {
                // Unlike createInCloud, a failure to obtain the services here is SEVERE rather
                // than FATAL.
                throw new CloudException( CloudException.SEVERE
                        , "Could not get Cloud Services"
                        , ex
                        , PLMPerson._ERR_INIT_FAILED
                        );
            }

            try
            {

                CloudPerson person = new CloudPerson( _sId);
                // Only name, mail and phone are sent; a password or photo set on this object is
                // ignored by this method.
                person.save( services, false, _sFirstName, _sLastName, _sMail, _sPhone);
            }
            catch( Exception ex)
            {
                CloudException cloudEx = null;

                // Matches on the class name text: a qualified name such as
                // javax.naming.NamingException contains it past position 0, so indexOf is
                // positive. Both branches give FATAL with the same code and differ only in the
                // message.
                if (ex.getClass().getName().indexOf("NamingException") > 0)
                {
                    cloudEx = new CloudException( CloudException.FATAL
                            , "Could not update person in LDAP"
                            , ex
                            , PLMPerson._ERR_PERSON_UPDATE_FAILED
                            );
                }
                else
                    cloudEx = new CloudException( CloudException.FATAL
                            , ex
                            , PLMPerson._ERR_PERSON_UPDATE_FAILED
                            );

                debug(" | RAISE(sev:" + cloudEx.getSeverity() + ", code:" + cloudEx.getErrorCode() + ") : " + cloudEx.getMessage());
                cloudEx.printStackTrace();
                throw cloudEx;
            }
        }
    }

    public void changePassword(Context ctx, String password) throws CloudException
    {
        if ( !CloudDirServices.isActive() ) return;

        debug("INFO: updating password in Cloud");

        CloudDirServices services = null;

        try
        {
            services = CloudDirServices.getServices(ctx);
        }
        catch(Exception ex)
        {
            throw new CloudException( CloudException.SEVERE
                    , "Could not get Cloud Services"
                    , ex
                    , PLMPerson._ERR_INIT_FAILED
                    );
        }

        try
        {
            PasswordManagement passwd = services.getPasswordManagement();
            boolean checkPassword = passwd.isStrongPasswordEnabled();
            debug(" | == Check Password  : " + checkPassword);

            // Unlike createInCloud, the rule is applied even when the password is empty or equals
            // the login.
            if (checkPassword)
            {
                checkPassword = passwd.checkStrongPassword(password);
                debug(" | == Strong Password : " + checkPassword);

                if (!checkPassword) throw new CloudException( CloudException.FATAL
                        , "Invalid strong password"
                        , null
                        , PLMPerson._ERR_INVALID_STRONG_PWD
                        );
            }

            // The CloudPerson is built from the login alone and is not saved before its password
            // is set.
            CloudPerson person = new CloudPerson( _sId);

            debug(" | == Modify LDAP password");
            try
            {
                person.setPassword( services, password, Locale.getDefault());
            }
            catch(Exception ex)
            {
                // Here a password failure is FATAL, whereas createInCloud reports the same failure
                // as SEVERE.
                throw new CloudException( CloudException.FATAL
                        , "Person password update in LDAP failed"
                        , ex
                        , PLMPerson._ERR_PWD_UPDATE_FAILED
                        );
            }
        }
        catch(CloudException ex)
        {
            debug(" | RAISE(sev:" + ex.getSeverity() + ", code:" + ex.getErrorCode() + ") : " + ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
        catch(Exception ex)
        {
            debug(" | RAISE Exception : " + ex.getMessage());
            ex.printStackTrace();
            // The argument is never stored in the password field, so a later createInCloud still
            // uses the value given to setPassword.
            throw new CloudException( CloudException.FATAL
                    , ex
                    , PLMPerson._ERR_PWD_UPDATE_FAILED
                    );
        }
    }

    /**
     * @return the associated logger
     */
	
    protected Logger trace()
    {
        return _trace;
    }
}
