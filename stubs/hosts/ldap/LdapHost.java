/*
 * The LDAP host of the tests and the start command: the UnboundID in-memory directory server on
 * 127.0.0.1, loaded with our sample groups. Not part of the program.
 * Usage: java -cp CLASSPATH LdapHost.java PORT LDIF
 */
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapHost {

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=interlibrary,dc=test");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, args[1]);
        server.startListening();
        System.out.println("LDAP host listening on 127.0.0.1:" + args[0]);
    }
}
