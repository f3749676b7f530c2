package org.obtedex.interlibrary;

import java.io.IOException;

/**
 * Starts the hosts of stubs/hosts/ the way .ci/run and the start command do; a running host is
 * kept.
 */
public final class Hosts {

    private Hosts() {
    }

    public static void start(String... names) {
        // The three fixed arguments come first, so two names give a command of five entries.
        String[] command = new String[names.length + 3];
        command[0] = "bash";
        command[1] = "stubs/hosts/hosts.sh";
        command[2] = "start";
        System.arraycopy(names, 0, command, 3, names.length);
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("hosts did not start: " + String.join(" ", names));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared, then fails the test.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
