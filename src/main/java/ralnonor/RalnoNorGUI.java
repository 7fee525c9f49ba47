/*
 * Builds the client's main window on the Swing event thread and sends user messages to a tray
 * balloon, or to the bottom status line when no tray icon could be added. A stored-file message
 * sets commentPending. A later click on the tray icon or the status line runs askComment, which
 * reads the last stored revision from the backup manager and attaches the typed text. Instances
 * come only from init, because the constructor is private. promptPassword is static and writes the
 * confirmed password to the config.
 */
package ralnonor;

import ralnonor.data.DCFile;
import ralnonor.engine.BackupManager;

import java.awt.BorderLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Client main window: drop table for one-time backups, messages in the system tray (or in a
 * status line where the desktop has no tray), password prompt and revision history.
 */
public class RalnoNorGUI extends JFrame {

    /**
     * Tray icon, null where the desktop has no tray
     */
    private TrayIcon trayIcon;
    /**
     * Status line for messages where there is no tray
     */
    final JLabel statusLine = new JLabel(" ");
    /**
     * Set from a stored file message until a comment is attached to that file
     */
    private volatile boolean commentPending;

    private RalnoNorGUI() {
        super("RalnoNor");
        // Closing the main window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().add(statusLine, BorderLayout.SOUTH);
        // The status line takes the tray icon's role for comments, so desktops without a tray can
        // still comment on a stored file.
        statusLine.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                askComment();
            }
        });
        // When no tray is supported, trayIcon stays null and display writes to statusLine instead.
        if (SystemTray.isSupported()) {
            try {
                // blank placeholder icon
                trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "RalnoNor");
                trayIcon.addActionListener(e -> askComment());
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception ex) {
                // A failed add resets the icon to null so that display falls back to the status
                // line instead of showing balloons on an icon that is not in the tray.
                trayIcon = null;
                RalnoNor.getInstance().getLog().log(Level.WARNING, null, ex);
            }
        }
        setSize(640, 480);
    }

    /**
     * Create and show the main window
     *
     * @return Window
     */
    public static RalnoNorGUI init() {
        // The one-element array lets the lambda hand out the window it builds. invokeAndWait sets
        // it before the return when init is called off the event thread. If construction throws,
        // runOnGUI only logs, and init returns null.
        final RalnoNorGUI[] gui = new RalnoNorGUI[1];
        runOnGUI(() -> {
            gui[0] = new RalnoNorGUI();
            gui[0].setVisible(true);
        });
        return gui[0];
    }

    /**
     * Build the drop table for one-time backups
     */
    public void initFileTransferHandler() {
        runOnGUI(() -> {
            // Row 0, column 0 holds the drop hint. RalnoNor's instance listens to the model, so it
            // sees each change the transfer handler makes.
            DynamicTableModel model = new DynamicTableModel(64, 4);
            model.setColumnName(0, "Location");
            model.setColumnName(1, "Size");
            model.setColumnName(2, "Date");
            model.setColumnName(3, "State");
            model.setValueAt("Drop files or folders here for one-time backup.", 0, 0);
            model.addTableModelListener(RalnoNor.getInstance());
            JTable table = new JTable(model);
            table.setFillsViewportHeight(true);
            table.setTransferHandler(new FileTransferHandler(table, model));
            getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
            // The table is added to a frame that is already visible, so it needs a new layout pass
            // to appear.
            revalidate();
        });
    }

    /**
     * Runs the task at once when already on the event thread, because invokeAndWait throws an
     * Error there. Otherwise it blocks until the task is done. Any failure, including one inside
     * the task, is logged and not passed on, so the caller cannot tell that it happened.
     */
    private static void runOnGUI(Runnable runnable) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeAndWait(runnable);
            }
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Once the flag is set, it stays set until askComment gets an answer. The tray balloon is
     * shown from the caller's thread. The status line text is changed through invokeLater, so any
     * thread may call.
     */
    private void display(final String caption, final String text, final TrayIcon.MessageType type, boolean comment) {
        if (comment) {
            commentPending = true;
        }
        if (trayIcon != null) {
            trayIcon.displayMessage(caption, text, type);
        } else {
            SwingUtilities.invokeLater(() -> statusLine.setText(caption + ": " + text));
        }
    }

    /**
     * Display a stored file message; clicking it asks for a comment
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayMsgFile(String caption, String text) {
        display(caption, text, TrayIcon.MessageType.INFO, true);
    }

    /**
     * Leaves commentPending as it is, so an earlier stored-file message can still be commented
     * after a plain one.
     */
    public void displayTrayMsg(String caption, String text) {
        display(caption, text, TrayIcon.MessageType.INFO, false);
    }

    /**
     * Display message from any thread
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayMsgSafe(String caption, String text) {
        // Same as displayTrayMsg; display already moves status-line updates onto the event thread.
        displayTrayMsg(caption, text);
    }

    public void displayTrayErr(String caption, String text) {
        display(caption, text, TrayIcon.MessageType.ERROR, false);
    }

    public void displayTrayWrn(String caption, String text) {
        display(caption, text, TrayIcon.MessageType.WARNING, false);
    }

    /**
     * Ask for a comment on the last stored file
     */
    private void askComment() {
        BackupManager manager = RalnoNor.getInstance().getManager();
        // Returns quietly when no stored-file message is pending, the manager is not yet there, or
        // nothing has been stored.
        if (!commentPending || manager == null || manager.getLastStoredRevisionFile() == null) {
            return;
        }
        String comment = JOptionPane.showInputDialog(this, "Comment for " + manager.getLastStoredRevisionFile().getSourcePath(),
                "RalnoNor comment", JOptionPane.QUESTION_MESSAGE);
        // Cancel gives null and keeps the comment pending, so the next click asks again. An empty
        // string is accepted and attached.
        if (comment != null) {
            commentPending = false;
            manager.attachCommentForLastFile(manager.getLastStoredRevisionKey(), manager.getLastStoredRevisionFile(), comment);
        }
    }

    /**
     * Ask for the backup password until a non-empty one is given, and store it
     */
    public static void promptPassword() {
        // Starts empty so the dialog shows at least once. A cancel, a close or an empty entry
        // leaves it empty and shows a fresh dialog with a new field.
        String password = "";
        while (password.isEmpty()) {
            JPasswordField field = new JPasswordField(20);
            int result = JOptionPane.showConfirmDialog(RalnoNor.gui, new Object[]{"Password for the backup encryption:", field}, "RalnoNor password",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {
                password = new String(field.getPassword());
            }
        }
        // Stored under the config key "password".
        RalnoNor.getInstance().setConfig("password", password);
    }

    /**
     * Show the revision history of a file entry; a chosen revision can be restored
     *
     * @param file Head entry
     */
    public void showListRevHistory(final DCFile file) {
        // Builds and shows the history window later on the event thread and returns at once.
        SwingUtilities.invokeLater(() -> {
            final JFrame frame = new JFrame("RalnoNor History");
            final DefaultListModel<DCFile> revisions = new DefaultListModel<>();
            // Each entry's revision key names the next older entry in the file map. For example,
            // head → K1 → entry1 → K2 → entry2 with an empty key gives the list head, entry1,
            // entry2. The walk also stops at a key the map lacks.
            Map<String, DCFile> mapFile = RalnoNor.getInstance().getLocalServerInstance().getMap(RalnoNor.RALNONOR_FILE_MAP);
            revisions.addElement(file);
            String revKey = file.getRevisionKey();
            while (revKey != null && revKey.length() > 0) {
                DCFile nextRev = mapFile.get(revKey);
                if (nextRev == null) {
                    break;
                }
                revisions.addElement(nextRev);
                revKey = nextRev.getRevisionKey();
            }
            final JList<DCFile> list = new JList<>(revisions);
            // The head is preselected, so Restore works without first picking a row.
            list.setSelectedIndex(0);
            JButton restore = new JButton("Restore...");
            restore.addActionListener(e -> {
                DCFile chosen = list.getSelectedValue();
                if (chosen == null) {
                    return;
                }
                JFileChooser chooser = new JFileChooser();
                // Proposes only the file name of the source path, in the chooser's current folder.
                chooser.setSelectedFile(new File(new File(chosen.getSourcePath()).getName()));
                if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    String[] outPath = new String[1];
                    // Runs on the event thread. outPath[0] receives the path that was written,
                    // which the success message shows.
                    boolean ok = RalnoNor.getInstance().getManager().restore(chosen,
                            chooser.getSelectedFile().getAbsolutePath(), true, true, outPath);
                    JOptionPane.showMessageDialog(frame, ok ? "Restored to " + new File(outPath[0]).getPath() : "Restore failed!",
                            "RalnoNor History", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                }
            });
            frame.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
            frame.getContentPane().add(restore, BorderLayout.SOUTH);
            frame.setSize(800, 300);
            // Centres the history window on the main window.
            frame.setLocationRelativeTo(this);
            frame.setVisible(true);
        });
    }
}
