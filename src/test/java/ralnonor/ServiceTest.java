package ralnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Windows service start through the stand-in host.
 */
class ServiceTest {

    @BeforeAll
    static void home() throws Exception {
        Harness.prepare("rnservice");
    }

    @Test
    void serviceStartsTheServerLogsToItsFileAndEndsOnStop() throws Exception {
        Path dir = Files.createDirectories(Harness.home.resolve("service"));
        String log = runUntilStopped(dir);
        assertTrue(log.startsWith("Starting RalnoNor service"), log);
        assertTrue(log.contains("RalnoNor server running."));
        assertTrue(log.contains("Stopping RalnoNor service"));
    }

    @Test
    void aLogThatCannotBeOpenedLeavesTheOutputOnTheConsole() throws Exception {
        Path dir = Files.createDirectories(Harness.home.resolve("nolog"));
        // a folder that is not empty stands where the log would be
        Files.createFile(Files.createDirectories(dir.resolve("ralnonor.log")).resolve("kept"));
        runUntilStopped(dir);
        assertTrue(read(dir.resolve("process.log")).contains("Stopping RalnoNor service"));
    }

    /**
     * Start the service in the folder, send the stop request once its server runs, and return the
     * log it wrote.
     */
    private static String runUntilStopped(Path dir) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("server.xml")), StandardCharsets.UTF_8)
                .replace("~/RalnoNorServer", dir.resolve("db").toString()).replace("name=\"root\"", "name=\"rnservice\"");
        Files.write(dir.resolve("server.xml"), xml.getBytes(StandardCharsets.UTF_8));
        Process service = Harness.spawn(dir, "org.boris.winrun4j.ServiceHost", RalnoNor.class.getName());
        try {
            // the log is written out when the service stops; the server's databases show its start
            Harness.await(() -> Files.exists(dir.resolve("db/docucastchunks.mv.db")), 120, "server databases");
            Harness.sleep(10000);
            try (OutputStream in = service.getOutputStream()) {
                in.write("stop\n".getBytes(StandardCharsets.UTF_8));
            }
            assertTrue(service.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, service.exitValue());
            return read(dir.resolve("ralnonor.log"));
        } finally {
            service.destroyForcibly();
        }
    }

    private static String read(Path file) {
        try {
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            return "";
        }
    }
}
