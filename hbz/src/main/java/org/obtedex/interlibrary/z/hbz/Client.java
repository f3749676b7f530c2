package org.obtedex.interlibrary.z.hbz;

import org.obtedex.content.settings.Settings;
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
