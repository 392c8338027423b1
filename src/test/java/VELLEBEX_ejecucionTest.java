/*
 * Runs each VELLEBEX_ejecucion function through its main method with a command name and one
 * semicolon-separated parameter string, captures what it prints, and checks that output along with
 * the entries left in an in-memory LDAP directory. Before each test the directory is started on a
 * free port and that port is published in the ldap.desa system properties. The test data is first
 * created through addUser, and the other functions then act on that entry.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import vellebex.VELLEBEX_ejecucion;

/** Each function run as a user calls it, against the directory stand-in of stubs/ on a free port. */
public class VELLEBEX_ejecucionTest
{
    /**
     * Branch where addUser places entries and where moveUser starts from.
     */
    private static final String PEOPLE = "ou=people,dc=evritro,dc=net";

    private InMemoryDirectoryServer servidor;

    @BeforeEach
    public void iniciarDirectorio() throws Exception
    {
        System.setProperty("ldap.desa.host", "127.0.0.1");
        // Port 0 makes the listener take any free port; the next line but one writes the real port
        // back.
        System.setProperty("ldap.desa.port", "0");
        servidor = DirectorioLDAP.iniciar();
        // The DESA connection data that later calls read must now name the port actually bound.
        System.setProperty("ldap.desa.port", String.valueOf(servidor.getListenPort()));
    }

    @AfterEach
    public void detenerDirectorio()
    {
        // Passing true also closes open client connections, so each test starts from a fresh
        // import of the LDIF.
        servidor.shutDown(true);
    }

    /**
     * Swaps System.out for a buffer and restores it in finally even if main throws. The trimmed
     * text is what the assertions compare, such as "1" or "null".
     */
    private static String ejecutar(String funcion, String parametros) throws Exception
    {
        PrintStream salida = System.out;
        ByteArrayOutputStream capturado = new ByteArrayOutputStream();
        System.setOut(new PrintStream(capturado, true));
        try
        {
            VELLEBEX_ejecucion.main(new String[] {funcion, parametros});
        }
        finally
        {
            System.setOut(salida);
        }
        return capturado.toString().trim();
    }

    /**
     * Every field of the addUser parameter string is fixed except the cedula and the mail, whose
     * effects the parameterized test varies.
     */
    private static String alta(String cedula, String mail) throws Exception
    {
        return ejecutar("addUser", "DESA;" + PEOPLE + ";Juan Perez;Perez;Juan Perez;" + cedula
                + ";jperez;1001;100;/home/jperez;/bin/bash;" + mail + ";secreto;Analista");
    }

    /**
     * Builds the userPassword value the tests expect: "{SHA256}" followed by the Base64 of the
     * SHA-256 digest of the password's bytes in the default charset.
     */
    private static String hash(String clave) throws Exception
    {
        return "{SHA256}" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(clave.getBytes()));
    }

    @Test
    public void searchUidNameDaElDnDelUid() throws Exception
    {
        alta("12345678", "jperez@evritro.net");
        assertEquals("uid=jperez," + PEOPLE, ejecutar("searchUidName", "DESA;dc=evritro,dc=net;uid;jperez"));
        // A uid with no entry prints the literal text null.
        assertEquals("null", ejecutar("searchUidName", "DESA;dc=evritro,dc=net;uid;nadie"));
    }

    @Test
    public void searchUidNumberCuentaLasEntradas() throws Exception
    {
        alta("12345678", "jperez@evritro.net");
        int hilos = Thread.activeCount();
        assertEquals("1", ejecutar("searchUidNumber", "DESA;dc=evritro,dc=net;uid;jperez"));
        assertEquals("0", ejecutar("searchUidNumber", "DESA;dc=evritro,dc=net;uid;nadie"));
        // The two calls together must not leave more live threads than were running before them.
        assertTrue(Thread.activeCount() <= hilos, "cada llamada deja abiertas una conexión y sus hilos");
    }

    /**
     * A quoted '' gives an empty string and an unquoted empty cell gives null. In the last row the
     * mail "jperez@evritro" has no dot, so no mail and no mailBox are stored. mailBox holds the
     * local part "jperez" only when the mail is kept.
     */
    @ParameterizedTest
    @CsvSource({
        "12345678, jperez@evritro.net, 12345678, jperez@evritro.net, jperez",
        "'',       jperez@evritro.net,         , jperez@evritro.net, jperez",
        "12345678, '',                 12345678,                   ,       ",
        "'',       jperez@evritro,             ,                   ,       "
    })
    public void addUserGuardaLoQueEscribeSuRama(String cedula, String mail, String cedulaGuardada, String mailGuardado,
            String mailBoxGuardado) throws Exception
    {
        assertEquals("1", alta(cedula, mail));
        SearchResultEntry entrada = servidor.getEntry("uid=jperez," + PEOPLE);
        assertEquals(cedulaGuardada, entrada.getAttributeValue("cedula"));
        assertEquals(mailGuardado, entrada.getAttributeValue("mail"));
        assertEquals(mailBoxGuardado, entrada.getAttributeValue("mailBox"));
        assertEquals("1001", entrada.getAttributeValue("uidNumber"));
        assertEquals("Analista", entrada.getAttributeValue("cargo"));
        assertEquals(hash("secreto"), entrada.getAttributeValue("userPassword"));
    }

    @Test
    public void modifyPasswordCambiaElHash() throws Exception
    {
        alta("12345678", "jperez@evritro.net");
        assertEquals("1", ejecutar("modifyPassword", "DESA;dc=evritro,dc=net;jperez;nueva"));
        assertEquals(hash("nueva"), servidor.getEntry("uid=jperez," + PEOPLE).getAttributeValue("userPassword"));
        // Changing the password of a missing uid prints an LDAPException message rather than a
        // count.
        assertTrue(ejecutar("modifyPassword", "DESA;dc=evritro,dc=net;nadie;nueva").startsWith("LDAPException"));
    }

    @Test
    public void moveUserMueveLaEntrada() throws Exception
    {
        alta("12345678", "jperez@evritro.net");
        assertEquals("1", ejecutar("moveUser", "DESA;" + PEOPLE + ";jperez;ou=retired,dc=evritro,dc=net"));
        assertEquals("12345678", servidor.getEntry("uid=jperez,ou=retired,dc=evritro,dc=net").getAttributeValue("cedula"));
        assertNull(servidor.getEntry("uid=jperez," + PEOPLE));
        // Moving a missing uid prints output that ends in -1.
        assertTrue(ejecutar("moveUser", "DESA;" + PEOPLE + ";nadie;ou=retired,dc=evritro,dc=net").endsWith("-1"));
    }
}
