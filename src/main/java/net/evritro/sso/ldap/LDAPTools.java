/*
 * Creates, moves and re-passwords user entries in an LDAP directory and searches for them, using
 * the UnboundID SDK. Each static method turns connectionType ("PROD" or "DESA") into production or
 * development settings, gets a pooled connection through ConexionLDAP, sends one request and hands
 * the connection back to the pool. modifyPassword first calls searchUidName to find the entry's DN
 * by uid, so it uses two connections one after the other. Passwords are written as "{SHA256}"
 * followed by the Base64 of the SHA-256 digest of the password bytes. No state is kept between
 * calls, and results come back as status codes, counts or a DN string.
 */
package net.evritro.sso.ldap;

import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import net.evritro.sso.ldap.conexion.ConexionLDAP;

public class LDAPTools {
    
    /**
     * Builds the new entry as LDIF text lines and sends them as an add request. It returns 1 when
     * the add call returns and -1 when any exception is caught. A null argument fails in the
     * replace calls, which run before the try, so that exception reaches the caller.
     */
    public static int addUser (String connectionType, String dn, String cn, String sn, String displayName, String cedula, String uid, String uidNumber, 
            String gidNumber, String homeDirectory, String loginShell, String mail, String userPassword, String cargo) throws IOException, Exception {
        
        int errorCode = 0;        
        LDAPConnectionPool pool = null;
        LDAPConnection connection = null;
        LDAPResult result = null;
        // Sized for the longest variant, which fills 20 lines. Shorter variants leave trailing
        // nulls, and these are filtered out before the request is built.
        String[] ldifLines = new String[20];
        
        // Every argument gets each '|' turned into a space, so "Ana|Ruiz" becomes "Ana Ruiz"
        // before it is written into an LDIF line.
        connectionType    = connectionType.replace('|',' ');
        dn                = dn.replace('|',' ');
        cn                = cn.replace('|',' ');
        sn                = sn.replace('|',' ');
        displayName       = displayName.replace('|',' ');
        cedula            = cedula.replace('|',' ');
        uid               = uid.replace('|',' ');
        uidNumber         = uidNumber.replace('|',' ');
        gidNumber         = gidNumber.replace('|',' ');
        homeDirectory     = homeDirectory.replace('|',' ');
        loginShell        = loginShell.replace('|',' ');
        mail              = mail.replace('|',' ');
        userPassword      = userPassword.replace('|',' ');
        cargo             = cargo.replace('|',' ');
        
        if (!cedula.trim().isEmpty() && !mail.trim().isEmpty() && mail.contains("@") && mail.split("@",-1)[1].contains(".")) {
            ldifLines[0] = "dn: uid="+uid+","+dn;
            ldifLines[1] = "cn: " + cn;
            ldifLines[2] = "sn: " + sn;
            ldifLines[3] = "displayName: " + displayName;
            ldifLines[4] = "cedula: " + cedula;
            ldifLines[5] = "uid: " + uid;
            ldifLines[6] = "uidNumber: " + uidNumber;
            ldifLines[7] = "gidNumber: " + gidNumber;
            ldifLines[8] = "homeDirectory: " + homeDirectory;
            ldifLines[9] = "loginShell: " + loginShell;
            ldifLines[10] = "mail: " + mail;
            ldifLines[11] = "mailBox: " + mail.split("@")[0];
            // The digest covers userPassword.getBytes(), which uses the platform default charset.
            // The same hashing is repeated in every branch and in modifyPassword, so stored values
            // only match if these lines stay identical.
            ldifLines[12] = "userPassword: {SHA256}" + 
                    Base64.encode(MessageDigest.getInstance("SHA-256").digest(userPassword.getBytes()));
            ldifLines[13] = "cargo: " + cargo;
            ldifLines[14] = "objectClass: telcoPerson";
            ldifLines[15] = "objectClass: inetOrgPerson";
            ldifLines[16] = "objectClass: organizationalPerson";
            ldifLines[17] = "objectClass: posixAccount";
            ldifLines[18] = "objectClass: person";
            ldifLines[19] = "objectClass: top";
        }
        else if (!cedula.trim().isEmpty() && (mail.trim().isEmpty() || !mail.contains("@") || !mail.split("@",-1)[1].contains("."))) {
            ldifLines[0] = "dn: uid="+uid+","+dn;
            ldifLines[1] = "cn: " + cn;
            ldifLines[2] = "sn: " + sn;
            ldifLines[3] = "displayName: " + displayName;
            ldifLines[4] = "cedula: " + cedula;
            ldifLines[5] = "uid: " + uid;
            ldifLines[6] = "uidNumber: " + uidNumber;
            ldifLines[7] = "gidNumber: " + gidNumber;
            ldifLines[8] = "homeDirectory: " + homeDirectory;
            ldifLines[9] = "loginShell: " + loginShell;
            ldifLines[10] = "userPassword: {SHA256}" + 
                    Base64.encode(MessageDigest.getInstance("SHA-256").digest(userPassword.getBytes()));
            ldifLines[11] = "cargo: " + cargo;
            ldifLines[12] = "objectClass: telcoPerson";
            ldifLines[13] = "objectClass: inetOrgPerson";
            ldifLines[14] = "objectClass: organizationalPerson";
            ldifLines[15] = "objectClass: posixAccount";
            ldifLines[16] = "objectClass: person";
            ldifLines[17] = "objectClass: top";
        }
        else if (cedula.trim().isEmpty() && !mail.trim().isEmpty() && mail.contains("@") && mail.split("@",-1)[1].contains(".")) {
            ldifLines[0] = "dn: uid="+uid+","+dn;
            ldifLines[1] = "cn: " + cn;
            ldifLines[2] = "sn: " + sn;
            ldifLines[3] = "displayName: " + displayName;
            ldifLines[4] = "uid: " + uid;
            ldifLines[5] = "uidNumber: " + uidNumber;
            ldifLines[6] = "gidNumber: " + gidNumber;
            ldifLines[7] = "homeDirectory: " + homeDirectory;
            ldifLines[8] = "loginShell: " + loginShell;
            ldifLines[9] = "mail: " + mail;
            ldifLines[10] = "mailBox: " + mail.split("@")[0];
            ldifLines[11] = "userPassword: {SHA256}" + 
                    Base64.encode(MessageDigest.getInstance("SHA-256").digest(userPassword.getBytes()));
            ldifLines[12] = "cargo: " + cargo;
            ldifLines[13] = "objectClass: telcoPerson";
            ldifLines[14] = "objectClass: inetOrgPerson";
            ldifLines[15] = "objectClass: organizationalPerson";
            ldifLines[16] = "objectClass: posixAccount";
            ldifLines[17] = "objectClass: person";
            ldifLines[18] = "objectClass: top";
        }
        else if (cedula.trim().isEmpty() && (mail.trim().isEmpty() || !mail.contains("@") || !mail.split("@",-1)[1].contains("."))) {
            ldifLines[0] = "dn: uid="+uid+","+dn;
            ldifLines[1] = "cn: " + cn;
            ldifLines[2] = "sn: " + sn;
            ldifLines[3] = "displayName: " + displayName;
            ldifLines[4] = "uid: " + uid;
            ldifLines[5] = "uidNumber: " + uidNumber;
            ldifLines[6] = "gidNumber: " + gidNumber;
            ldifLines[7] = "homeDirectory: " + homeDirectory;
            ldifLines[8] = "loginShell: " + loginShell;
            ldifLines[9] = "userPassword: {SHA256}" + 
                    Base64.encode(MessageDigest.getInstance("SHA-256").digest(userPassword.getBytes()));
            ldifLines[10] = "cargo: " + cargo;
            ldifLines[11] = "objectClass: telcoPerson";
            ldifLines[12] = "objectClass: inetOrgPerson";
            ldifLines[13] = "objectClass: organizationalPerson";
            ldifLines[14] = "objectClass: posixAccount";
            ldifLines[15] = "objectClass: person";
            ldifLines[16] = "objectClass: top";
        }
        
        try {
            // The match is exact and case-sensitive. Any other value leaves pool and connection
            // null, so the add call throws and the catch returns -1.
            if (connectionType.equals("PROD")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionProduccion());
                connection = pool.getConnection();
            }

            if (connectionType.equals("DESA")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionDesarrollo());
                connection = pool.getConnection();
            }

            if (ldifLines.length > 0) {
                // AddRequest parses these strings as LDIF. Removing the nulls here is what lets
                // the shorter branches share one 20-slot array.
                result = connection.add(new AddRequest(Arrays.stream(ldifLines).filter(Objects::nonNull).toArray(String[]::new)));
            }
            // The connection goes back to the pool before the result is checked, so it is returned
            // on the success path as well.
            pool.releaseConnection(connection);

            // UnboundID throws LDAPException for a non-success add, so reaching this point with a
            // result means the entry was created.
            if (result != null) {
                errorCode = 1;
            } else {
                errorCode = -1;
            }
        } catch (Exception e) {
            // Pool is still null when connectionType matched neither value or when obtaining the
            // pool threw.
            if (pool != null) {
                pool.releaseConnection(connection);
            }
            System.out.println(e);
            errorCode = -1;
        } 
        return errorCode;
    }
    
    /**
     * Replaces the userPassword of the entry found by uid. It returns "1" on success, "-1" if no
     * result came back, or the caught exception's toString() text.
     */
    public static String modifyPassword (String connectionType, String dn, String uid, String newPassword) throws IOException, Exception {
        
        String errorCode = "0";        
        LDAPConnectionPool pool = null;
        LDAPConnection connection = null;
        LDAPResult result = null;
        String[] ldifLines = new String[4];
        
        connectionType    = connectionType.replace('|',' ');
        
        // The DN comes from a subtree search for uid under dn. This call is outside the try, so
        // exceptions it lets through reach the caller. Here only connectionType has '|' replaced;
        // dn and uid are used as given.
        ldifLines[0] = "dn: " + searchUidName(connectionType,dn,"uid",uid);
        ldifLines[1] = "changetype: modify";
        // The replace operation removes all existing userPassword values and writes the single new
        // hash in their place.
        ldifLines[2] = "replace: userPassword";
        ldifLines[3] = "userPassword: {SHA256}" + 
                Base64.encode(MessageDigest.getInstance("SHA-256").digest(newPassword.getBytes()));
        
        try {
            if (connectionType.equals("PROD")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionProduccion());
                connection = pool.getConnection();
            }

            if (connectionType.equals("DESA")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionDesarrollo());
                connection = pool.getConnection();
            }

            if (ldifLines.length > 0) {
                // ModifyRequest parses the four LDIF change lines, including the "changetype:
                // modify" header.
                result = connection.modify(new ModifyRequest(ldifLines));
            }
            pool.releaseConnection(connection);

            if (result != null) {
                errorCode = "1";
            } else {
                errorCode = "-1";
            }
        } catch (Exception e) {
            if (pool != null) {
                pool.releaseConnection(connection);
            }
            // The caller gets the exception text instead of a numeric code, so callers must handle
            // strings other than "1" and "-1".
            errorCode = e.toString();
        } 
        return errorCode;
    }
    
    /**
     * Moves an entry under newDn and keeps its uid RDN. For example, uid=ana,ou=a,dc=x becomes
     * uid=ana,ou=b,dc=x when newDn is ou=b,dc=x. It returns 1 when the change completes and -1 on
     * any caught exception. newDn does not get the '|' replacement.
     */
    public static int moveUser(String connectionType, String dn, String uid, String newDn) throws IOException, Exception {
        
        int errorCode = 0;        
        LDAPConnectionPool pool = null;
        LDAPConnection connection = null;
        LDAPResult result = null;
        String[] ldifLines = new String[5];
        
        connectionType    = connectionType.replace('|',' ');
        dn                = dn.replace('|',' ');
        uid               = uid.replace('|',' ');
        
        ldifLines[0] = "dn: uid="+uid+","+dn;
        ldifLines[1] = "changetype: moddn";
        ldifLines[2] = "newrdn: uid="+uid;
        // Deleting the old RDN value is harmless here because the new RDN repeats the same uid
        // value.
        ldifLines[3] = "deleteoldrdn: 1";
        ldifLines[4] = "newsuperior: "+newDn;
        
        try {
            if (connectionType.equals("PROD")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionProduccion());
                connection = pool.getConnection();
            }

            if (connectionType.equals("DESA")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionDesarrollo());
                connection = pool.getConnection();
            }

            if (ldifLines.length > 0) {
                // LDIFReader turns the lines into a modify-DN change record, and processChange
                // runs it on this connection.
                result = LDIFReader.decodeChangeRecord(ldifLines).processChange(connection);
            }
            pool.releaseConnection(connection);

            if (result != null) {
                errorCode = 1;
            } else {
                errorCode = -1;
            }
        } catch (Exception e) {
            if (pool != null) {
                pool.releaseConnection(connection);
            }
            System.out.println(e);
            errorCode = -1;
        } 
        return errorCode;
    }
    
    /**
     * Returns how many entries under dn (subtree scope) match filterType=filterName. It returns 0
     * when none match, and -1 for an unknown connectionType or a failed search. Only
     * LDAPSearchException is caught here; other exceptions reach the caller.
     */
    public static int searchUidNumber(String connectionType, String dn, String filterType, String filterName) throws LDAPSearchException, IOException,
                                                LDAPException, Exception {

        int errorCode = 0;
        LDAPConnectionPool pool = null;
        LDAPConnection connection = null;

        try {
            if (connectionType.equals("PROD")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionProduccion());
                connection = pool.getConnection();
            }

            if (connectionType.equals("DESA")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionDesarrollo());
                connection = pool.getConnection();
            }

            // This returns before any search when connectionType matched neither "PROD" nor
            // "DESA".
            if (pool == null) {
                return -1;
            }
            // The equality filter escapes the value, so filterType "uid" and filterName "ana" give
            // (uid=ana).
            Filter filter = Filter.createEqualityFilter(filterType, filterName);
            SearchRequest searchRequest = new SearchRequest(dn,
                    SearchScope.SUB, filter, "cn", "sn", "uid", "cedula", "mail", "mailbox", "userPassword");

            SearchResult searchResults = connection.search(searchRequest);
            if (searchResults.getEntryCount() > 0) {
                errorCode = searchResults.getEntryCount();
            }
            pool.releaseConnection(connection);
        } catch (LDAPSearchException lse) {
            // A connection that the result code marks as still usable goes back to the pool.
            // Otherwise it is released as defunct so the pool does not hand out a broken
            // connection again.
            if (ResultCode.isConnectionUsable(lse.getResultCode())) {
                pool.releaseConnection(connection);
                errorCode = -1;
            } else {
                pool.releaseDefunctConnection(connection);
                errorCode = -1;
            }
        } 
        return errorCode;
    }
    
    /**
     * Returns the DN of an entry under dn matching filterType=filterName. It returns null when
     * nothing matches, when connectionType is unknown, or when the search throws
     * LDAPSearchException.
     */
    public static String searchUidName(String connectionType, String dn, String filterType, String filterName) throws LDAPSearchException, IOException,
                                                LDAPException, Exception {

        String errorCode = null;
        LDAPConnectionPool pool = null;
        LDAPConnection connection = null;
        
        try {
            if (connectionType.equals("PROD")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionProduccion());
                connection = pool.getConnection();
            }

            if (connectionType.equals("DESA")) {
                pool = ConexionLDAP.obtenerConexionLDAP(ConexionLDAP.obtenerDatosConexionDesarrollo());
                connection = pool.getConnection();
            }

            if (pool == null) {
                return null;
            }
            Filter filter = Filter.createEqualityFilter(filterType, filterName);
            SearchRequest searchRequest = new SearchRequest(dn,
                    SearchScope.SUB, filter, "cn", "sn", "uid", "cedula", "mail", "mailbox", "userPassword");

            SearchResult searchResults = connection.search(searchRequest);
            if (searchResults.getEntryCount() > 0) {
                // Each pass overwrites the value, so when several entries match, the DN of the
                // last one returned is kept.
                for (SearchResultEntry e : searchResults.getSearchEntries()) {
                    errorCode = e.getDN();
                }
            }
            pool.releaseConnection(connection);
        } catch (LDAPSearchException lse) {
            if (ResultCode.isConnectionUsable(lse.getResultCode())) {
                pool.releaseConnection(connection);
                errorCode = null;
            } else {
                pool.releaseDefunctConnection(connection);
                errorCode = null;
            }
        } 
        return errorCode;
    }
}
