/*
 * Builds and caches UnboundID LDAP connection pools, one per host and port, and supplies settings
 * for a production and a development server. A caller gets a DatosConexionLDAP from one of the two
 * settings methods and passes it to obtenerConexionLDAP. That method returns the cached pool for
 * that host and port, or opens a bound connection and wraps it in a new pool. The static map is
 * shared state and is only touched inside the synchronized method.
 */
package net.evritro.sso.ldap.conexion;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConexionLDAP 
{
    //un pool por servidor, reutilizado en cada llamada
    private static final Map<String,LDAPConnectionPool> pools=new HashMap<>();

    /**
     * Synchronized so two threads asking for the same server cannot both miss the cache and build
     * two pools. The key ignores DN and secret, so a later call with other credentials gets the
     * pool opened with the first ones.
     */
    public static synchronized LDAPConnectionPool obtenerConexionLDAP(DatosConexionLDAP con) throws LDAPException
    {
        // Host h with port 389 gives the key "h:389".
        String servidor=con.obtenerHost()+":"+con.obtenerPort();
        LDAPConnectionPool conexion=pools.get(servidor);
        if (conexion!=null)
        {
            return conexion;
        }
        try
        {
           // Connects and binds with the given DN and secret. The pool starts with this one
           // connection and grows to at most 10.
           LDAPConnection connection =new LDAPConnection(con.obtenerHost(),con.obtenerPort(),con.obtenerUserDn(),con.obtenerSecret());
           //se indican el numero inicial y el maximo de conexiones abiertas simultaneas
           conexion=new LDAPConnectionPool(connection,1,10);
           // Cached only after the pool is built, so a failed connect leaves no entry and the next
           // call tries again.
           pools.put(servidor,conexion);
        } 
        catch (LDAPException e)
        {
            e.printStackTrace();
            // Rethrown after printing, so the caller still sees the failure.
            throw e;
        }
        
        return conexion;
    }
    
    public static DatosConexionLDAP obtenerDatosConexionProduccion() throws IOException,Exception
    {
        // Host and port can be overridden with the properties ldap.prod.host and ldap.prod.port.
        // Integer.getInteger returns 389 when the port property is missing or not an integer.
        String host=System.getProperty("ldap.prod.host","172.24.4.41");
        int port=Integer.getInteger("ldap.prod.port",389);
        String user_dn="cn=admin,dc=evritro,dc=net";
        String secret="<LDAP_SECRET>";
        String ds="";
        return new DatosConexionLDAP(host,port,user_dn,secret,ds);
    }
         
    public static DatosConexionLDAP obtenerDatosConexionDesarrollo() throws IOException,Exception
    {
        String host=System.getProperty("ldap.desa.host","172.24.4.185");
        int port=Integer.getInteger("ldap.desa.port",389);
        String user_dn="cn=admin,dc=evritro,dc=net";
        String secret="<LDAP_SECRET>";
        String ds="";
        return new DatosConexionLDAP(host,port,user_dn,secret,ds);
    }
 
}
