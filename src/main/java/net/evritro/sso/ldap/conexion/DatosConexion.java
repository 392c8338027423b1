/*
 * Accessors for the host, port, bind DN, secret and extra value describing one LDAP connection.
 */
package net.evritro.sso.ldap.conexion;

public interface DatosConexion 
{

    public String obtenerHost();
    
    public int obtenerPort();
    
    public String obtenerUserDn();
    
    public String obtenerSecret();
    
    public String obtenerDs();
}
