package com.lanvebex.vplmposadminservices.cloud;

import com.lanvebex.plmsecurity.util.Logger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * RTCPerson class. Manages a person in the RTC server database.
 */
public class RTCPerson
{
    private static final Logger _trace = Logger.getLogger("RTCPerson");
    private String _uid;
    /**
     * Set by save or update on each call and read by every helper method; until one of them has
     * run it is null, so a helper called first throws NullPointerException.
     */
    private Connection _connection;

    public RTCPerson(final String iPersonId)
    {
        // Every user name and database lookup is built from this id, so null or empty ids are
        // rejected here.
        if (iPersonId == null || "".equals(iPersonId))
        {
            throw new IllegalArgumentException("Person ID cannot be null");
        }

        _uid = iPersonId;
    }

    /**
     * Returns 0 when the user and its attributes were written, 1 when the user name already
     * resolves to an id, and 2 when no connection is available or an SQL error occurs. rst starts
     * at 2 so that every early exit and caught error reports failure.
     */
    public int save(RTCServices iRTC, String iTenant, String iPassword, String iFirstName, String iLastName, String iEmail)
    {
        int rst = 2;
        try
        {
            _trace.traceText("== [RTC] : Adding User in RTC Server");
            _connection = iRTC.getConnection();
            if (_connection == null)
            {
                return rst;
            }

            // Joins first and last name with one space; for example Ann and Lee give "Ann Lee".
            // The result is stored as displayname and inside the vCard FN element.
            String vFn = iFirstName + " " + iLastName;
            StringBuilder vVCard = new StringBuilder();
            // The ampersand is replaced first, so the ampersands produced by &lt; and &gt; are not
            // escaped a second time; for example A&B<C becomes A&amp;B&lt;C.
            vVCard.append("<vCard version=\"2.0\" prodid=\"-//HandGen//NONSGML vGen v1.0//EN\" xmlns=\"vcard-temp\"><FN>").append(vFn.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</FN></vCard>");
            // Puts a backslash before every <, > and double quote of the whole vCard; for example
            // <FN> becomes \<FN\>. update builds the same string, so stored vCards keep one
            // format.
            String vEscapedVCard = vVCard.toString().replaceAll("([<>\"])", "\\\\$1");
            _trace.traceText("== " + vEscapedVCard);

            String vUser = _uid + "@" + iTenant + "." + iRTC.getRTCDomain();

            try
            {
                // The lookup comes before addUser so that a second save for the same name returns
                // 1 instead of adding the user again.
                String vUserId = getUserId(vUser);
                if (vUserId != null && !vUserId.isEmpty())
                {
                    _trace.traceText("== User already exist" + vUserId);
                    return 1;
                }

                // No errors found, so add the user
                String vNewId = addUser(vUser);

                // Every attribute row below is attached to this root node id; getUserRootNodeId
                // returns null when no root row exists.
                String vRootNodeId = getUserRootNodeId(vNewId);

                // Configure the user
                setUserAttributes(vNewId, vRootNodeId, "password", iPassword);
                setUserAttributes(vNewId, vRootNodeId, "displayname", vFn);
                setUserAttributes(vNewId, vRootNodeId, "email", iEmail);
                // Creates a "public" node under the root, then a "vcard-temp" node under it, and
                // stores the vCard pair on that innermost node. update later finds that node by
                // the name vcard-temp.
                setUserAttributes(vNewId, addUserNode(vNewId, addUserNode(vNewId, vRootNodeId, "public"), "vcard-temp"), "vCard", vEscapedVCard);

                // Reached only when no call above threw. Row-count mismatches in setUserAttributes
                // are only logged, so 0 can still be returned after such a mismatch.
                rst = 0;
            }
            catch (SQLException e1)
            {
                // SQL errors from the lookup or the inserts are swallowed here, and rst stays 2.
                _trace.traceText("== An Error Occured in SQL :" + e1.getMessage());
            }

        }
        catch (SQLException e)
        {
            // This outer catch covers a SQLException thrown by getConnection before any user work
            // starts.
            _trace.traceText("== An Error Occured in SQL " + e.getMessage());
            return rst;
        }
        return rst;
    }

    /**
     * Add person to RTC. Returns 0 on success, 1 if the RTCPerson already exists in the RTC Server, 2 on database error.
     */
    public int save(final RTCServices iRTC, final Map iPersonAttributes)
    {
        // Keys are matched exactly. A missing key passes null on, and a non-String value fails the
        // cast with ClassCastException.
        return save(iRTC, (String)iPersonAttributes.get("Tenant"), (String)iPersonAttributes.get("Password"),
                (String)iPersonAttributes.get("FirstName"), (String)iPersonAttributes.get("LastName"),
                (String)iPersonAttributes.get("Email"));
    }

    /**
     * Returns 0 after rewriting the name, email and vCard, 1 when the user is not found, and 2
     * when no connection is available or an SQL error occurs. The password is not touched here.
     */
    public int update(RTCServices iRTC, String iTenant, String iFirstName, String iLastName, String iEmail)
    {
        try
        {
            // get vCardString
            String vFn = iFirstName + " " + iLastName;

            StringBuilder vVCard = new StringBuilder();
            vVCard.append("<vCard version=\"2.0\" prodid=\"-//HandGen//NONSGML vGen v1.0//EN\" xmlns=\"vcard-temp\"><FN>").append(vFn.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</FN></vCard>");
            String vEscapedVCard = vVCard.toString().replaceAll("([<>\"])", "\\\\$1");

            _connection = iRTC.getConnection();
            if (_connection == null)
            {
                return 2;
            }
            String vUser = _uid + "@" + iTenant + "." + iRTC.getRTCDomain();

            _trace.traceText("== " + vEscapedVCard);
            try
            {
                // Check if user exist in RTC server
                String vUserId = getUserId(vUser);
                // For an existing user, displayname and email are updated by user id, and the
                // vCard is updated by the id of its vcard-temp node.
                if (vUserId != null && !vUserId.isEmpty())
                {
                    updateUserAttributes(vUserId, "displayname", vFn);
                    updateUserAttributes(vUserId, "email", iEmail);
                    // When several vcard-temp nodes exist, only the first row returned is used.
                    // When none exists, null is passed on, the update matches no row and the
                    // mismatch is only logged.
                    String vVCardNodeId = getUserNodeId(vUserId, "vcard-temp");
                    updateUserAttributesNodeId(vVCardNodeId, "vCard", vEscapedVCard);
                }
                else
                {
                    _trace.traceText("== User [" + vUserId + "] does not exist in RTC Server");
                    return 1;
                }
            }
            catch (SQLException e1)
            {
                _trace.traceText("== An Error Occured in SQL :" + e1.getMessage());
                return 2;
            }

        }
        catch (SQLException e)
        {
            _trace.traceText("== An Error Occured in SQL :" + e.getMessage());
            return 2;
        }
        // Returned even when an update touched a number of rows other than one, because those
        // helpers log the count without throwing.
        return 0;
    }

    /**
     * Adds a user through the TigAddUser stored procedure and returns its database id.
     */
    public String addUser(String iUserName) throws SQLException
    {
        String vUserId = null;
        CallableStatement vStmt = null;
        try
        {
            vStmt = _connection.prepareCall("{call TigAddUser(?, NULL)}");
            vStmt.setString(1, iUserName);
            ResultSet vResultSet = vStmt.executeQuery();
            if (vResultSet.next())
            {
                vUserId = vResultSet.getString("uid");
                _trace.traceText("== Add User ID :" + vUserId);
            }
        }
        finally
        {
            if (vStmt != null)
            {
                vStmt.close();
            }
        }
        return vUserId;

    }

    /**
     * Set a plaintext user attribute to the provided value.  The corresponding User attribute does not have to exist.
     */
    public void setUserAttributes(String iUserId, String iNodeId, String property, String value) throws SQLException
    {
        PreparedStatement stmt = null;
        String vSql = "INSERT INTO tig_pairs (nid, uid, pkey, pval) VALUES (?, ?, ?, ?)";
        try
        {
            stmt = _connection.prepareStatement(vSql);
            stmt.setString(1, iNodeId);
            stmt.setString(2, iUserId);
            stmt.setString(3, property);
            stmt.setString(4, value);
            // Now set the new property value
            int rowsUpdated = stmt.executeUpdate();
            if (rowsUpdated != 1)
            {
                // Something went wrong, since an insert should only happen if there is new data
                _trace.traceText("== Error setting user " + property + " (" + rowsUpdated + " rows modified).");
                System.err.println("Error setting user " + property + " (" + rowsUpdated + " rows modified).");
            }
        }
        catch (SQLException e)
        {
            // the statement may hold a password, so only the key is logged
            _trace.traceText("== Error executing : INSERT INTO tig_pairs (" + property + ")");
            System.err.println("Error executing : INSERT INTO tig_pairs (" + property + ")");
            throw e;
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }

    /**
     * Matches by user id and key on any node, so every matching row is rewritten. A count other
     * than 1, for example 0 when the key was never set, is only logged.
     */
    public void updateUserAttributes(String iUserId, String property, String value) throws SQLException
    {
        PreparedStatement stmt = null;
        String vSql = "UPDATE tig_pairs SET pval=? WHERE uid=? AND pkey=?";

        try
        {
            stmt = _connection.prepareStatement(vSql);
            stmt.setString(1, value);
            stmt.setString(2, iUserId);
            stmt.setString(3, property);
            int rowsUpdated = stmt.executeUpdate();
            if (rowsUpdated != 1)
            {
                _trace.traceText("== Error setting user " + property + " (" + rowsUpdated + " rows modified).");
                System.err.println("Error setting user " + property + " (" + rowsUpdated + " rows modified).");
            }
        }
        catch (SQLException e)
        {
            _trace.traceText("== Error executing : " + vSql);
            System.err.println("Error executing : " + vSql);
            throw e;
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }


    /**
     * Matches by node id and key. A null node id matches no row, and the resulting count of 0 is
     * only logged.
     */
    public void updateUserAttributesNodeId(String iNodeId, String property, String value) throws SQLException
    {
        PreparedStatement stmt = null;
        String vSql = "UPDATE tig_pairs SET pval=? WHERE nid=? AND pkey=?";

        try
        {
            stmt = _connection.prepareStatement(vSql);
            stmt.setString(1, value);
            stmt.setString(2, iNodeId);
            stmt.setString(3, property);
            int rowsUpdated = stmt.executeUpdate();
            if (rowsUpdated != 1)
            {
                _trace.traceText("== Error setting user " + property + " (" + rowsUpdated + " rows modified).");
                System.err.println("Error setting user " + property + " (" + rowsUpdated + " rows modified).");
            }
        }
        catch (SQLException e)
        {
            _trace.traceText("== Error executing : " + vSql);
            System.err.println("Error executing : " + vSql);
            throw e;
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }

    }

    /**
     * Returns the uid column of the first row from TigGetUserDBUid, or null when there is none;
     * save and update treat both null and empty as an absent user.
     */
    public String getUserId(String iUserName) throws SQLException
    {
        CallableStatement stmt = null;
        String vUserId = null;
        try
        {
            stmt = _connection.prepareCall("{call TigGetUserDBUid(?)}");
            stmt.setString(1, iUserName);
            ResultSet vResultSet = stmt.executeQuery();
            if (vResultSet.next())
            {
                vUserId = vResultSet.getString("uid");
                _trace.traceText("== [getUserID] User ID : " + vUserId);
            }
        }
        finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
        return vUserId;
    }

    /**
     * Returns the nid of the first node named root for the user, or null when there is none.
     */
    public String getUserRootNodeId(String iUserId) throws SQLException
    {
        PreparedStatement vStmt = null;
        String nid = null;
        try
        {
            String sql = "select nid from tig_nodes where uid=? and node='root'";
            vStmt = _connection.prepareStatement(sql);
            vStmt.setString(1, iUserId);
            ResultSet rs = vStmt.executeQuery();
            if (rs.next())
            {
                nid = rs.getString("nid");
                _trace.traceText("== [getUserRootNodeId] User root node id : " + nid);
            }
        }
        finally
        {
            if (vStmt != null)
            {
                vStmt.close();
            }
        }
        return nid;
    }

    /**
     * Returns the first matching nid, or null when the user has no node of that name.
     */
    public String getUserNodeId(String iUserId, String iNode) throws SQLException
    {
        PreparedStatement vStmt = null;
        String nid = null;
        try
        {
            String sql = "select nid from tig_nodes where uid=? and node=?";
            vStmt = _connection.prepareStatement(sql);
            vStmt.setString(1, iUserId);
            vStmt.setString(2, iNode);
            ResultSet rs = vStmt.executeQuery();
            if (rs.next())
            {
                nid = rs.getString("nid");
                _trace.traceText("== [gettNodeId]  node id : " + nid);
            }
        }
        finally
        {
            if (vStmt != null)
            {
                vStmt.close();
            }
        }
        return nid;
    }

    /**
     * The parent node id is the first procedure argument, then the user id, then the new node
     * name. The returned nid lets calls be nested to build a path of nodes.
     */
    public String addUserNode(String iUserId, String iNid, String iNode) throws SQLException
    {
        String nid = null;
        CallableStatement vStmt = null;
        try
        {
            vStmt = _connection.prepareCall("{call TigAddNode(?, ?, ?)}");
            vStmt.setString(1, iNid);
            vStmt.setString(2, iUserId);
            vStmt.setString(3, iNode);
            ResultSet vResultSet = vStmt.executeQuery();
            if (vResultSet.next())
            {
                nid = vResultSet.getString("nid");
                _trace.traceText(" == [addUserNode] Node id : " + nid);
            }
        }
        finally
        {
            if (vStmt != null)
            {
                vStmt.close();
            }
        }
        return nid;
    }

}
