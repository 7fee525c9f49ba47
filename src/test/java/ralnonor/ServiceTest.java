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

import org.junit.jupiter.api.Test;

/**
 * The Windows service start through the stand-in host (job 9).
 */
class ServiceTest {

    @Test
    void serviceStartsTheServerLogsToItsFileAndEndsOnStop() throws Exception {
        Harness.prepare("rnservice");
        Path dir = Files.createDirectories(Harness.home.resolve("service"));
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
            String log = read(dir.resolve("ralnonor.log"));
            assertTrue(log.startsWith("Starting RalnoNor service"), log);
            assertTrue(log.contains("RalnoNor server running."));
            assertTrue(log.contains("Stopping RalnoNor service"));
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
