/*
 * Service implementation that builds an LDAP-backed group lookup from the arguments passed to each
 * call.
 */
package org.obtedex.interlibrary.ldap;

import org.obtedex.interlibrary.api.InterlibraryGroup;
import org.obtedex.interlibrary.api.InterlibraryGroupArguments;
import org.obtedex.interlibrary.api.InterlibraryGroupProvider;

public class LdapInterlibraryGroupProvider implements InterlibraryGroupProvider {

    @Override
    public InterlibraryGroup getInterlibraryGroup(InterlibraryGroupArguments arguments) {
        // Nothing is cached, so each call gets a fresh instance with its own settings.
        return new LdapInterlibraryGroup(arguments);
    }
}
