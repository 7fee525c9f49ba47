/*
 * End-to-end tests that start the real client with -client and drive it as a user would: console
 * commands, Swing dialogs found on screen, and direct calls on the manager, the operations and the
 * query tasks. After each file write, the tests wait through commandUntil for output that shows
 * the expected revision. All tests share one running client and its stored data, so each uses its
 * own file names. Only the final test carries an order; JUnit gives the others a middle default
 * order, so it runs last, after console input has been ended.
 */
package ralnonor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ralnonor.data.DCChunkKey;
import ralnonor.data.DCFile;
import ralnonor.data.DCFileKey;
import ralnonor.data.QueryChunkKey;
import ralnonor.data.QueryFindLike;
import ralnonor.engine.BackupManager;
import ralnonor.engine.DCOperations;

/**
 * The console client (-client without -gui) run as a user runs it: backup, console, restore and
 * password, and the public calls of the backup manager and the operations.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientConsoleTest {

    /**
     * Typed into the second password dialog. Later it is checked against the config and searched
     * for in the stored config file.
     */
    private static final String PASSWORD = "console-secret";
    /**
     * Set once in startClient; read by the first test.
     */
    private static boolean emptyPasswordRefused;

    @BeforeAll
    static void startClient() throws Exception {
        Harness.prepare("rncons", "<maxsize>0", "<maxsize>2");
        Harness.start("-client");
        // the first start asks for the password, also without -gui
        JPasswordField first = Harness.awaitComponent(JPasswordField.class, f -> true, "password dialog");
        Harness.click("OK");
        JPasswordField second = Harness.awaitComponent(JPasswordField.class, f -> f != first, "password asked again");
        emptyPasswordRefused = second != first;
        // Swing components are changed on the event thread.
        SwingUtilities.invokeAndWait(() -> second.setText(PASSWORD));
        Harness.click("OK");
        // The console must be ready before any test sends commands.
        Harness.awaitConsole();
    }

    @Test
    void firstStartAsksForThePasswordAndKeepsItEncrypted() throws Exception {
        assertTrue(emptyPasswordRefused);
        assertEquals(PASSWORD, RalnoNor.getInstance().getConfig("password"));
        byte[] stored = Files.readAllBytes(Harness.home.resolve(".RalnoNor/config.dccg"));
        // ISO_8859_1 maps each byte to one character, so a plain ASCII copy of the password in the
        // file would be found by contains.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(PASSWORD));
    }

    @Test
    void backupStoresNewFilesMakesRevisionsOnChangeAndSkipsFilteredNames() throws Exception {
        Path file = Harness.write("doc.txt", "first");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        Harness.write("doc.txt", "second");
        String head = Harness.commandUntil("findpath " + file, "Rev.   1");
        assertTrue(head.startsWith("HEAD"), head);
        // unchanged content makes no revision
        Harness.write("doc.txt", "second");
        Harness.sleep(3000);
        assertTrue(Harness.command("findpath " + file).contains("Rev.   1"));
        String history = Harness.command("revhist 0");
        assertTrue(history.contains("1.\t---- ") && history.contains("Rev.   0"), history);
        // going back to the content of the revision before is a change too
        Harness.write("doc.txt", "first");
        Harness.commandUntil("findpath " + file, "Rev.   2");

        // Each name is expected to be filtered out. big.bin is 2,097,153 bytes, one byte past 2
        // MiB, and is expected to be left out as too large.
        for (String name : new String[]{"skip.tmp", "~skip", "$skip", ".skip", "thumbs.db"}) {
            Harness.write(name, "filtered");
        }
        Files.write(Harness.source.resolve("big.bin"), new byte[2 * 1024 * 1024 + 1]);
        // after.txt is written last. Once it is stored, the earlier writes have had time to be
        // handled, so the zero counts are not an early look.
        Path last = Harness.write("after.txt", "stored");
        Harness.commandUntil("findpath " + last, "Rev.   0");
        assertTrue(Harness.command("findlike skip").contains("Results found: 0"));
        assertTrue(Harness.command("findlike thumbs").contains("Results found: 0"));
        assertTrue(Harness.command("findlike big.bin").contains("Results found: 0"));
    }

    @Test
    void consoleCommandsFilterQueryAndFillTheRestoreList() throws Exception {
        Harness.write("console-1.txt", "one");
        Path second = Harness.write("console-2.txt", "two");
        Harness.commandUntil("findpath " + second, "Rev.   0");
        assertTrue(Harness.command("help").contains("'restoreorg'"));
        Harness.command("setlimit 1");
        // With a limit of 1, only one of the two console files comes back.
        assertTrue(Harness.command("findlike console-").contains("Results found: 1"));
        Harness.command("setlimit 10");
        assertTrue(Harness.command("setagehi 1").contains("Age modified (upper bound)"));
        assertTrue(Harness.command("finddeep console-").contains("Results found: 0"));
        // -1 clears the bound again, so later searches are not narrowed.
        Harness.command("setagehi -1");
        Harness.command("setagelo 1");
        assertTrue(Harness.command("finddeep console-").contains("Results found: 2"));
        Harness.command("setagelo -1");
        // Two results give valid indices 0 and 1 only, and "x" is no number.
        assertTrue(Harness.command("addfound 2").contains("Wrong index."));
        assertTrue(Harness.command("addfound x").contains("Wrong index."));
        assertTrue(Harness.command("addheads").contains("2 HEAD entries copied to restore list."));
        // addall after addheads still leaves two elements in the list, as the next line checks.
        assertTrue(Harness.command("addall").contains("2 entries copied to restore list."));
        assertTrue(Harness.command("list").contains("Current restore list has 2 elements."));
        assertTrue(Harness.command("remove 1").contains("Removing..."));
        // After index 1 is removed, only index 0 remains, so the second removal fails.
        assertTrue(Harness.command("remove 1").contains("Wrong index."));
        assertTrue(Harness.command("clear").contains("cleared"));
        assertTrue(Harness.command("list").contains("Current restore list has 0 elements."));
    }

    @Test
    void findpathAndFindlikeTakeNamesBeyondAscii() throws Exception {
        // A name with a non-ASCII letter must be found both by full path and by part of the name.
        Path file = Harness.write("grün.txt", "umlaut");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        assertTrue(Harness.command("findlike grün").contains("Results found: 1"));
    }

    @Test
    void restoreorgBringsTheChosenRevisionBackByteForByte() throws Exception {
        // 1.5 chunks, so the restore must join a full chunk and a partial one. Seed 7 makes the
        // content repeatable.
        byte[] revision0 = new byte[3 * BackupManager.CHUNK_SIZE / 2];
        new Random(7).nextBytes(revision0);
        Path file = Files.write(Harness.source.resolve("restore.bin"), revision0);
        Harness.commandUntil("findpath " + file, "Rev.   0");
        Files.write(file, "newer".getBytes(StandardCharsets.UTF_8));
        Harness.commandUntil("findpath " + file, "Rev.   1");
        Harness.command("revhist 0");
        // Takes entry 1 of that history, which must hold revision0's bytes for the assertion below
        // to pass. restoreorg writes it back to its original path.
        Harness.command("addfound 1");
        assertTrue(Harness.command("restoreorg").contains(" OK"));
        assertArrayEquals(revision0, Files.readAllBytes(file));
    }

    @Test
    void moveToAnotherFolderMakesARevisionOfTheNewPath() throws Exception {
        Path folder = Files.createDirectories(Harness.source.resolve("moved"));
        Path file = Harness.write("move.txt", "moving");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        Path moved = Files.move(file, folder.resolve("move.txt"));
        // The moved file gets revision 1 under its new path, and the history still shows revision
        // 0 under the old path.
        Harness.commandUntil("findpath " + moved, "Rev.   1");
        String history = Harness.command("revhist 0");
        assertTrue(history.contains("Rev.   0: " + file), history);
    }

    @Test
    void restoreChecksTheMd5AndRestoresUnderAChosenFolder() throws Exception {
        Path file = Harness.write("md5.txt", "checked content");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        DCFile stored = RalnoNor.getInstance().getOperations().findLikeRandom("md5.txt", false).get().get(0);
        BackupManager manager = RalnoNor.getInstance().getManager();
        Path target = Files.createTempDirectory("rn-restore");
        String[] outPath = new String[1];

        // A copy whose MD5 is replaced, so the check against the restored bytes fails. restore
        // must return false and leave no file at outPath[0].
        DCFile tampered = new DCFile(stored);
        tampered.setMd5("00000000000000000000000000000000");
        assertFalse(manager.restore(tampered, target.toString(), outPath));
        assertFalse(Files.exists(Path.of(outPath[0])));

        // the console's restore asks for the folder
        Harness.command("findpath " + file);
        Harness.command("addfound 0");
        // The console's restore blocks until a folder is chosen, so it runs on another thread
        // while the test approves the chooser on the event thread. The wait is capped at 60
        // seconds.
        CompletableFuture<String> restore = CompletableFuture.supplyAsync(() -> Harness.command("restore"));
        JFileChooser chooser = Harness.awaitComponent(JFileChooser.class, c -> true, "folder chooser");
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(target.toFile());
            chooser.approveSelection();
        });
        assertTrue(restore.get(60, TimeUnit.SECONDS).contains(" OK"));
        // The file is restored under target at the source path with its first character, the
        // leading separator, removed.
        assertEquals("checked content", Files.readString(target.resolve(file.toString().substring(1))));
    }

    @Test
    void findLikeKeepsToUserTimeSpanAndLimitAndHidesDeletedOnRequest() throws Exception {
        long before = System.currentTimeMillis();
        Harness.write("like-a.txt", "a");
        Path b = Harness.write("like-b.txt", "b");
        Harness.commandUntil("findpath " + b, "Rev.   0");
        DCOperations operations = RalnoNor.getInstance().getOperations();
        DCFile found = operations.findLikeRandom("like-", false).get().get(0);
        // After one of the two files is deleted, hideDeleted true finds 1 and false still finds 2.
        operations.deleteFile(found);
        assertEquals(1, operations.findLikeRandom("like-", true).get().size());
        assertEquals(2, operations.findLikeRandom("like-", false).get().size());
        assertTrue(operations.findLikeRandom("*", false).get().size() >= 2);

        String user = RalnoNor.getInstance().getNormalizedUserid("~");
        // Direct queries: another user finds nothing; a window that ends before the writes finds
        // nothing; limit 1 over two matches returns one.
        assertEquals(0, new QueryFindLike("like-", "another-user", 0, Long.MAX_VALUE, 10, false).call().size());
        assertEquals(0, new QueryFindLike("like-", user, 0, before - 1, 10, false).call().size());
        assertEquals(1, new QueryFindLike("like-", user, 0, Long.MAX_VALUE, 1, false).call().size());
    }

    @Test
    void publicCallsBackupCommentDestroyAndDeleteAll() throws Exception {
        long before = System.currentTimeMillis();
        Path outside = Files.createDirectories(Harness.home.resolve("outside"));
        Path file = Files.writeString(outside.resolve("public.txt"), "public");
        BackupManager manager = RalnoNor.getInstance().getManager();
        // A file outside the source folder is backed up on request, with 0 expected from backup.
        assertEquals(0, manager.backup(file.toString()));
        // The comment is attached through the last stored key and file, and findpath shows it
        // after " - ".
        manager.attachCommentForLastFile(manager.getLastStoredRevisionKey(), manager.getLastStoredRevisionFile(), "my note");
        assertTrue(Harness.command("findpath " + file).contains(" - my note"));

        DCOperations operations = RalnoNor.getInstance().getOperations();
        DCFile stored = operations.findLikeRandom("public.txt", false).get().get(0);
        // After destroyFile, findpath marks the entry with "****" and the query finds no chunk 0
        // of its chunk id.
        operations.destroyFile(stored);
        assertTrue(Harness.command("findpath " + file).startsWith("****"));
        assertNull(new QueryChunkKey(new DCChunkKey(stored.getChunkId(), 0).toString()).call());

        Path other = Files.writeString(outside.resolve("public-2.txt"), "other");
        assertEquals(0, manager.backup(other.toString()));
        // Both files backed up in this test since before count, the already destroyed one
        // included, so 2 is expected.
        assertEquals(2, operations.deleteAllUserFiles(before, Long.MAX_VALUE));
        assertTrue(Harness.command("findpath " + other).startsWith("****"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void endOfInputEndsTheConsoleWhileBackupsGoOn() throws Exception {
        // Once input ends, the console prints no more prompts.
        assertFalse(Harness.endInput().contains("> "));
        Path file = Harness.write("no-console.txt", "stored after the console ended");
        // The same "userid-path" key DCFileKey builds for the file map.
        String key = new DCFileKey(RalnoNor.getInstance().getNormalizedUserid("~"), file.toString()).toString();
        // Backups must go on after the console ends, so the key must appear in the file map within
        // the wait limit.
        Harness.await(() -> RalnoNor.getInstance().getLocalServerInstance().getMap(RalnoNor.RALNONOR_FILE_MAP).containsKey(key),
                30, "backup without console");
    }
}
