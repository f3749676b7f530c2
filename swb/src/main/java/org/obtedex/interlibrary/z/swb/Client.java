/*
 * Holds one shared ZClientHelper reference, volatile so that writes are visible across threads.
 */
package org.obtedex.interlibrary.z.swb;

import org.obtedex.interlibrary.z.ZClientHelper;

public class Client {

    static volatile ZClientHelper client;
}
