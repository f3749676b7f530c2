package org.obtedex.interlibrary.z.gbv;

import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.z.ZClientHelper;

/**
 * Holds one Z client helper shared by the package, with static scope.
 */
public class Client {

    /**
     * Volatile, so a helper assigned on one thread is visible to others without locking.
     */
    static volatile ZClientHelper client;

    /**
     * The catalogue's client helper, built from the settings of the first service that asks for it.
     */
    static synchronized ZClientHelper of(Settings settings) {
        if (client == null) {
            client = new ZClientHelper(settings);
        }
        return client;
    }
}
