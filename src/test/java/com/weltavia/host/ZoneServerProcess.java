package com.weltavia.host;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The stand-in zone server (stubs/zone-server) in a process of its own, on the port the app's
 * manifest and zone URL point at, with a copy of a data file that a test may change (the server
 * reads it again when it changes). One server serves all tests of a run.
 */
public final class ZoneServerProcess {

    public static final int PORT = 8765;
    private static Process process;
    private static Path dataFile;
    private static Path store;

    private ZoneServerProcess() {
    }

    /** Starts the server with the example data file, once; returns the data file it reads. */
    public static synchronized Path start() throws Exception {
        if (process != null && process.isAlive()) {
            return dataFile;
        }
        if (process == null && System.getProperty("zoneserver.data") != null) {
            // started from another Robolectric sandbox (a test with its own configuration) of this run
            dataFile = Paths.get(System.getProperty("zoneserver.data"));
            store = Paths.get(System.getProperty("zoneserver.store"));
            return dataFile;
        }
        // the server of the run's previous test JVM may still be letting go of the port
        for (int i = 0; i < 100 && portTaken(); i++) {
            Thread.sleep(100);
        }
        Path home = Paths.get("stubs/zone-server").toAbsolutePath();
        Path dir = Files.createTempDirectory("zoneserver");
        dataFile = dir.resolve("zone.json");
        store = dir.resolve("store");
        Files.copy(home.resolve("example-zone.json"), dataFile, StandardCopyOption.REPLACE_EXISTING);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-Dzoneserver.home=" + home, "-cp", System.getProperty("java.class.path"),
                "zoneserver.ZoneServer", dataFile.toString(), String.valueOf(PORT), store.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("localhost", PORT)) {
                System.setProperty("zoneserver.data", dataFile.toString());
                System.setProperty("zoneserver.store", store.toString());
                return dataFile;
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the zone server did not start; see " + dir.resolve("server.log"));
    }

    /**
     * Changes the data file as a user would edit theirs (e.g. adds rows to a table under "tables");
     * the server reads it again on its next request.
     */
    public static synchronized void change(java.util.function.Consumer<org.json.JSONObject> edit) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject(new String(Files.readAllBytes(start()), java.nio.charset.StandardCharsets.UTF_8));
        edit.accept(data);
        Files.write(dataFile, data.toString(1).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Files.setLastModifiedTime(dataFile, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + ++changes * 1000L));
    }

    private static int changes;

    private static boolean portTaken() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException free) {
            return false;
        }
    }

    /** The folder where the server keeps what the app sent (uploads, received operations, events). */
    public static File store() {
        return store.toFile();
    }
}
