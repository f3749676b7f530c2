package org.obtedex.interlibrary.z3950;

import org.obtedex.interlibrary.api.InterlibraryServiceProvider;

/**
 * Z39.50 interlibrary service provider.
 *
 */
public abstract class Z3950InterlibraryServiceProvider implements InterlibraryServiceProvider {

}
