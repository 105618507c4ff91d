package com.belmenia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standins.StandInServer;

/**
 * Brings the stand-in servers (stubs/server) up before the first test, in a process of their own:
 * Robolectric installs its own security provider in this JVM, which a server here would share.
 * Surefire registers this listener.
 */
public class StandIns extends RunListener {

    /**
     * Starts the server process once for the whole run, so every test talks to the same server and
     * whatever it has stored.
     */
    @Override
    public void testRunStarted(Description description) throws Exception {
        // The child JVM gets the directory or jar that StandInServer was loaded from as its class
        // path.
        String classes = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, StandInServer.class.getName())
                .redirectErrorStream(true).start();
        // The child is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // This blocks until the child prints its first line. Stderr is merged into stdout, so a
        // startup stack trace lands in the exception message below.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("Stand-ins listening")) {
            throw new IllegalStateException("The stand-in servers did not start: " + line);
        }
    }
}
