// Stand-in for the LDAP directory that ConexionLDAP names (not part of the program): UnboundID's
// in-memory directory server, on 127.0.0.1 at the DESA port, with the DESA bind DN and secret,
// the standard schema merged with ldap/schema.ldif and the entries of stubs/directorio.ldif.
// Run: java -Dldap.desa.port=3389 -cp target/security.jar stubs/DirectorioLDAP.java
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.net.InetAddress;

import net.evritro.sso.ldap.conexion.ConexionLDAP;
import net.evritro.sso.ldap.conexion.DatosConexionLDAP;

public class DirectorioLDAP
{
    public static InMemoryDirectoryServer iniciar() throws Exception
    {
        DatosConexionLDAP datos = ConexionLDAP.obtenerDatosConexionDesarrollo();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=evritro,dc=net");
        config.addAdditionalBindCredentials(datos.obtenerUserDn(), datos.obtenerSecret());
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), datos.obtenerPort(), null));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                Schema.getSchema(DirectorioLDAP.class.getResourceAsStream("/ldap/schema.ldif"))));
        InMemoryDirectoryServer servidor = new InMemoryDirectoryServer(config);
        servidor.importFromLDIF(true, "stubs/directorio.ldif");
        servidor.startListening();
        return servidor;
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("Directorio LDAP en 127.0.0.1:" + iniciar().getListenPort());
    }
}
