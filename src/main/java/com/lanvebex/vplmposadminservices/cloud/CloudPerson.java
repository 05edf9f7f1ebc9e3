package com.lanvebex.vplmposadminservices.cloud;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

/**
 * CloudPerson class. Use built-in Java LDAP resources
 * <p>
 * <p> Prereqite: CloudDirServices must be already established.
 * <p>
 * <p>
 * <p> The request in LDAP will be:
 * <p>	- uid[CloudPerson.uid]+searchDN[OrganizationList[CloudServices.searchDN]]
 */
public class CloudPerson extends PLMTraceableObject
{
    private static final Logger _trace = Logger.getLogger("CloudPerson");
    private String _uid;
    private String _dn;

    public CloudPerson(final String iPersonId)
    {
        if (iPersonId == null || "".equals(iPersonId))
        {
            throw new IllegalArgumentException("Person ID cannot be null");
        }

        _uid = iPersonId;
    }

    /**
     * Create or modify person attributes in Cloud directory. An existing CloudPerson is modified, otherwise it is created.
     *
     * @throws IllegalArgumentException if the CloudPerson exists in the Cloud directory but with a different case
     */
    public void save(final CloudDirServices iCloud, final String iFirstName, final String iLastName, final String iEmail, final String iMobile) throws IllegalArgumentException, Exception
    {
        save(iCloud, false, iFirstName, iLastName, iEmail, iMobile);
    }

    /**
     * Create person to Cloud directory. The CloudPerson shall not exist in the directory, except if iFailIfExist=false
     * <p>
     * If attributes are not provided, then individual attributes will be used as follow:
     * <p>	- sn=uid (last name is not optional)
     * <p> - cn=displayname (optional, display name == logical name). If none provided then use uid
     * <p>
     * Other attributes are optional:
     * <p>	- givenname=firstname
     * <p> - mail=mail
     * <p>
     * <p> The request in LDAP will be:
     * <p>	- uid[CloudPerson.uid]+searchDN[OrganizationList[CloudServices.searchDN]]
     *
     * @throws IllegalArgumentException if the Cloud directory already contains the CloudPerson, or it exists but with a different case
     *                                This exception is not raised if iFailIfExist=false
     */
    public void save(final CloudDirServices iCloud, final boolean iFailIfExist, final String iFirstName, final String iLastName, final String iEmail, final String iMobile) throws IllegalArgumentException, Exception
    {
        iCloud.assertActive("CloudPerson.save");

        if (isTraceOn())
        {
            this.traceIn("save(" + _uid + ")");
        }

        try
        {
            setDN(iCloud);


            Vector vModifications = null;
            String vCn = null;
            String vSn = iLastName;
            String vGivenName = iFirstName;
            if (vSn == null)
            {
                vSn = "";
            }
            if (vGivenName == null)
            {
                vGivenName = "";
            }


            if ((vSn.length() + vGivenName.length()) > 0)
            {
                final StringBuffer vCnBuffer = new StringBuffer();
                if (vGivenName.length() > 0)
                {
                    vCnBuffer.append(vGivenName);
                }
                if (vSn.length() > 0)
                {
                    if (vCnBuffer.length() > 0)
                    {
                        vCnBuffer.append(" ");      // add a space between given name and sn
                    }
                    vCnBuffer.append(vSn);
                }

                vCn = vCnBuffer.toString();
            }
            else
            {
                // use 'uid'
                vCn = _uid;
            }

            if (vSn.length() == 0)
            {
                // use 'uid'
                vSn = _uid;
            }


            final HashMap vNewAttributes = new HashMap();

            debug("new attributes:");

            addAttribute(vNewAttributes, "cn", vCn);
            addAttribute(vNewAttributes, "sn", vSn);
            addAttribute(vNewAttributes, "mail", iEmail);
            addAttribute(vNewAttributes, "givenname", vGivenName);
            addAttribute(vNewAttributes, "telephonenumber", iMobile);

            final DirContext vCtx = iCloud.getInitialDirContext().getContext();
            boolean vExists = true;
            try
            {
                vCtx.list(_dn).close();
            }
            catch (final NamingException eBind)
            {
                vExists = false;
            }

            if (iFailIfExist && vExists)
            {
                throw new IllegalArgumentException("Person '" + _uid + "' already exists in LDAP");
            }


            try
            {
                // check for 'case' (if uid == "fuser" but "fUser" already exists)
                // do the check ONLY if _dn exists
                final Attributes vAnyValue = new BasicAttributes(true);
                vAnyValue.put("uid", _uid);

                if (vExists)
                {
                    debug("INFO: modifying an existing object");

                    final NamingEnumeration vNamingEnum = vCtx.search(iCloud.getSearchDN(), vAnyValue);
                    if (vNamingEnum.hasMore())
                    {
                        // The person already exists, compute new attributes to make some modifications.
                        final HashMap vPreviousAttributes = new HashMap();
                        final SearchResult vPerson = (SearchResult)vNamingEnum.next();

                        final Attributes vAttrs = vPerson.getAttributes();

                        final String vUid = getAttribute(vAttrs, "uid");
                        if (!vUid.equals(_uid))
                        {
                            throw new IllegalArgumentException("Person '" + _uid + "' already exists in a different case: '" + vUid + "'");
                        }

                        debug("previous attributes:");

                        addAttribute(vPreviousAttributes, "cn", getAttribute(vAttrs, "cn"));
                        addAttribute(vPreviousAttributes, "givenname", getAttribute(vAttrs, "givenname"));
                        addAttribute(vPreviousAttributes, "sn", getAttribute(vAttrs, "sn"));
                        addAttribute(vPreviousAttributes, "mail", getAttribute(vAttrs, "mail"));
                        addAttribute(vPreviousAttributes, "telephonenumber", getAttribute(vAttrs, "telephonenumber"));

                        final Set vPrevious = vPreviousAttributes.keySet();
                        final Set vNew = vNewAttributes.keySet();
                        vModifications = new Vector();

                        // Identify attribute to remove
                        debug("modifications:");
                        for (final Iterator vItr = vPrevious.iterator(); vItr.hasNext(); )
                        {
                            final String vAttrId = (String)vItr.next();
                            final Object vObj = vPreviousAttributes.get(vAttrId);
                            if (!(vObj instanceof String))
                            {
                                // skip entry, not yet supported (ex. byte [], JPEG)!
                                continue;
                            }

                            final String vCurrentValue = (String)vObj;
                            if (vNewAttributes.containsKey(vAttrId))
                            {

                                final String vNewValue = (String)vNewAttributes.get(vAttrId);

                                // a same key has to be added. But check if the same value is provided
                                if (vCurrentValue.equals(vNewValue))
                                {
                                    // same attribute, and same value: no need to do anything!
                                    if (isTraceOn())
                                    {
                                        debug("| same  [" + vAttrId + "], same value = " + vCurrentValue);
                                    }
                                }
                                else
                                {
                                    // same attribute, and different value. Modify attribute.
                                    if (isTraceOn())
                                    {
                                        debug("| same  [" + vAttrId + "], different values = " + vCurrentValue + "/" + vNewValue);
                                    }
                                    vModifications.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(vAttrId, vNewValue)));
                                }
                            }
                            else
                            {
                                // no new attribute with the same key: it shall be removed!
                                if (isTraceOn())
                                {
                                    debug("| remove[" + vAttrId + "]");
                                }
                                vModifications.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(vAttrId, vCurrentValue)));
                            }
                        }

                        // Identify attribute to add
                        for (final Iterator vItr = vNew.iterator(); vItr.hasNext(); )
                        {
                            final String vAttrId = (String)vItr.next();
                            if (!vPreviousAttributes.containsKey(vAttrId))
                            {
                                // new attribute not in the person
                                final String value = (String)vNewAttributes.get(vAttrId);
                                if (isTraceOn())
                                {
                                    debug("| add   [" + vAttrId + "] = " + value);
                                }
                                vModifications.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(vAttrId, value)));
                            }
                        }

                        final int vCount = vModifications.size();
                        if (vCount > 0)
                        {
                            // person exists and attributes modification detected
                            final ModificationItem[] vItems = new ModificationItem[vCount];
                            vModifications.toArray(vItems);

                            vCtx.modifyAttributes(_dn, vItems);
                        }
                        else
                        {
                            // person exists but no modification. Do nothing.
                            debug("INFO: no modification occured");
                        }
                    }
                    vNamingEnum.close();
                }
                else
                {
                    debug("INFO: creating object");

                    // attributes:
                    // objectclass: inetOrgPerson organizationalPerson person top
                    // ou: Engineering
                    // userpassword: ?????
                    final Attribute vObjectClasses = new BasicAttribute("objectclass");
                    vObjectClasses.add("inetOrgPerson");
                    vObjectClasses.add("organizationalPerson");
                    vObjectClasses.add("person");
                    vObjectClasses.add("top");

                    vAnyValue.put(vObjectClasses);

                    final String vOUGroup = iCloud.getNewUsersOUGroup();
                    if (vOUGroup != null && vOUGroup.length() > 0)
                    {
                        final Attribute vOuGroups = new BasicAttribute("ou");
                        vOuGroups.add(vOUGroup);
                        vAnyValue.put(vOuGroups);
                    }

                    // create a random password as default, which nobody knows until one is set
                    vAnyValue.put("userPassword", new BigInteger(130, new SecureRandom()).toString(32));
                    addAttributes(vAnyValue, vNewAttributes);

                    vCtx.bind(_dn, null, vAnyValue);
                }

            }
            catch (final NamingException eBind)
            {
                throw eBind;
            }


        }
        catch (final NamingException eLdap)
        {
            traceOut("", eLdap);
            throw eLdap;
        }
        catch (final IllegalArgumentException eIllegalArg)
        {
            traceOut("", eIllegalArg);
            throw eIllegalArg;
        }
        catch (final Exception e)
        {
            traceOut("", e);
            throw e;
        }

        traceOut();
    }

    /**
     * Get distinguished name of the CloudPerson. Is valid only if save() has been already done.
     */
    public String getDN()
    {
        return _dn;
    }

    /**
     * Set password, in a Strong Style (complex password).
     * <p>
     * <p> If the password does not comply with Strong Style, an IllegalArgumentException is thrown.
     * <p> You may be able to get the reasons by calling:
     * <p>	<i>iCloud.getPasswordManagement().getStrongPasswordMessage(locale);</i>
     *
     * @throws IllegalArgumentException      if password does not comply with Strong Style
     */
    public void setPassword(final CloudDirServices iCloud, final String iPassword, final Locale iLocale) throws IllegalArgumentException, Exception
    {
        iCloud.assertActive("CloudPerson.setPassword");

        if (!iCloud.getPasswordManagement().checkStrongPassword(iPassword))
        {
            throw new IllegalArgumentException("Provided password does not match Strong Password rules:\n"
                    + iCloud.getPasswordManagement().getStrongPasswordMessage(iLocale));
        }

        setAttribute(iCloud, "userPassword", iPassword);
    }

    /**
     * Store photo as a byte[]. According to LDAP schema, it shall be JPEG format. This method verifies the JPEG signature (2 first bytes = 0xFF 0xD8)
     * <p>	- [255][216] or [0xFF][0xD8] or [-1][-40]
     * <p>
     * <p> The request in LDAP will be:
     * <p>	- uid[CloudPerson.uid]+searchDN[OrganizationList[CloudServices.searchDN]], and jpegPhoto=iPhoto[byte[]]
     *
     * @throws IllegalArgumentException if no photo is provided or it is not in JPEG format
     */
    public void setPhoto(final CloudDirServices iCloud, final byte[] iPhoto) throws Exception
    {
        iCloud.assertActive("CloudPerson.setPhoto");

        // format check
        if (iPhoto == null)
        {
            throw new IllegalArgumentException("No JPEG photo is provided");
        }

        if (iPhoto.length >= 2 && iPhoto[0] == (byte)0xFF && iPhoto[1] == (byte)0xD8)
        {
            setAttribute(iCloud, "jpegPhoto", iPhoto);
        }
        else
        {
            throw new IllegalArgumentException("Invalid JPEG format");
        }

    }

    private String setDN(final CloudDirServices iCloud)
    {
        if (_dn == null || _dn.length() <= 0)
        {
            _dn = new StringBuffer("uid=").append(_uid).append(",").append(iCloud.getSearchDN()).toString();
            debug("dn: " + _dn);
        }

        return _dn;
    }

    private void addAttribute(final HashMap iAttributes, final String iProperty, final String iValue)
    {
        if (iValue != null)
        {
            if (iValue.length() > 0)
            {
                // property is set. Overwrite existing attribute with same ID
                if (isTraceOn())
                {
                    this.debug("| " + iProperty + " = '" + iValue + "'");
                }
                iAttributes.put(iProperty, iValue);
            }
        }
    }

    private void addAttributes(final Attributes iAttributes, final HashMap iAttributeValues)
    {
        final Set vAttrIds = iAttributeValues.keySet();
        for (final Iterator vItr = vAttrIds.iterator(); vItr.hasNext(); )
        {
            final String vId = (String)vItr.next();
            iAttributes.put(vId, iAttributeValues.get(vId));
        }
    }

    private String getAttribute(final Attributes iAttributes, final String iProperty)
    {
        String rValue = null;
        final Attribute vAttr = iAttributes.get(iProperty);
        if (vAttr != null)
        {
            try
            {
                rValue = (String)vAttr.get();
            }
            catch (NamingException | NoSuchElementException ignore)
            {
            }
        }

        return rValue;
    }

    private void setAttribute(final CloudDirServices iCloud, final String iProperty, final Object iValue) throws Exception
    {
        if (isTraceOn())
        {
            this.traceIn("setAttribute(" + iProperty + ")");
        }

        try
        {
            setDN(iCloud);

            final DirContext vCtx = iCloud.getInitialDirContext().getContext();
            try
            {
                vCtx.list(_dn).close();

                final Attributes vAnyValue = new BasicAttributes(true);
                vAnyValue.put(iProperty, iValue);

                try
                {
                    vCtx.modifyAttributes(_dn, DirContext.REPLACE_ATTRIBUTE, vAnyValue);
                }
                catch (final NamingException e)
                {
                    vCtx.modifyAttributes(_dn, DirContext.ADD_ATTRIBUTE, vAnyValue);
                }
            }
            catch (final NamingException eBind)
            {
                debug("ERROR: LDAP object person[" + _uid + "] does not exist");
                throw eBind;
            }
        }
        catch (final IllegalAccessException eAccess)
        {
            traceOut("", eAccess);
            throw eAccess;
        }
        catch (final NamingException eLdap)
        {
            traceOut("", eLdap);
            throw eLdap;
        }

        traceOut();
    }

    @Override
    protected Logger trace()
    {
        return _trace;
    }
}
