/**
 * Declares the LDAP module. It needs the interlibrary API, JNDI naming and logging, and registers
 * an LDAP-backed group provider as a service.
 */
module org.obtedex.interlibrary.ldap {
    requires transitive org.obtedex.interlibrary.api;
    requires java.naming;
    requires java.logging;
    exports org.obtedex.interlibrary.ldap;
    provides org.obtedex.interlibrary.api.InterlibraryGroupProvider with
            org.obtedex.interlibrary.ldap.LdapInterlibraryGroupProvider;
}
