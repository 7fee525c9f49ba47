/*
 * Drives one GUI client that the setup starts in this JVM, and every test shares that client and
 * its home folder. The setup writes a password into the config, runs main with -client -gui
 * through Harness and waits for the console prompt. Tests reach the client in two ways: they find
 * showing Swing components and act on them on the event thread, and they type console commands
 * such as findpath and read the printed answer. The drop tests push a file list through the drop
 * table's TransferHandler and poll the DynamicTableModel rows. The history test spawns a second
 * process whose -findfile request opens a window in this JVM.
 */
package ralnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GUI client (-client -gui) run as a user runs it, and a second start that hands it a
 * remote command.
 */
class GuiTest {

    /**
     * Text the model returns at row 0, column 0 while no drop is listed; the tests use it to tell
     * that the table has reset.
     */
    private static final String EMPTY_TABLE = "Drop files or folders here for one-time backup.";

    @BeforeAll
    static void startClient() throws Exception {
        // prepare sets user.home and user.name and writes client.xml, so it has to run before the
        // client is started.
        Harness.prepare("rngui");
        RalnoNor.getInstance().setConfig("password", "gui-secret");
        Harness.start("-client", "-gui");
        // Waits up to 120 s for "Type 'help'" in the captured output, so that console commands in
        // the tests get an answer.
        Harness.awaitConsole();
    }

    @Test
    void droppedFilesAreBackedUpOnceAndTheTableResets() throws Exception {
        // The drop folder lies under home, beside the source folder src that client.xml names, not
        // inside it.
        Path folder = Files.createDirectories(Harness.home.resolve("drop"));
        final Path stored = Files.writeString(folder.resolve("dropped.txt"), "dropped");
        final Path empty = Files.createFile(folder.resolve("empty.txt"));
        JTable table = Harness.awaitComponent(JTable.class, t -> t.getModel() instanceof DynamicTableModel, "drop table");
        DynamicTableModel model = (DynamicTableModel) table.getModel();
        assertEquals(EMPTY_TABLE, model.getValueAt(0, 0));
        drop(table, folder);
        // Column 3 holds the row state: the file with content must reach "O.K." and the empty file
        // shows "-"; until a row exists, state() gives null and the check fails.
        Harness.await(() -> "O.K.".equals(state(model, stored)) && "-".equals(state(model, empty)), 30, "row states");
        Harness.await(() -> EMPTY_TABLE.equals(model.getValueAt(0, 0)), 30, "table reset");
        // The findpath answer containing "Rev.   0" shows that the dropped file was stored as its
        // first revision.
        assertTrue(Harness.command("findpath " + stored).contains("Rev.   0"));
    }

    @Test
    void aSecondDropStopsTheScanOfTheFirstAndRowsAreWholeWhileTheTableIsRead() throws Exception {
        // 40 folders of 500 empty files give 20000 entries, so the scan of this drop is still
        // running when the second drop arrives.
        Path large = Files.createDirectories(Harness.home.resolve("large"));
        for (int i = 0; i < 40; i++) {
            Path sub = Files.createDirectories(large.resolve("sub" + i));
            for (int j = 0; j < 500; j++) {
                Files.createFile(sub.resolve("file" + j));
            }
        }
        Path small = Files.createDirectories(Harness.home.resolve("small"));
        final Path second = Files.writeString(small.resolve("second.txt"), "second drop");
        JTable table = Harness.awaitComponent(JTable.class, t -> t.getModel() instanceof DynamicTableModel, "drop table");
        DynamicTableModel model = (DynamicTableModel) table.getModel();
        // every cell is read on the event thread while the folder is scanned, as a repaint does
        List<Exception> errors = new CopyOnWriteArrayList<>();
        // The Timer fires on the event thread every 5 ms; any exception thrown by getValueAt while
        // rows change is collected, and the list must stay empty.
        Timer reader = new Timer(5, e -> {
            try {
                for (int row = 0; row < model.getRowCount(); row++) {
                    for (int column = 0; column < model.getColumnCount(); column++) {
                        model.getValueAt(row, column);
                    }
                }
            } catch (Exception ex) {
                errors.add(ex);
            }
        });
        reader.start();
        // the rows handed to the one-time backup, by the event that starts it
        List<Integer> backedUp = new CopyOnWriteArrayList<>();
        // Records the row count at each DELETE event, which tells how many rows the table held
        // when they were handed over.
        model.addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.DELETE) {
                backedUp.add(model.getRowCount());
            }
        });
        drop(table, large);
        // the second drop comes during the scan of the first and is taken up once that scan has ended
        ExecutorService scan = RalnoNor.getInstance().getDefaultExecutorService();
        // This is queued before the second drop, so the event thread runs waitForService on the
        // executor of the first scan before it handles the second importData.
        SwingUtilities.invokeLater(() -> RalnoNor.getInstance().waitForService(scan));
        drop(table, small);
        // Allows 60 s, because the second drop is only taken up after the large scan has ended.
        Harness.await(() -> "O.K.".equals(state(model, second)), 60, "state of the second drop");
        reader.stop();
        assertEquals(List.of(), errors);
        // Exactly one DELETE event, at a moment when the model held two rows; the large drop
        // produced none.
        assertEquals(List.of(2), backedUp);
        assertEquals(2, model.getRowCount());
        // Row 0 is the dropped folder itself; the other row is second.txt.
        assertEquals(small.toFile(), model.getValueAt(0, 0));
        Harness.await(() -> EMPTY_TABLE.equals(model.getValueAt(0, 0)), 30, "table reset");
    }

    /**
     * Imitates dropping one folder: a Transferable that offers only javaFileListFlavor with a
     * one-element list goes to the table's TransferHandler. invokeAndWait blocks until importData
     * has run, and a rejected drop fails the assertion on the event thread, which reaches the
     * caller as an InvocationTargetException.
     */
    private static void drop(JTable table, Path folder) throws Exception {
        Transferable files = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return List.of(folder.toFile());
            }
        };
        SwingUtilities.invokeAndWait(() -> assertTrue(table.getTransferHandler().importData(
                new TransferHandler.TransferSupport(table, files))));
    }

    /**
     * Returns column 3 of the first row whose column 0 equals the file, or null when no row
     * matches yet.
     */
    private static Object state(DynamicTableModel model, Path file) {
        for (int row = 0; row < model.getRowCount(); row++) {
            if (file.toFile().equals(model.getValueAt(row, 0))) {
                return model.getValueAt(row, 3);
            }
        }
        return null;
    }

    @Test
    void storedFileMessageTakesAComment() throws Exception {
        JLabel status = RalnoNor.gui.statusLine;
        List<String> shown = new CopyOnWriteArrayList<>();
        // Keeps every text the status line is given, so a message that is soon replaced is still
        // seen.
        status.addPropertyChangeListener("text", e -> shown.add((String) e.getNewValue()));
        Path file = Harness.write("commented.txt", "to comment");
        String message = "Stored file - click to comment: " + file;
        Harness.await(() -> shown.contains(message), 30, "stored file message");
        // A synthetic single click at (1,1), posted with invokeLater so that the test thread stays
        // free to look for the dialog the click opens.
        SwingUtilities.invokeLater(() -> status.dispatchEvent(
                new MouseEvent(status, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
        // The comment input is the text field that sits inside a JOptionPane.
        JTextField input = Harness.awaitComponent(JTextField.class,
                f -> SwingUtilities.getAncestorOfClass(JOptionPane.class, f) != null, "comment dialog");
        SwingUtilities.invokeAndWait(() -> input.setText("gui comment"));
        Harness.click("OK");
        // The comment shows in the findpath answer after " - ".
        Harness.commandUntil("findpath " + file, " - gui comment");
    }

    @Test
    void secondStartShowsTheHistoryOfAFileAndRestoresARevision() throws Exception {
        Path file = Harness.write("history.txt", "revision 0");
        Harness.commandUntil("findpath " + file, "Rev.   0");
        Harness.write("history.txt", "revision 1");
        Harness.commandUntil("findpath " + file, "Rev.   1");

        // The second start has to exit with 0; the history window with both revisions then appears
        // in this JVM.
        assertEquals(0, Harness.spawn(Harness.home, "-client", "-findfile:" + file).waitFor());
        JList<?> history = Harness.awaitComponent(JList.class, l -> l.getModel().getSize() == 2, "history window");
        // Index 1 holds the older revision, as the restored content "revision 0" confirms.
        SwingUtilities.invokeAndWait(() -> history.setSelectedIndex(1));
        Harness.click("Restore...");
        JFileChooser chooser = Harness.awaitComponent(JFileChooser.class, c -> true, "file chooser");
        Path target = Harness.home.resolve("restored.txt");
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(target.toFile());
            chooser.approveSelection();
        });
        Harness.awaitComponent(JLabel.class, l -> ("Restored to " + target).equals(l.getText()), "restore message");
        Harness.click("OK");
        assertEquals("revision 0", Files.readString(target));

        // A path that was never written has no revision, so the client shows the not-found message
        // instead of a history.
        assertEquals(0, Harness.spawn(Harness.home, "-client", "-findfile:" + new File(Harness.home.toFile(), "unknown")).waitFor());
        Harness.awaitComponent(JLabel.class, l -> "No revision found for selected file!".equals(l.getText()), "not found message");
        Harness.click("OK");
    }
}
