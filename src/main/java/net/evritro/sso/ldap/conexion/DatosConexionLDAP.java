package net.evritro.sso.ldap.conexion;

/**
 * values are stored as given, with no null or range check, so a bad host or port only fails when
 * ConexionLDAP connects
 */
public class DatosConexionLDAP implements DatosConexion
{
    private String host;
    private int port;
    private String user_dn;
    private String secret;
    private String ds;

    /**
     * constructor de clase
     * @param hostS
     * @param portI
     * @param user_dnS
     * @param secretS 
     * @param dsS
     */
    public DatosConexionLDAP(String hostS,int portI,String user_dnS,String secretS,String dsS)
    {
        this.host=hostS;
        this.port=portI;
        this.user_dn=user_dnS;
        this.secret=secretS;
        this.ds=dsS;
    }
            
    /**
     * El host es la ip
     * @return 
     */
    @Override
    public String obtenerHost()
    {
        return this.host;
    }
    
     /**
      * PUerto para el host
      * @return 
      */
    @Override
    public int obtenerPort()
    {
        return this.port;
    }
    
    /**
     * Usuario que bajo el cual se abre una sesion LDAP
     * @return 
     */
    @Override
    public String obtenerUserDn()
    {
        return this.user_dn;
    }
    
    /**
     * Secreto del usuario
     * @return 
     */
    @Override
    public String obtenerSecret()
    {
        return this.secret;
    }
    
    /**
     * atributo dispuesto para cada sistema si necesita datos adicionales
     * @return 
     */
    @Override
    public String obtenerDs()
    {
        // both factories in ConexionLDAP set this to an empty string
        return this.ds;
    }

}
