/*
 * Starts the program as a Windows service, a standalone server or a client, and holds the shared
 * state that other parts reach through the singleton from getInstance. Server start builds one
 * Hazelcast instance per configured user id, each with a file metadata map and a chunk data map
 * written through to H2 databases, and attaches entry listeners to both maps. Client start first
 * builds a local instance for the current user, then a source watcher, a backup manager thread and
 * a watchdog that pings other cluster members and revives the manager. A loopback socket allows
 * one client per OS user: a second launch forwards its arguments to the first and exits. Small
 * user settings are kept as a serialized map inside a password-protected archive in the home
 * directory, and tray notices appear only when a GUI exists.
 */
package ralnonor;

import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import ralnonor.data.DCChunkDBStore;
import ralnonor.data.DCFile;
import ralnonor.data.DCFileDBStore;
import ralnonor.data.DCFileKey;
import ralnonor.data.QueryPing;
import ralnonor.engine.BackupManager;
import ralnonor.engine.ClientConfigurationManager;
import ralnonor.engine.DCChunkEventListener;
import ralnonor.engine.DCFileEventListener;
import ralnonor.engine.DCOperations;
import ralnonor.engine.FileSystemEvent;
import ralnonor.engine.SourceConfiguration;
import ralnonor.engine.SourceWatcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

/**
 * RalnoNor File Revision & Backup System
 *
 * @brief Main class and command-line handling
 */
public class RalnoNor extends AbstractService implements TableModelListener {

    /**
     * Hazelcast file meta map name
     */
    public static final String RALNONOR_FILE_MAP = "ralnonor_file";
    /**
     * Hazelcast file chunk map name
     */
    public static final String RALNONOR_DATA_MAP = "ralnonor_data";
    /**
     * Program version
     */
    public static final String VERSION = "1.1_00";
    /**
     * Program text info
     */
    public static final String RALNONOR_INFO = "RalnoNor File Revision & Backup System v" + VERSION + ", (C) 2015 Sample-Works\n";
    /**
     * Program text help
     */
    public static final String RALNONOR_HELP = "Please define the mode: -server or -client. Add -gui for client GUI mode.";
    /**
     * Program text console info
     */
    public static final String RALNONOR_HELP_CONSOLE = "Type 'help' for list of console commands, 'exit' will return.";
    /**
     * Days to milliseconds
     */
    public static final long DAYS_TO_MILLIS = 86400000L;
    /**
     * Console limit of search result entries
     */
    public static final long LIMIT_RESULTS = 10;
    /**
     * Port for single instance check (added by user.name)
     */
    public static final int SINGLE_INSTANCE_PORT = 16384;
    /**
     * Management instance
     */
    private static RalnoNor instance;

    /**
     * Loopback server socket of the running client; holding its port marks that a client for this
     * OS user is already up. Closing it in shutdownExit makes the listener thread's accept fail,
     * after which that loop sees the socket closed and ends.
     */
    private static ServerSocket socket;

    /**
     * Cache of the stored user settings. It stays null until getConfig or setConfig first loads
     * it, is then kept in memory, and is rewritten in full on each setConfig.
     */
    private Map<String, String> currentConfig;

    public Logger getLog() {
        return log;
    }

    /**
     * Hazelcast instances
     */
    protected Map<String, HazelcastInstance> serverInstances = new HashMap<>();
    /**
     * Default lower boundary time stamp for search
     */
    protected long timeMillisLo = 0;
    /**
     * Default upper boundary time stamp for search
     */
    protected long timeMillisHi = Long.MAX_VALUE;
    /**
     * Limit of results
     */
    protected long limitRes = LIMIT_RESULTS;
    /**
     * Backup manager
     */
    protected BackupManager manager;
    /**
     * Executor service for default action
     */
    protected ExecutorService executorService;
    /**
     * Client configuration path
     */
    protected String clientConfigPath;
    /**
     * Local server user name (clear)
     */
    protected String localServerKey;
    /**
     * GUI instance
     */
    protected static RalnoNorGUI gui;
    /**
     * Client configuration
     */
    protected static ClientConfigurationManager clientConfig;
    /**
     * Server modus indicator
     */
    protected boolean server;
    /**
     * Client modus indicator
     */
    protected boolean client;
    /**
     * Local mode (both server / client in one instance)
     */
    protected boolean localServer;
    /**
     * Java logger
     */
    private static final Logger log = Logger.getLogger(RalnoNor.class.getName());
    /**
     * Configuration number for encryption
     */
    private static long configNumber = 2023491210808355L;
    /**
     * Source for file meta database (outside Hazelcast)
     */
    protected JdbcPooledConnectionSource connectionSourceFile;
    /**
     * Source for chunk meta database (outside Hazelcast)
     */
    protected JdbcPooledConnectionSource connectionSourceChunk;
    /**
     * Console instance
     */
    private static DCConsole console;
    /**
     * Internal operations interface
     */
    private DCOperations operations;
    /**
     * Sink operation active flag
     */
    private boolean isActiveSink;
    /**
     * Watch dog task scheduler
     */
    private ScheduledExecutorService watchDogScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Get class instance
     *
     * @return Object instance
     */
    public static RalnoNor getInstance() {
        // Created lazily on first call. main, serviceMain and the instance listener thread all go
        // through here, so every caller shares the same fields, such as the Hazelcast instances,
        // the backup manager and the mode flags.
        if (instance == null) {
            instance = new RalnoNor();
        }
        return instance;
    }

    /**
     * Check if argument starting with prefix exists
     *
     * @param args Arguments
     * @param arg Checkstring
     * @param outArg Optional out-array for argument
     * @return TRUE if an argument with the prefix was found
     */
    public static boolean hasArgPrefix(String[] args, String arg, String[] outArg) {
        // Arguments are checked in order and the first one that starts with the prefix wins. For
        // {"-client", "-findfile:a.txt"} and prefix "-findfile:", outArg[0] becomes
        // "-findfile:a.txt" and true is returned. Since this is a prefix match, "-serverX" also
        // counts as "-server". An empty array returns false and leaves outArg untouched.
        for (String arg1 : args) {
            if (arg1.startsWith(arg)) {
                if (outArg != null) {
                    outArg[0] = arg1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Windows service entry point
     *
     * @param args Arguments from Service Wrapper
     * @return Return code
     * @throws ServiceException
     */
    @Override
    public int serviceMain(String[] args) throws ServiceException {
        // On service start the previous ralnonor.log in the working directory is deleted, so each
        // run begins with a fresh log; the writer then opens the file in append mode.
        PrintWriter logWriter = null;
        try {
            if (Files.exists(Paths.get("ralnonor.log"))) {
                Files.delete(Paths.get("ralnonor.log"));
            }
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter("ralnonor.log", true)));
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        // Where the log cannot be opened, output stays on standard output.
        final PrintWriter pw = logWriter != null ? logWriter : new PrintWriter(System.out);
        // Polls the inherited shutdown flag every 2 seconds after an initial 2 second delay. Once
        // the flag is set, the log is closed and the JVM exits, which also runs the shutdown hook
        // added by initServer. The Timer thread is not a daemon, so it keeps the process alive
        // after serviceMain returns.
        Timer serviceThread = new Timer();
        serviceThread.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (shutdown) {
                        System.out.println("Stopping RalnoNor service");
                        pw.close();
                        System.exit(0);
                    }
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                }
            }
        }, 2000, 2000);

        // Both replacement streams forward every byte or byte range to the same writer, so
        // standard output and error end up interleaved in one log. Byte ranges are decoded with
        // the platform default charset, while single bytes are cast straight to char.
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                pw.append((char) b);
            }

            @Override
            public void write(byte b[], int off, int len) throws IOException {
                pw.append(new String(b, off, len));
            }

            @Override
            public void write(byte b[]) throws IOException {
                pw.append(new String(b, 0, b.length));
            }
        };
        OutputStream err = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                pw.append((char) b);
            }

            @Override
            public void write(byte b[], int off, int len) throws IOException {
                pw.append(new String(b, off, len));
            }

            @Override
            public void write(byte b[]) throws IOException {
                pw.append(new String(b, 0, b.length));
            }
        };
        // Autoflush is on, so each println is pushed through to the log writer at once rather than
        // waiting for a buffer to fill.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        RalnoNor dc = RalnoNor.getInstance();
        // initServer(false) needs server.xml in the working directory; without it nothing is
        // started. This method still returns 0 at once, and the timer keeps the service running
        // until shutdown is signalled.
        if (!shutdown) {
            System.out.println("Starting RalnoNor service");
            dc.initServer(false);
        }
        return 0;
    }

    /**
     * Restart local client GUI
     */
    public void restartClientGUI() {
        // The socket is closed before the new process starts, so the new client can bind the
        // single-instance port instead of handing its arguments back to this one. exec only
        // launches the command and does not wait for it; this JVM then exits.
        shutdownExit();
        try {
            Runtime.getRuntime().exec("RalnoNorW -client -gui");
        } catch (IOException ex) {
            getLog().log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

    /**
     * Exit and cleanup
     *
     */
    private void shutdownExit() {
        // Releases the single-instance port and unmounts all TrueZIP archives so that pending
        // archive writes reach disk. Any failure is only logged, so the exit that follows in the
        // callers still goes ahead.
        try {
            if (socket != null && socket.isBound()) {
                socket.close();
            }
            TVFS.umount();
        } catch (Exception ex) {
            getLog().log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Main
     *
     * @param args Arguments
     */
    public static void main(final String[] args) {
        
        // Force IPv4 stack
        System.setProperty("java.net.preferIPv4Stack", "true");
        
        // Instance
        final RalnoNor dc = RalnoNor.getInstance();

        // Mode flags come from prefix matches. When both -server and -client are given, the server
        // branch below wins, while the single-instance check still runs because it reads only the
        // client flag.
        dc.setServer(hasArgPrefix(args, "-server", null));
        dc.setClient(hasArgPrefix(args, "-client", null));

        // Single client instance check
        if (dc.isClient()) {
            // The port is 16384 plus the OS user name's hash modulo 1024. Java's % keeps the sign
            // of the hash, so the offset lies between -1023 and 1023 and the port between 15361
            // and 17407. For example, a hash of 2050 gives 16384 + 2 = 16386, and a hash of -2050
            // gives 16382. Different users on one machine thus usually get separate ports.
            final int port = SINGLE_INSTANCE_PORT + (System.getProperty("user.name").hashCode() % 1024);
            try {
                socket = new ServerSocket(port, 1, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
                (new Thread("Instance") {
                    @Override
                    public void run() {
                        // Each connection carries one serialized String[] of launch arguments. The
                        // loop keeps serving until the socket is closed, and an error on one
                        // connection is logged without ending the loop.
                        while (!socket.isClosed()) {
                            try {
                                Socket incomingClientSocket = socket.accept();
                                String[] params = null;
                                try (ObjectInputStream ois = new ObjectInputStream(incomingClientSocket.getInputStream()) {
                                    @Override
                                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                        String className = desc.getName();
                                        // Only String[] and String are admitted. Any other class
                                        // named in the stream is rejected before it is loaded, and
                                        // the connection ends in the logged exception.
                                        if (!String[].class.getName().equals(className) && !String.class.getName().equals(className)) {
                                            throw new InvalidClassException(className, "Unexpected class in instance parameters");
                                        }
                                        return super.resolveClass(desc);
                                    }
                                }) {
                                    params = (String[]) ois.readObject();
                                }
                                // Runs on this listener thread, not on the thread that launched
                                // the client.
                                dc.checkRemoteCommands(params);
                            } catch (Exception ex) {
                                dc.getLog().log(Level.SEVERE, "Error listening for instance connections", ex);
                            }
                        }

                    }
                }).start();
            } catch (BindException e) {
                // Another client of this user owns the port. The arguments, such as a -findfile:
                // request, are sent to it, and this process exits with 0, or with 1 if sending
                // fails.
                Logger.getLogger(RalnoNor.class.getName()).log(Level.INFO, "Client instance found, sending parameters...");
                try {
                    Socket outgoingClientSocket = new Socket(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port);
                    try (ObjectOutputStream oos = new ObjectOutputStream(outgoingClientSocket.getOutputStream())) {
                        oos.writeObject(args);
                        oos.flush();
                    }
                } catch (Exception ex) {
                    dc.getLog().log(Level.SEVERE, "Error in single instance client socket.", ex);
                    System.exit(1);
                }
                System.exit(0);
            } catch (IOException e) {
                // Any socket error other than a taken port ends the process with code 1.
                dc.getLog().log(Level.SEVERE, "Error in single instance server socket.", e);
                System.exit(1);
            }
        }

        /**
         * Switch on GUI for client
         */
        if (hasArgPrefix(args, "-gui", null)) {
            // The GUI is created before either mode starts, so checkRemoteCommands and the tray
            // methods can reach the static gui field. Without -gui the field stays null and the
            // tray calls do nothing.
            gui = RalnoNorGUI.init();
        }

        System.out.println(RALNONOR_INFO);

        if (dc.isServer()) {
            System.out.println("Initializing server mode, please wait...");
            dc.initServer(false);
        } else if (dc.isClient()) {
            // Client mode starts its own local instance first. initServer(true) creates
            // clientConfig, localServerKey and the local Hazelcast instance, and initClient and
            // its watchdog read all three, so this order must stay.
            System.out.println("Initializing server mode, please wait...");
            dc.initServer(true);
            System.out.println("Initializing client / console mode, please wait...");
            dc.initClient(args);
            if (hasArgPrefix(args, "-gui", null)) {
                gui.initFileTransferHandler();
            }
            try {
                // The console is started last, after all client setup; an IOException from it is
                // only logged.
                console = new DCConsole(dc);
                console.startConsole();
            } catch (IOException ex) {
                dc.getLog().log(Level.SEVERE, null, ex);
            }
        } else {
            // Neither flag was given, so only the usage text is printed and nothing starts.
            System.out.println(RALNONOR_HELP);
        }
    }

    /**
     * Encode / decode every path being stored
     * 
     * @param filePath Original path
     * @return Changed path
     */
    public String encodeDocuPath(String filePath) {
        // Returns the path unchanged, so file-map keys built in checkRemoteCommands use the plain
        // path.
        return filePath;
    }

    /**
     * Encode / decode every path being stored
     * 
     * @param filePath Original path
     * @return Changed path
     */
    public String decodeDocuPath(String filePath) {
        // Also returns the path unchanged.
        return filePath;
    }

    /**
     * Execute incoming remote commands
     *
     * @param params Command Line params of other instance
     */
    private void checkRemoteCommands(String[] params) {
        // Check -findfile command
        String[] outArg = new String[1];
        // Only -findfile: is handled here; every other argument is ignored.
        if (hasArgPrefix(params, "-findfile:", outArg)) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.INFO, "Received remote command: " + outArg[0]);
            // The path is everything after the first colon, so Windows drive letters survive:
            // -findfile:C:\docs\a.txt gives C:\docs\a.txt.
            String filePath = outArg[0].substring(outArg[0].indexOf(':') + 1);
            boolean found = true;
            if (gui != null) {
                // The key pairs the UUID form of the configured user id with the path. The same
                // user id always yields the same UUID, so the key does not change between runs.
                // The lookup uses the local instance, which only client mode creates.
                String defaultFileKey = (new DCFileKey(getNormalizedUserid(getClientConfig().getString("userid")),
                        encodeDocuPath(filePath)).toString());
                // Because a map store is enabled for this map, a get that misses in memory can
                // load the entry from the H2 database.
                Map<String, DCFile> mapFile = getLocalServerInstance().getMap(RALNONOR_FILE_MAP);
                DCFile cf = mapFile.get(defaultFileKey);
                // Only a head entry opens the history view. A missing entry, a non-head entry, or
                // running without a GUI all show the "No revision found" dialog instead.
                if (cf != null && cf.isHead()) {
                    gui.showListRevHistory(cf);
                } else {
                    found = false;
                }
            } else {
                found = false;
            }
            if (!found) {
                JOptionPane.showMessageDialog(null, "No revision found for selected file!",
                        "RalnoNor History", JOptionPane.INFORMATION_MESSAGE);

            }
        }

    }

    /**
     * Cleanup Java default memory
     */
    public void cleanupMemory() {
        // Cleanup JRE memory
        Runtime rt = Runtime.getRuntime();
        // gc is requested only when less than 10% of the current heap is free. 5 MB free of 100 MB
        // gives 0.05 and triggers it; 20 MB free gives 0.2 and does not. totalMemory is the
        // current heap size, not the maximum heap.
        double ratio = (double) rt.freeMemory() / rt.totalMemory();
        if (ratio < 0.1) {
            rt.gc();
        }
    }

    /**
     * Get SQL connection for files DB
     *
     * @return Connection
     */
    public ConnectionSource getConnectionSourceFiles() {
        return connectionSourceFile;
    }

    /**
     * Get SQL connection for chunk data DB
     *
     * @return Connection
     */
    public ConnectionSource getConnectionSourceChunks() {
        return connectionSourceChunk;
    }

    /**
     * Return RalnoNor client configuration
     *
     * @return Configuration
     */
    public XMLConfiguration getClientConfig() {
        // The file at clientConfigPath is parsed anew on every call, so edits on disk show up at
        // once. If construction fails, the error is logged and null is returned.
        XMLConfiguration config = null;
        try {
            config = new XMLConfiguration(clientConfigPath);
        } catch (Exception ex) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return config;
    }

    /**
     * Return RalnoNor client configuration
     *
     * @return Configuration
     */
    public ClientConfigurationManager getClientConfigManager() {
        return clientConfig;
    }

    /**
     * Return RalnoNor Server configuration (server.xml)
     *
     * @return Configuration
     */
    public XMLConfiguration getServerConfig() {
        // server.xml is read from the working directory. The method returns null when the file is
        // absent, which initServer(false) takes as nothing to start and initEvents as a reason to
        // use its default cycle.
        if (!Files.exists(Paths.get("server.xml"))) {
            return null;
        }
        XMLConfiguration config = null;
        try {
            config = new XMLConfiguration("server.xml");
        } catch (Exception ex) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return config;
    }

    /**
     * Get max size percent of backup directory in relation to free disk space
     *
     * @return Percentage
     */
    public double getMaxSizePercent() {
        // Local mode reads the client settings; otherwise the maxsizepercent key of server.xml is
        // used.
        if (isLocalServer()) {
            return clientConfig.getMaxSizePercent();
        } else {
            return getServerConfig().getDouble("maxsizepercent");
        }
    }

    /**
     * Get local DB storage path for server
     *
     * @return Path
     */
    public String getDBPath() {
        // The source is chosen the same way: the client settings in local mode, otherwise the
        // dbpath key of server.xml.
        String dbPath = null;
        if (isLocalServer()) {
            dbPath = clientConfig.getDbPath();
        } else {
            dbPath = getServerConfig().getString("dbpath");
        }
        String homePath = System.getProperty("user.home");
        // Every ~ becomes the home directory, and both slash kinds become the platform separator.
        // With home /home/u on Linux, ~/data\db becomes /home/u/data/db.
        dbPath = dbPath.replace("~", homePath).replace('/', File.separatorChar).replace('\\', File.separatorChar);
        return dbPath;
    }

    /**
     * Server initialization
     *
     * @param local Local server flag
     */
    private void initServer(boolean local) {
        Logger.getLogger(RalnoNor.class.getName()).log(Level.INFO, "Starting RalnoNor server...");
        Logger.getLogger(RalnoNor.class.getName()).log(Level.INFO, "Server is local: " + local);

        // Force IPv4 stack
        System.setProperty("java.net.preferIPv4Stack", "true");
        // Faster partition healer
        System.setProperty("hazelcast.merge.first.run.delay.seconds", "30");
        // Shorter merge delays, 30 s for the first run and then every 10 s, let split Hazelcast
        // clusters rejoin sooner. These are system properties, so they must be set before the
        // instances below are created.
        System.setProperty("hazelcast.merge.next.run.delay.seconds", "10");

        // Set before anything else, because getMaxSizePercent, getDBPath and
        // getLocalServerInstance all branch on it.
        localServer = local;
        /**
         * Localhost initialization
         */
        try {
            if (local) {
                // clientConfig must be loaded first, because getDBPath reads its dbpath in local
                // mode.
                clientConfig = new ClientConfigurationManager();
                clientConfig.load();
                // Pooled connections to two H2 databases under the DB path, one for file metadata
                // and one for chunk metadata. Both are opened before the Hazelcast instance
                // starts.
                connectionSourceFile = new JdbcPooledConnectionSource("jdbc:h2:" + getDBPath() + File.separator + "docucastfiles;");
                connectionSourceChunk = new JdbcPooledConnectionSource("jdbc:h2:" + getDBPath() + File.separator + "docucastchunks;");
                clientConfigPath = clientConfig.manageClientConfigPath();
                // The clear user id, with ~ replaced but not turned into a UUID, names both the
                // cluster group and the serverInstances key, so getLocalServerInstance can find
                // the instance later.
                String name = getNormalizedClearUserid(getClientConfig().getString("userid"));
                localServerKey = name;
                Config cfg = createInstanceConfiguration(clientConfig.getConfig());

                MapStoreConfig mapStoreCfgFile = new MapStoreConfig();
                DCFileDBStore fileDBStore = new DCFileDBStore();
                mapStoreCfgFile.setImplementation(fileDBStore).setEnabled(true);
                // A write delay of 0 makes the map store write-through: each put reaches the store
                // before the call returns, instead of being batched.
                mapStoreCfgFile.setWriteDelaySeconds(0);
                cfg.getMapConfig(RALNONOR_FILE_MAP).setMapStoreConfig(mapStoreCfgFile);

                MapStoreConfig mapStoreCfgData = new MapStoreConfig();
                DCChunkDBStore chunkDBStore = new DCChunkDBStore();
                mapStoreCfgData.setImplementation(chunkDBStore).setEnabled(true);
                mapStoreCfgData.setWriteDelaySeconds(0);
                cfg.getMapConfig(RALNONOR_DATA_MAP).setMapStoreConfig(mapStoreCfgData);

                // The group name keeps members of different users in separate clusters, even when
                // they discover each other on the network.
                cfg.getGroupConfig().setName(name);

                // The stores are created before the instance but receive it only afterwards,
                // because the instance is built from the config that already holds them.
                HazelcastInstance hi = Hazelcast.newHazelcastInstance(cfg);
                // Set HazelcastInstance
                fileDBStore.setHi(hi);
                chunkDBStore.setHi(hi);

                // Listeners are attached with the local flag, then the instance is registered.
                // DCOperations is created last, when this object already has its connection
                // sources, configuration and local instance set.
                initEvents(hi, true);
                serverInstances.put(name, hi);
                operations = new DCOperations(this);
            } /**
             * User initialization
             */
            else {
                XMLConfiguration serverConf = getServerConfig();
                // Without server.xml the method returns here, before the shutdown hook is added,
                // so nothing is started.
                if (serverConf == null) {
                    return;
                }

                // One pair of databases is shared by all user instances of this server.
                connectionSourceFile = new JdbcPooledConnectionSource("jdbc:h2:" + getDBPath() + File.separator + "docucastfiles;");
                connectionSourceChunk = new JdbcPooledConnectionSource("jdbc:h2:" + getDBPath() + File.separator + "docucastchunks;");

                // Each clusters.userid element yields its own Hazelcast instance and group, named
                // by its name attribute. Two elements with the same name start two instances, and
                // the later one replaces the earlier in serverInstances.
                List<HierarchicalConfiguration> ids = serverConf.configurationsAt("clusters.userid");
                for (HierarchicalConfiguration sub : ids) {
                    String name = sub.getString("[@name]");

                    // A fresh Config is built per user, since the group name and the map store
                    // objects differ for each instance.
                    Config cfg = createInstanceConfiguration(serverConf);

                    MapStoreConfig mapStoreCfgFile = new MapStoreConfig();
                    DCFileDBStore fileDBStore = new DCFileDBStore();
                    mapStoreCfgFile.setImplementation(fileDBStore).setEnabled(true);
                    mapStoreCfgFile.setWriteDelaySeconds(0);
                    cfg.getMapConfig(RALNONOR_FILE_MAP).setMapStoreConfig(mapStoreCfgFile);

                    MapStoreConfig mapStoreCfgData = new MapStoreConfig();
                    DCChunkDBStore chunkDBStore = new DCChunkDBStore();
                    mapStoreCfgData.setImplementation(chunkDBStore).setEnabled(true);
                    mapStoreCfgData.setWriteDelaySeconds(0);
                    cfg.getMapConfig(RALNONOR_DATA_MAP).setMapStoreConfig(mapStoreCfgData);

                    cfg.getGroupConfig().setName(name);

                    HazelcastInstance hi = Hazelcast.newHazelcastInstance(cfg);
                    // Set HazelcastInstance
                    fileDBStore.setHi(hi);
                    chunkDBStore.setHi(hi);
                    // Init event listeners
                    initEvents(hi, false);
                    serverInstances.put(name, hi);
                }
            }
        } catch (SQLException ex) {
            // A database error skips the rest of the setup, but the shutdown hook below is still
            // added.
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // Runs on normal exit or on a termination signal, releasing the instance socket and
            // unmounting the archives.
            public void run() {
                Logger.getLogger(RalnoNor.class.getName()).log(Level.INFO, "Received shutdown signal.");
                shutdownExit();
            }
        });

        getLog().log(Level.INFO, "RalnoNor server running.");
    }

    /**
     * Create instance configuration from specified XML configuration
     *
     * @param config RalnoNor server configuration file
     * @return Instance configuration
     */
    private Config createInstanceConfiguration(XMLConfiguration config) {
        // Builds the join and map settings shared by every instance; the caller then adds the
        // group name and the map stores.
        Config cfg = new Config();

        // Lets the member bind to all local interfaces.
        cfg.setProperty("hazelcast.socket.bind.any", "true");

        NetworkConfig network = cfg.getNetworkConfig();
        JoinConfig join = network.getJoin();
        MulticastConfig mcConfig = join.getMulticastConfig();
        TcpIpConfig tcpConfig = join.getTcpIpConfig();
        AwsConfig awsConfig = join.getAwsConfig();
        // Enabled discovery
        boolean discoveryEnabled = config.containsKey("discovery") && config.getBoolean("discovery[@enabled]");
        String discType = config.getString("discovery[@type]", "udp");
        if (discoveryEnabled) {
            // A type other than tcp or udp leaves all join settings untouched.
            if (discType.equals("tcp")) {
                // Discovery by TCP
                String[] hosts = config.getString("discovery").split("\\s");
                mcConfig.setEnabled(false);
                awsConfig.setEnabled(false);
                tcpConfig.setEnabled(true);
                for (String nextHost : hosts) {
                    getLog().log(Level.INFO, "Adding host: " + nextHost);
                    tcpConfig.addMember(nextHost);
                }
            } else if (discType.equals("udp")) {
                // Discovery by multicast
                mcConfig.setEnabled(discoveryEnabled);
                String discoveryStr = config.getString("discovery");
                getLog().log(Level.INFO, "Multicast discovery is: " + discoveryStr);
                // The text has the form group:port and is split at the first colon: "g:5000" gives
                // group g and port 5000. Text without a colon makes substring throw.
                mcConfig.setMulticastGroup(discoveryStr.substring(0, discoveryStr.indexOf(':')));
                mcConfig.setMulticastPort(Integer.parseInt(discoveryStr.substring(discoveryStr.indexOf(':') + 1)));
            }
        } else {
            // With discovery off, all three join methods are disabled, so the member forms a
            // cluster of its own.
            mcConfig.setEnabled(false);
            awsConfig.setEnabled(false);
            tcpConfig.setEnabled(false);
        }

        // File metadata map: no backup copies, and entries leave memory 300 s after being written.
        // Once the map uses 64 MB of heap on a member, half its entries are evicted, least
        // recently used first. Evicted entries stay in the write-through database.
        MapConfig mapCfgFile = new MapConfig();
        mapCfgFile.setName(RALNONOR_FILE_MAP);
        mapCfgFile.setBackupCount(0);
        mapCfgFile.setTimeToLiveSeconds(300);
        MaxSizeConfig maxSizeFile = new MaxSizeConfig();
        maxSizeFile.setSize(64); // Eviction at 64 MB
        maxSizeFile.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.USED_HEAP_SIZE);
        mapCfgFile.setMaxSizeConfig(maxSizeFile);
        mapCfgFile.setEvictionPercentage(50);
        mapCfgFile.setEvictionPolicy(EvictionPolicy.LRU);
        cfg.addMapConfig(mapCfgFile);

        MapConfig mapCfgData = new MapConfig();
        mapCfgData.setName(RALNONOR_DATA_MAP);
        mapCfgData.setBackupCount(0);
        // Chunk data leaves memory after only 60 s, sooner than file metadata; the size and
        // eviction rules are the same.
        mapCfgData.setTimeToLiveSeconds(60);
        MaxSizeConfig maxSizeData = new MaxSizeConfig();
        maxSizeData.setSize(64); // Eviction at 64 MB
        maxSizeData.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.USED_HEAP_SIZE);
        mapCfgData.setMaxSizeConfig(maxSizeData);
        mapCfgData.setEvictionPercentage(50);
        mapCfgData.setEvictionPolicy(EvictionPolicy.LRU);
        cfg.addMapConfig(mapCfgData);
        return cfg;
    }

    /**
     * Get client configuration path of default local instance
     *
     * @return Path
     */
    public String getClientConfigPath() {
        return clientConfigPath;
    }

    /**
     * Client initialization
     *
     * @param args Program arguments
     */
    private void initClient(String[] args) {
        // Get main program class path
        File file = null;
        try {
            // The location of the running jar or class directory; its parent is used as the
            // program folder.
            file = new File(
                    RalnoNor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            getLog().log(Level.SEVERE, null, ex);
            return;
        }

        getLog().log(Level.INFO, "Starting RalnoNor client...");

        // Set local library path to rel ${program}/lib
        if (!System.getProperty("java.library.path").equals("./lib")) {
            // With the jar at /opt/app/app.jar, the library path becomes /opt/app/lib. This step
            // is skipped when the path already equals ./lib.
            String programPath = file.getParent();
            String libPath = programPath + File.separator + "lib";
            getLog().log(Level.INFO, "Setting library path to: " + libPath);
            // Set relative library path
            System.setProperty("java.library.path", libPath);
            try {
                // Force library initialization
                Field fieldSysPath = ClassLoader.class
                        .getDeclaredField("sys_paths");
                // Setting java.library.path alone has no effect once the class loader has cached
                // the path list. Clearing the private sys_paths field makes it rebuild the list
                // from the new property on the next native library load. A failure here aborts
                // client start, so neither the manager nor the watchdog is started.
                fieldSysPath.setAccessible(true);
                fieldSysPath.set(null, null);
            } catch (Exception ex) {
                getLog().log(Level.SEVERE, null, ex);
                return;
            }
        }

        // clientConfig was created by initServer(true); the path is taken again from it here, and
        // getClientConfig reads from that path.
        clientConfigPath = clientConfig.manageClientConfigPath();
        ArrayList<SourceConfiguration> sourceList = clientConfig.getSourceConfigurationList();

        // Start main file system observer thread
        final SourceWatcher sw = new SourceWatcher(sourceList, null);

        // Start watch dog service
        watchDogScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Runs every 60 s, starting 60 s after client start.
                boolean reachable = false;
                try {
                    HazelcastInstance hi = getLocalServerInstance();
                    IExecutorService es = hi.getExecutorService("ping");
                    // Every other member is pinged through the "ping" executor, and each reply is
                    // awaited for up to 20 s; any true reply counts as reachable. With no other
                    // members nothing is checked and no warning is shown.
                    Set<Member> allMembers = new HashSet<>(hi.getCluster().getMembers());
                    allMembers.remove(hi.getCluster().getLocalMember());
                    if (allMembers.size() > 0) {
                        Map<Member, Future<Boolean>> task = es.submitToMembers(new QueryPing(), allMembers);
                        for (Future<Boolean> future : task.values()) {
                            Boolean next = future.get(20, TimeUnit.SECONDS);
                            if (next) {
                                reachable = true;
                            }
                        }
                        // All replies arrived but none was true, so a temporary-disconnect warning
                        // goes to the tray.
                        if (!reachable) {
                            notifyDisconnected(false);
                        }
                    }
                    // Keeps the backup manager thread going. A manager created here is not started
                    // in this round; the next round finds it not alive in the NEW state and starts
                    // it, about 60 s later.
                    if (manager == null) {
                        try {
                            manager = new BackupManager(sw.getQueue());
                            getLog().log(Level.WARNING, "BackupManager created by watchdog.");
                        } catch (Exception ex) {
                            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else if (manager != null && !manager.isAlive()) {
                        // A thread that has ended cannot be started again: a new one takes its queue.
                        if (manager.getState() == Thread.State.TERMINATED) {
                            manager = new BackupManager(sw.getQueue());
                        }
                        manager.start();
                        getLog().log(Level.WARNING, "BackupManager restarted by watchdog.");
                    }
                } catch (TimeoutException ex) {
                    // A reply that takes over 20 s ends the round here. The warning is shown
                    // unless an earlier reply was true, and the manager check above waits for the
                    // next round.
                    if (!reachable) {
                        notifyDisconnected(false);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, 60, 60, TimeUnit.SECONDS);

        // Check parameters
        getInstance().checkRemoteCommands(args);

        // Password required?
        if (getConfig("password") == null) {
            // With no stored password, the GUI asks the user for one.
            gui.promptPassword();
        }
        // Start backup manager
        try {
            // The manager consumes the source watcher's queue. If this thread dies, the watchdog
            // above builds a replacement on the same queue.
            manager = new BackupManager(sw.getQueue());
            manager.start();
        } catch (Exception ex) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
        }
        getLog().log(Level.INFO, "RalnoNor client running.");
    }

    /**
     * Notify user about disconnect state
     *
     * @param permanent Permanent disconnect flag
     */
    private void notifyDisconnected(final boolean permanent) {
        // The tray call is moved to the Swing event thread, as Swing requires. permanent true
        // shows an error asking for a restart, false a warning; this class only passes false.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (permanent) {
                    displayTrayErr("RalnoNor status", "Client disconnected! Please restart.");
                } else {
                    displayTrayWrn("RalnoNor status", "Client currently disconnected!");
                }
            }
        });
    }

    /**
     * Thread-safe warning method
     *
     * @param title Title
     * @param message Message
     */
    public void notifyWarningThreadSafe(final String title, final String message) {
        // Lets any thread raise a tray warning by handing the call to the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                displayTrayWrn(title, message);
            }
        });
    }

    /**
     * Initialize event listeners
     *
     * @param serverInstance Hazelcast instance
     * @param isLocal Local server flag
     */
    private void initEvents(HazelcastInstance serverInstance, boolean isLocal) {
        IMap mapFile = serverInstance.getMap(RALNONOR_FILE_MAP);
        IMap mapChunk = serverInstance.getMap(RALNONOR_DATA_MAP);

        // Data migration cycle time in milliseconds
        XMLConfiguration serverConfig = getServerConfig();
        // migratesec from server.xml, in seconds, is multiplied by 1000: 120 gives 120000 ms.
        // Without server.xml the cycle is 300000 ms, five minutes. A client machine that also has
        // server.xml uses its value.
        int cycleMs = (serverConfig == null ? 300000 : serverConfig.getInt("migratesec") * 1000);

        DCChunkEventListener chunkListener = new DCChunkEventListener(serverInstance, mapChunk, isLocal);
        // The second argument true asks Hazelcast to include entry values in the events. Each
        // instance gets its own pair of listeners.
        mapChunk.addEntryListener(chunkListener, true);

        // The file listener also receives the chunk map and the migration cycle.
        DCFileEventListener fileListener = new DCFileEventListener(serverInstance, mapFile, mapChunk, cycleMs);
        mapFile.addEntryListener(fileListener, true);
    }

    /**
     * Get server launcher flag state
     *
     * @return Server flag
     */
    public boolean isServer() {
        return server;
    }

    /**
     * Set server launcher flag state
     *
     * @param server Server flag
     */
    public void setServer(boolean server) {
        this.server = server;
    }

    /**
     * Get client launcher flag state
     *
     * @return Client flag
     */
    public boolean isClient() {
        return client;
    }

    /**
     * Set client launcher flag state
     *
     * @param client Client flag
     */
    public void setClient(boolean client) {
        this.client = client;
    }

    /**
     * Replace user name token (~) in user id
     *
     * @param name User id with ~ variable
     * @return User id
     */
    public String getNormalizedClearUserid(String name) {
        // Every ~ becomes the OS user name: ~-backup for user user1 gives user1-backup. The result
        // names the cluster group and keys the local instance.
        String usrName = System.getProperty("user.name");
        String normalizedName = name;
        normalizedName = normalizedName.replace("~", usrName);
        return normalizedName;
    }

    /**
     * Get normalized userid as name based UUID
     *
     * @param name User id with ~ variable
     * @return UUID string
     */
    public String getNormalizedUserid(String name) {
        // The ~ is replaced in the same way, then a name-based MD5 UUID is built from the bytes in
        // the platform charset. The same id always gives the same UUID, which is what file keys
        // are built from.
        String usrName = System.getProperty("user.name");
        String normalizedName = name;
        normalizedName = normalizedName.replace("~", usrName);
        normalizedName = UUID.nameUUIDFromBytes(normalizedName.getBytes()).toString();
        return normalizedName;
    }

    /**
     * Display message on tray
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayMsgFile(String caption, String text) {
        // This and the other tray methods do nothing without a GUI, such as in server or service
        // mode.
        if (gui != null) {
            gui.displayTrayMsgFile(caption, text);
        }
    }

    /**
     * Display message on tray
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayMsg(String caption, String text) {
        if (gui != null) {
            gui.displayTrayMsg(caption, text);
        }
    }

    /**
     * Display message on tray (thread safe)
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayMsgSafe(String caption, String text) {
        if (gui != null) {
            gui.displayTrayMsgSafe(caption, text);
        }
    }

    /**
     * Display error message on tray
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayErr(String caption, String text) {
        if (gui != null) {
            gui.displayTrayErr(caption, text);
        }
    }

    /**
     * Display warning message on tray
     *
     * @param caption Caption
     * @param text Text
     */
    public void displayTrayWrn(String caption, String text) {
        if (gui != null) {
            gui.displayTrayWrn(caption, text);
        }
    }

    /**
     * File sink table changed event
     *
     * @param e Table model event
     */
    @Override
    public void tableChanged(final TableModelEvent e) {
        // Only DELETE events from the drop table start a one-time backup; all other table changes
        // are ignored.
        if (e.getType() == TableModelEvent.DELETE) {
            final DynamicTableModel dm = (DynamicTableModel) e.getSource();
            final ArrayList<ArrayList<Object>> data = dm.getTableData();
            // The first inner list of the table data holds one File per row, and row i gets its
            // result written to column 3.
            final ArrayList<Object> tableFiles = data.get(0);
            // The job runs through executeDefault rather than on the caller's thread, and
            // isActiveSink is true while it walks the list.
            final Thread sinkThread = new Thread() {
                @Override
                public void run() {
                    try {
                        isActiveSink = true;
                        for (int i = 0; i < tableFiles.size(); i++) {
                            // Escape?
                            if (isInterrupted()) {
                                // An interrupt ends the walk early; rows not yet reached keep
                                // their old state.
                                return;
                            }
                            File file = (File) tableFiles.get(i);

                            // Directories, unreadable files and empty files are not backed up;
                            // they get "-".
                            if (file.isFile() && file.canRead() && file.length() > 0) {
                                SourceConfiguration sc = clientConfig.getDefaultSourceConfiguration();
                                FileSystemEvent fse = new FileSystemEvent(sc,
                                        4, file.getAbsolutePath());
                                int res = getManager().performBackup(fse);
                                // The result of performBackup maps to the state cell: -1 shows
                                // ERR, -2 shows "-", and any other value shows O.K.
                                if (res == -1) {
                                    dm.setValueAt("ERR", i, 3);
                                } else if (res == -2) {
                                    dm.setValueAt("-", i, 3);
                                } else {
                                    dm.setValueAt("O.K.", i, 3);
                                }
                            } else {
                                dm.setValueAt("-", i, 3);
                            }
                            // A final copy of the index is needed for the Runnable, which repaints
                            // the cell on the Swing event thread.
                            final int rowIndex = i;
                            // Refresh state cell
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dm.fireTableCellUpdated(rowIndex, 3);
                                    } catch (Exception ex) {
                                        getLog().log(Level.SEVERE, null, ex);
                                    }
                                }
                            });
                        }
                        // Wait 5 seconds and reset table
                        Timer resetThread = new Timer();
                        // Five seconds after the last file, the table is reset to 64 rows and 4
                        // columns, with headings and the drop hint in the first cell.
                        // invokeAndWait runs the reset on the event thread and waits for it to
                        // finish.
                        resetThread.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // Reset table content
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        @Override
                                        public void run() {
                                            dm.init(64, 4);
                                            dm.setColumnName(0, "Location");
                                            dm.setColumnName(1, "Size");
                                            dm.setColumnName(2, "Date");
                                            dm.setColumnName(3, "State");
                                            dm.setValueAt(
                                                    "Drop files or folders here for one-time backup.",
                                                    0, 0);
                                            dm.fireTableDataChanged();
                                        }
                                    });
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE,
                                            null,
                                            ex);
                                } catch (InvocationTargetException ex) {
                                    Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE,
                                            null,
                                            ex);
                                }
                            }
                        }, 5000);
                    } catch (Exception ex) {
                        Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE,
                                null,
                                ex);
                    } finally {
                        // Cleared on success or failure alike, without waiting for the delayed
                        // table reset.
                        isActiveSink = false;
                    }

                }
            };
            executeDefault(sinkThread);
        }
    }

    /**
     * Service executer
     *
     * @return Executer instance
     */
    public ExecutorService getDefaultExecutorService() {
        // The last executor created by executeDefault. It is null before the first job and is
        // already shut down once its job has been handed over.
        return executorService;
    }

    /**
     * Execute in default service executer
     *
     * @param thread Thread
     */
    public void executeDefault(Thread thread) {
        // Waits, with no practical time limit, for the previous job's executor to end, so sink
        // jobs run one after another and the caller blocks meanwhile. Each job gets a new
        // single-thread executor that is shut down at once, which lets it terminate when the job
        // ends.
        waitForService(executorService);
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(thread);
        executorService.shutdown();
    }

    /**
     * Wait for an executer service to terminate
     *
     * @param executorService Service
     */
    public void waitForService(ExecutorService executorService) {
        // A null or already terminated executor returns at once; an interrupt ends the wait early
        // and is only logged.
        if (executorService != null && !executorService.isTerminated()) {
            try {
                executorService.awaitTermination(Integer.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                getLog().log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns lower boundary limit date (milliseconds)
     *
     * @return Date in ms
     */
    public long getTimeMillisLo() {
        return timeMillisLo;
    }

    /**
     * Set lower boundary limit date (milliseconds)
     *
     * @param timeMillisLo Date in ms
     */
    public void setTimeMillisLo(long timeMillisLo) {
        // The defaults 0 and Long.MAX_VALUE together cover every time stamp; values are stored as
        // given.
        this.timeMillisLo = timeMillisLo;
    }

    /**
     * Returns upper boundary limit date (milliseconds)
     *
     * @return Date in ms
     */
    public long getTimeMillisHi() {
        return timeMillisHi;
    }

    /**
     * Set upper boundary limit date (milliseconds)
     *
     * @param timeMillisHi Date in ms
     */
    public void setTimeMillisHi(long timeMillisHi) {
        this.timeMillisHi = timeMillisHi;
    }

    /**
     * Returns search limit of file entries
     *
     * @return Limit number
     */
    public long getLimitRes() {
        return limitRes;
    }

    /**
     * Set limit of file entries
     *
     * @param limitRes Limit number
     */
    public void setLimitRes(long limitRes) {
        // Defaults to LIMIT_RESULTS, which is 10.
        this.limitRes = limitRes;
    }

    /**
     * The watchdog may replace this object, so a stored reference can point to a thread that has
     * ended.
     */
    public BackupManager getManager() {
        return manager;
    }

    public Map<String, HazelcastInstance> getServerInstances() {
        // Returns the live map of instances keyed by user name, not a copy.
        return serverInstances;
    }

    public HazelcastInstance getLocalServerInstance() {
        // Only client mode has a local instance; in server mode, or before initServer(true), this
        // returns null.
        if (isLocalServer() && localServerKey != null) {
            return serverInstances.get(localServerKey);
        }
        return null;
    }

    /**
     * Set configuration key with value
     *
     * @param key Key
     * @param value Value
     */
    public void setConfig(String key, String value) {
        // Loads the stored map on first use and starts an empty one if nothing can be read. Each
        // call then rewrites the whole archive with the full map.
        if (currentConfig == null) {
            currentConfig = readConfig();
        }
        if (currentConfig == null) {
            currentConfig = new HashMap<>();
        }
        currentConfig.put(key, value);
        writeConfig(currentConfig);
    }

    /**
     * Return value of configuration key
     *
     * @param key Key
     * @return Value
     */
    public String getConfig(String key) {
        // Returns null for an unknown key or an unreadable store. A failed read is not cached, so
        // the next call tries again.
        if (currentConfig == null) {
            currentConfig = readConfig();
        }
        if (currentConfig != null && currentConfig.containsKey(key)) {
            return currentConfig.get(key);
        }
        return null;
    }

    /**
     * Write configuration
     *
     * @param config Configuration
     * @return TRUE if successful
     */
    private boolean writeConfig(Map<String, String> config) {
        try {
            // The archive is ~/.RalnoNor/config.dccg with one entry, usrdat.cfg. Through the
            // password detector, TrueZIP treats the .dccg file as a directory.
            String configDir = System.getProperty("user.home") + File.separator + ".RalnoNor";
            String archivePath = configDir + File.separator + "config.dccg";
            String configPath = archivePath + File.separator + "usrdat.cfg";
            // Deleting the old archive first means each write builds it anew from the given map
            // alone.
            if (Files.exists(Paths.get(archivePath))) {
                Files.delete(Paths.get(archivePath));
            }
            new TFile(configDir).mkdir();
            // The archive password comes from the hex form of configNumber, and readConfig must
            // use the same detector to open the archive.
            TFile file = new TFile(configPath, BackupManager.getAESPasswordArchiveDetector("dccg", Long.toHexString(configNumber)));
            try (ObjectOutputStream oos = new ObjectOutputStream(new TFileOutputStream(file))) {
                oos.writeObject(config);
            }
            // Unmounting commits the archive to disk. The finally block repeats it so that a
            // failed write still releases the archive.
            TVFS.umount();
        } catch (Exception ioEx) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ioEx);
            return false;
        } finally {
            try {
                TVFS.umount();
            } catch (FsSyncException ex) {
                Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return true;
    }

    /**
     * Read configuration
     *
     * @return Configuration
     */
    private Map<String, String> readConfig() {
        try {
            String configPath = System.getProperty("user.home") + File.separator + ".RalnoNor/config.dccg/usrdat.cfg";
            // Uses the same path and detector as writeConfig.
            TFile file = new TFile(configPath, BackupManager.getAESPasswordArchiveDetector("dccg", Long.toHexString(configNumber)));
            if (!file.exists()) {
                // No archive entry yet. The null is reported by getConfig as a missing key and
                // replaced with an empty map by setConfig.
                return null;
            }
            Map<String, String> config;
            try (ObjectInputStream ois = new ObjectInputStream(new TFileInputStream(file))) {
                config = (Map<String, String>) ois.readObject();
            }
            TVFS.umount();
            return config;
        } catch (Exception readError) {
            // Unreadable configuration is treated as missing
        } finally {
            try {
                TVFS.umount();
            } catch (FsSyncException ex) {
                Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Any exception while reading, including a failed decryption or cast, ends here with null
        // and is not logged.
        return null;
    }

    public boolean isLocalServer() {
        // True only after initServer(true), that is, in client mode.
        return localServer;
    }

    public DCOperations getOperations() {
        return operations;
    }

    public boolean isActiveSink() {
        // True while a drop-table backup job walks its files.
        return isActiveSink;
    }

}
