package org.obtedex.interlibrary.z.hbz;

import org.obtedex.interlibrary.z.ZClientHelper;

/**
 * HBZ Z client.
 */
public class Client {

    /**
     * Volatile makes a client assigned in one thread visible to readers in other threads, without
     * making check-then-assign sequences atomic.
     */
    static volatile ZClientHelper client;

}
