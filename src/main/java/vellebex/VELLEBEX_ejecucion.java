/*
 * Command-line entry point that runs one LDAPTools operation chosen by the first argument and
 * prints its result. The second argument holds that operation's parameters separated by
 * semicolons, which are split and passed by position. Names are matched ignoring case, and a name
 * that matches no branch prints nothing.
 */
package vellebex;

import net.evritro.sso.ldap.LDAPTools;

public class VELLEBEX_ejecucion
{

    public static void main(String[] args) throws Exception
    {
        // Both arguments are required. With fewer than two, this throws
        // ArrayIndexOutOfBoundsException before any LDAP call.
        String funcion = args[0];
        String parametros = args[1];

        String[] variables = null;
        String resultado = null;

        if (funcion.equalsIgnoreCase("searchUidNumber"))
        {
            // Needs four fields, as in "a;b;c;d". Fewer throw ArrayIndexOutOfBoundsException, and
            // extra ones are ignored.
            variables = parametros.split(";");
            resultado = LDAPTools.searchUidNumber(variables[0], variables[1], variables[2], variables[3]) + "";
            System.out.println(resultado);
        }

        if (funcion.equalsIgnoreCase("searchUidName"))
        {
            variables = parametros.split(";");
            resultado = LDAPTools.searchUidName(variables[0], variables[1], variables[2], variables[3]);
            System.out.println(resultado);
        }

        if (funcion.equalsIgnoreCase("addUser"))
        {
            variables = parametros.split(";");
            // Takes fourteen fields in order. split drops trailing empty strings, so parameters
            // ending in empty fields yield fewer elements and throw here.
            resultado = LDAPTools.addUser(variables[0], variables[1], variables[2], variables[3], variables[4], variables[5], variables[6], variables[7], variables[8], variables[9], variables[10], variables[11], variables[12], variables[13]) + "";
            System.out.println(resultado);
        }

        if (funcion.equalsIgnoreCase("modifyPassword"))
        {
            variables = parametros.split(";");
            resultado = LDAPTools.modifyPassword(variables[0], variables[1], variables[2], variables[3]) + "";
            System.out.println(resultado);
        }
        if (funcion.equalsIgnoreCase("moveUser"))
        {
            variables = parametros.split(";");
            resultado = LDAPTools.moveUser(variables[0], variables[1], variables[2], variables[3]) + "";
            System.out.println(resultado);
        }
    }
}
