package org.obtedex.interlibrary.z.gbv;

import org.obtedex.interlibrary.z.ZClientHelper;

/**
 * Holds one Z client helper shared by the package, with static scope.
 */
public class Client {

    /**
     * Volatile, so a helper assigned on one thread is visible to others without locking.
     */
    static volatile ZClientHelper client;
}
