/*
 * Runs a GUI client in this JVM and a server member as its own process built from server.xml, with
 * the tests in a fixed order that share state. The first test starts the server after a file is
 * already stored, and the next three check mirroring, restore from the server and chunk removal.
 * The fifth freezes the server with SIGSTOP, and the sixth relies on it still being frozen. Checks
 * on the cluster run queries on the one non-local member through a Hazelcast executor service.
 */
package ralnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ralnonor.data.DCChunk;
import ralnonor.data.DCChunkDBStore;
import ralnonor.data.DCChunkKey;
import ralnonor.data.DCFile;
import ralnonor.data.DCFileDBStore;
import ralnonor.data.DCFileKey;
import ralnonor.data.QueryChunkKey;
import ralnonor.data.QueryFindLike;
import ralnonor.engine.BackupManager;

/**
 * A GUI client in this JVM and a server member started as its own process: server, migration and
 * watchdog.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {

    private static Path serverDir;
    private static Process server;
    /**
     * Taken just before start; test 5 derives the watchdog's 60 s run times from it.
     */
    private static long clientStart;

    @BeforeAll
    static void startClient() throws Exception {
        // Turns every enabled="false" in the client template into enabled="true".
        Harness.prepare("rnserver", "enabled=\"false\"", "enabled=\"true\"");
        serverDir = Files.createDirectories(Harness.home.resolve("server"));
        // The database goes under serverDir, the member name matches the user, and the migration
        // interval drops from 300 s to 5 s so that migration shows within the waits.
        String xml = new String(Files.readAllBytes(Paths.get("server.xml")), StandardCharsets.UTF_8)
                .replace("~/RalnoNorServer", serverDir.resolve("db").toString())
                .replace("name=\"root\"", "name=\"rnserver\"").replace("<migratesec>300", "<migratesec>5");
        Files.write(serverDir.resolve("server.xml"), xml.getBytes(StandardCharsets.UTF_8));
        RalnoNor.getInstance().setConfig("password", "server-secret");
        clientStart = System.currentTimeMillis();
        Harness.start("-client", "-gui");
        Harness.awaitConsole();
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            // The server may still be frozen from test 5, so it is resumed before it is killed.
            signal("CONT");
            server.destroyForcibly().waitFor();
        }
    }

    private static void signal(String name) throws Exception {
        // Sends the signal with the system kill command on the server's pid.
        new ProcessBuilder("kill", "-" + name, Long.toString(server.pid())).start().waitFor();
    }

    private static HazelcastInstance client() {
        return RalnoNor.getInstance().getLocalServerInstance();
    }

    /**
     * Run a query on the server member.
     */
    private static <T> T onServer(Callable<T> query) throws Exception {
        // Picks the first member that is not local; with one client and one server, that is the
        // server. get() blocks for the result and passes on any failure.
        for (Member member : client().getCluster().getMembers()) {
            if (!member.localMember()) {
                return client().getExecutorService("test").submitToMember(query, member).get();
            }
        }
        throw new AssertionError("no server member");
    }

    /**
     * Wait for a condition that asks the cluster; a failing call counts as not yet.
     */
    private static void awaitServer(Callable<Boolean> condition, String what) {
        Harness.await(() -> {
            try {
                return condition.call();
            } catch (Exception ex) {
                return false;
            }
        }, 30, what);
    }

    private static List<DCFile> serverRows(String name) throws Exception {
        return onServer(new QueryFindLike(name, RalnoNor.getInstance().getNormalizedUserid("~"), 0, Long.MAX_VALUE, 10, false));
    }

    private static DCFile stored(String name) throws Exception {
        // The first match from the client's own lookup; callers use it only after findpath has
        // shown a revision, because get(0) on an empty list throws.
        return RalnoNor.getInstance().getOperations().findLikeRandom(name, false).get().get(0);
    }

    @Test
    @Order(1)
    void serverStartedLaterGetsTheStoredFilesByMigration() throws Exception {
        Path file = Harness.write("migrated.txt", "stored before the server");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        // The server starts after the file is stored, so the entry can reach it only by migration.
        server = Harness.spawn(serverDir, "-server");
        Harness.await(() -> client().getCluster().getMembers().size() == 2, 120, "server member");
        // within a migration cycle of 5 s, with room for the member start
        awaitServer(() -> serverRows("migrated.txt").size() == 1, "migrated entry");
        DCFile entry = stored("migrated.txt");
        assertNotNull(onServer(new QueryChunkKey(new DCChunkKey(entry.getChunkId(), 0).toString())));
    }

    @Test
    @Order(2)
    void backupsLandInTheServersOwnDatabaseAndArchives() throws Exception {
        Path file = Harness.write("mirrored.txt", "mirrored while the server runs");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        awaitServer(() -> serverRows("mirrored.txt").size() == 1, "mirrored entry");
        try (Stream<Path> files = Files.list(serverDir.resolve("db"))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().endsWith(".dcca")));
        }
    }

    @Test
    @Order(3)
    void restoreLoadsChunksFromTheServerWhenTheLocalCopyIsGone() throws Exception {
        Path file = Harness.write("remote.txt", "restored from the server");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        DCFile entry = stored("remote.txt");
        String chunkKey = new DCChunkKey(entry.getChunkId(), 0).toString();
        awaitServer(() -> onServer(new QueryChunkKey(chunkKey)) != null, "chunk on the server");
        // With the local chunk deleted, the local query empty and the in-memory map evicted,
        // restore has to load the chunk from the server.
        assertTrue(new DCChunkDBStore().deleteLocal(chunkKey));
        assertNull(new QueryChunkKey(chunkKey).call());
        client().<String, DCChunk>getMap(RalnoNor.RALNONOR_DATA_MAP).evictAll();

        Path target = Files.createTempDirectory("rn-remote");
        String[] outPath = new String[1];
        // restore writes the path of the restored file into outPath[0].
        assertTrue(RalnoNor.getInstance().getManager().restore(entry, target.toString(), outPath));
        assertEquals("restored from the server", Files.readString(Path.of(outPath[0])));
    }

    @Test
    @Order(4)
    void destroyedEntriesLoseTheirChunksOnEveryMember() throws Exception {
        DCFile entry = stored("mirrored.txt");
        String chunkKey = new DCChunkKey(entry.getChunkId(), 0).toString();
        // with no copy in memory no removal event goes out: a member that is not the owner
        // cleans up in its migration cycle
        client().<String, DCChunk>getMap(RalnoNor.RALNONOR_DATA_MAP).evictAll();
        RalnoNor.getInstance().getOperations().destroyFile(entry);
        awaitServer(() -> onServer(new QueryChunkKey(chunkKey)) == null, "chunk removed on the server");
    }

    @Test
    @Order(5)
    void watchdogRestartsTheBackupManagerAndWarnsWhenTheServerStopsAnswering() throws Exception {
        BackupManager first = RalnoNor.getInstance().getManager();
        // Interrupting the thread stops the backup manager; the watchdog must replace it with a
        // new, live one.
        first.interrupt();
        // the watchdog runs every 60 s from the client start
        Harness.await(() -> RalnoNor.getInstance().getManager() != first && RalnoNor.getInstance().getManager().isAlive(),
                80, "new backup manager");
        assertFalse(RalnoNor.gui.statusLine.getText().contains("disconnected"));

        // stop the server just before the next run, so that it does not answer the ping
        long next = clientStart + 60000 * ((System.currentTimeMillis() - clientStart) / 60000 + 1);
        Harness.sleep(Math.max(0, next - 8000 - System.currentTimeMillis()));
        // SIGSTOP freezes the server process, so it stays a cluster member but gives no answers.
        signal("STOP");
        Harness.await(() -> RalnoNor.gui.statusLine.getText().contains("Client currently disconnected!"), 60, "warning");
    }

    @Test
    @Order(6)
    void anEntryLoadsFromTheLocalCopyWhileTheServerDoesNotAnswer() throws Exception {
        // the server is still stopped: its answer times out
        String key = new DCFileKey(RalnoNor.getInstance().getNormalizedUserid("~"),
                Harness.source.resolve("migrated.txt").toString()).toString();
        DCFileDBStore store = new DCFileDBStore();
        store.setHi(client());
        // The load has to return the entry from the local copy even though the frozen server does
        // not answer.
        assertNotNull(store.load(key));
    }
}
