/*
 * Accepts files dropped onto a JTable and fills its DynamicTableModel with one row per file or
 * folder, walking folders recursively in a background task. Rows are written on the Swing event
 * thread in the order the scan posts them, with tableIndex as the next free row. A new drop
 * interrupts the previous scan, waits on the default executor and clears the table before scanning
 * again. Change events fire after each dropped folder and once at the end.
 */
package ralnonor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileSystemView;

/**
 * TransferHandler importing dropped files into the table.
 */
public class FileTransferHandler extends TransferHandler {
    private JTable table;
    private DynamicTableModel dm;
    /**
     * Next free row; it is changed only inside event-thread tasks.
     */
    private int tableIndex;
    /**
     * Sum of file lengths in bytes added since the last clear.
     */
    private long totalSize;
    private ArrayList<File> initial = new ArrayList<>();
    private Thread scanThread;
    private FileSystemView view;
    /**
     * df and date are single shared instances, touched only inside event-thread tasks.
     */
    private static DateFormat df = DateFormat.getDateInstance();
    private static Date date = new Date();

    public FileTransferHandler(JTable table, DynamicTableModel dm) {
        this.table = table;
        this.dm = dm;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        // No import while this instance is an active sink
        if (RalnoNor.getInstance().isActiveSink()) {
            return false;
        }
        // Only a list of files is accepted; other drops, such as plain text, are refused.
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean importData(TransferSupport support) {
        Transferable t = support.getTransferable();
        List fileList = null;

        try {
            // The flavor yields a List of File; a failure in reading or importing it is logged and
            // reported as a failed import.
            fileList = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
            initialImport(fileList);
            return true;
        } catch (Exception e) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, e);
            return false;
        }
    }

    /**
     * Called from DROP action.
     */
    public void initialImport(List fileList) {
        view = FileSystemView.getFileSystemView();

        // The scan of an earlier drop is stopped and waited for. The table is then cleared on the
        // event thread, after the rows that scan has handed on.
        if (scanThread != null) {
            scanThread.interrupt();
        }
        RalnoNor.getInstance().waitForService(RalnoNor.getInstance().getDefaultExecutorService());
        SwingUtilities.invokeLater(this::clearTable);
        initial.clear();

        for (int i = 0; i < fileList.size(); i++) {
            File next = (File) fileList.get(i);
            initial.add(next);
        }

        // scanThread is handed to executeDefault rather than started, and its isInterrupted()
        // checks read the flag that the next drop's interrupt() sets.
        scanThread = new Thread("Scan") {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < fileList.size(); i++) {
                        File next = (File) fileList.get(i);
                        // Plain files give one row; folders give a row and then rows for their
                        // contents; entries that are neither, such as missing paths, are skipped.
                        if (next.isFile()) {
                            addTable(next);
                        } else if (next.isDirectory()) {
                            addTable(next);
                            try {
                                scanDir(next);
                                if (isInterrupted()) {
                                    return;
                                }
                                // After each dropped folder, listeners get an INSERT event over
                                // rows 0 to getRowCount()-1, with the count read when the event
                                // task runs.
                                SwingUtilities.invokeLater(() -> dm.fireTableChanged(new TableModelEvent(dm, 0, dm.getRowCount() - 1, 0, TableModelEvent.INSERT)));
                            } catch (Exception e) {
                                RalnoNor.getInstance().getLog().log(Level.SEVERE, null, e);
                            }
                        }
                    }
                    // The final change event is fired on the event thread, after the rows, unless a
                    // later drop has stopped this scan by then.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (!isInterrupted()) {
                                dm.fireTableChanged(new TableModelEvent(dm, 0, dm.getRowCount() - 1, 0, TableModelEvent.ALL_COLUMNS));
                            }
                        }
                    });
                } catch (Exception e) {
                    RalnoNor.getInstance().getLog().log(Level.SEVERE, null, e);
                }

            }
        };
        RalnoNor.getInstance().executeDefault(scanThread);
    }

    private void clearTable() {
        totalSize = 0;
        tableIndex = 0;
        dm.clear();
    }

    /**
     * Add file to table.
     */
    private void addTable(File next) {
        // The length is read on the scan thread, so file system calls stay off the event thread;
        // folders count as 0 bytes.
        double length = next.isDirectory() ? 0 : next.length();
        // The row is written on the event thread, all columns at once, so no read sees part of it.
        // Columns: 0 file, 1 formatted size, 2 date, 3 status.
        SwingUtilities.invokeLater(() -> {
            table.setValueAt(next, tableIndex, 0);

            totalSize += length;
            // A 1234-byte file shows as 1,234 in a locale that groups digits with commas.
            table.setValueAt(NumberFormat.getInstance().format(length), tableIndex, 1);
            date.setTime(next.lastModified());
            table.setValueAt(df.format(date), tableIndex, 2);
            table.setValueAt("Pending", tableIndex, 3);
            tableIndex++;
        });
    }

    private void scanDir(File dir) {
        // Passing false turns off file hiding, so hidden entries are listed too; a null result,
        // such as for an unreadable folder, adds nothing.
        File[] list = view.getFiles(dir, false);
        if (list != null) {
            for (File nextFile : list) {
                if (nextFile != null && nextFile.isDirectory()) {
                    addTable(nextFile);
                    // Once interrupted, the walk stops descending, though every entry of the
                    // folder being listed still gets a row.
                    if (!scanThread.isInterrupted()) {
                        scanDir(nextFile);
                    }
                } else {
                    addTable(nextFile);
                }
            }
            // Queued after this level's addTable tasks, so the row count it sets covers every row
            // written so far.
            SwingUtilities.invokeLater(() -> dm.setRowSize(tableIndex));
        }
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Returning null offers nothing for dragging out of the table; this handler only imports.
        return null;
    }
}
