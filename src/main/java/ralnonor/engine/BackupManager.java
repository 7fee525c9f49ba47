/*
 * Runs on its own thread, turning file events from a shared queue into versioned backups held in
 * two Hazelcast maps, and restores files from those maps. run() waits until an event is older than
 * its source's delay, merges a delete followed by a create of the same name into a rename, and
 * passes the event to performBackup, putting it back in the queue on error. performBackup filters
 * the file, compares its MD5 with the current head record, copies it into a password-protected
 * temp archive, splits that archive into CHUNK_SIZE pieces and writes chunks and records in one
 * local transaction. restore joins the chunks back in index order, extracts the entry and checks
 * its MD5. Both methods are synchronized on the manager, so a backup and a restore never run at
 * the same time.
 */
package ralnonor.engine;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionOptions;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.util.BitField;

import ralnonor.RalnoNor;
import ralnonor.data.DCChunk;
import ralnonor.data.DCChunkKey;
import ralnonor.data.DCFile;
import ralnonor.data.DCFileKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * Worker thread that drains the shared queue of file system events. Each accepted file is packed
 * into a password-encrypted archive, and that archive is split into chunks. File records go into
 * the "ralnonor_file" map and chunks into "ralnonor_data". Restores rebuild the archive from those
 * chunks.
 */
public class BackupManager extends Thread {

    /**
     * One MiB, 1048576 bytes: the size of the read buffer and so the most payload a single chunk
     * can hold.
     */
    public static final int CHUNK_SIZE = 1 * 1024 * 1024;
    /**
     * Name of the single entry inside each temp archive; backup writes the file to this entry and
     * restore reads it back by the same name.
     */
    public static final String DEFAULT_ARCHIVE_ENTRY = "DATA";
    private BlockingQueue<FileSystemEvent> queue;
    /**
     * Read buffer for chunking, allocated once and reused; performBackup is synchronized, so two
     * backups never fill it at the same time.
     */
    private byte[] data;
    private XMLConfiguration clientConfig;
    private HazelcastInstance hi;
    @SuppressWarnings("unused")
    private ExecutorService backupExecutor;
    /**
     * Key and record of the most recent stored head, set just before that store commits; read
     * through the getters, for example to pass back to attachCommentForLastFile.
     */
    private String lastStoredRevisionKey;
    private DCFile lastStoredRevisionFile;
    /**
     * Non-transactional views of the same two maps that performBackup writes through its
     * transaction; used for restore reads, comment writes and unlocking.
     */
    private IMap<String, DCFile> mapFile;
    private IMap<String, DCChunk> mapChunk;

    /**
     * Maps the given archive suffixes, such as "ralnonor", to the encrypting driver built from the
     * password, so TrueZIP treats any path with that suffix as an encrypted archive.
     */
    public static TArchiveDetector getAESPasswordArchiveDetector(String suffixes, String password) {
        return new TArchiveDetector(suffixes, new RalnoNorZipRaesDriver(password.toCharArray()));
    }

    /**
     * Takes the queue shared with the event producer; every cluster handle comes from the RalnoNor
     * singleton, so that singleton must already hold a local server instance when a manager is
     * built.
     */
    public BackupManager(BlockingQueue<FileSystemEvent> queue) {
        this.queue = queue;
        data = new byte[CHUNK_SIZE];
        RalnoNor dc = RalnoNor.getInstance();
        clientConfig = dc.getClientConfig();
        hi = RalnoNor.getInstance().getLocalServerInstance();
        backupExecutor = Executors.newCachedThreadPool();
        mapFile = dc.getLocalServerInstance().getMap(RalnoNor.RALNONOR_FILE_MAP);
        mapChunk = dc.getLocalServerInstance().getMap(RalnoNor.RALNONOR_DATA_MAP);
    }

    @Override
    public void run() {
        // Polls about every 100 ms. An event is handled only once it is older than its source's
        // delay: with a delay of 5 it must be more than 5000 ms old, otherwise it stays at the
        // head and is peeked again. Any exception, including an interrupt during the sleep, is
        // logged and ends the thread.
        while (queue != null) {
            if (Thread.interrupted()) {
                RalnoNor.getInstance().getLog().log(Level.WARNING, "Backup manager interrupted!");
                return;
            }
            try {
                // peek leaves the event in the queue, so an event that is not yet due keeps its
                // place and holds back the events behind it.
                FileSystemEvent fse = queue.peek();
                Thread.sleep(100);
                if (fse != null) {
                    if (new Date().getTime() - fse.getTimeStamp() > fse.getSourceConfiguration().getDelay() * 1000) {
                        int ignore = fse.getSourceConfiguration().getIgnore();
                        // An ignore limit of 0 turns this off; with ignore 50 and 50 or more
                        // waiting events, every pending event is discarded, the peeked one
                        // included.
                        if (ignore > 0 && queue.size() >= ignore) {
                            RalnoNor di = RalnoNor.getInstance();
                            di.getLog().log(Level.INFO, "Ignoring file events due to queue size: " + queue.size());
                            if (fse.getSourceConfiguration().isNotify()) {
                                di.displayTrayMsgSafe("RalnoNor events", "Ignoring multiple events as configured (>" + ignore + ").");
                            }
                            queue.clear();
                        }
                        // take() removes the head; after a clear it waits until a new event
                        // arrives.
                        fse = queue.take();
                        // a delete (2) followed by a create (1) of the same file name is treated as a rename (8)
                        FileSystemEvent nextEvent = queue.peek();
                        // Only the event right after this one is checked. The matching create is
                        // removed so it is not backed up a second time, and the old path is kept
                        // for performBackup's rename branch.
                        if (nextEvent != null && fse.getWatchEvent() == 2
                                && nextEvent.getWatchEvent() == 1
                                && fse.getFilename().equals(nextEvent.getFilename())) {
                            queue.remove(nextEvent);
                            fse.setWatchEvent(8);
                            fse.setOldPath(fse.getPath());
                            fse.setPath(nextEvent.getPath());
                        }
                        if (performBackup(fse) == -1) { // error on backup - re-queue up to two times
                            // tries goes from 0 to 1 to 2, so an event is attempted at most three
                            // times, and each retry goes to the tail of the queue. Results -2
                            // (skipped) and 1 (unchanged) are never retried.
                            if (fse.getTries() < 2) {
                                fse.setTries(fse.getTries() + 1);
                                queue.add(fse);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                return;
            }
        }
    }

    /**
     * Builds a per-user, per-day archive label. The date in the default locale's short format is
     * hashed into a name-based UUID, so every chunk stored by one user on one day gets the same
     * name, such as userid-<uuid>.dcca. A different default locale formats the date differently
     * and so gives another name.
     */
    private String getCurrentArchiveName() {
        Date today = new Date();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        String userId = RalnoNor.getInstance().getNormalizedUserid(clientConfig.getString("userid"));
        byte[] todayBytes = df.format(today).getBytes();
        return userId + "-" + UUID.nameUUIDFromBytes(todayBytes).toString() + ".dcca";
    }

    /**
     * Streams the file through MD5 in 8 KiB blocks and returns 32 lowercase hex characters. Any
     * failure, such as a missing or unreadable file, returns an empty string, which callers treat
     * as an error rather than a hash.
     */
    public String getMD5(String filePath) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            File file = new File(filePath);
            try (FileInputStream stream = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                for (int b; (b = stream.read(buf)) > 0;) {
                    md.update(buf, 0, b);
                }
            }
            StringBuilder sb = new StringBuilder();
            byte[] hash = md.digest();
            for (byte hb : hash) {
                // Masking gives a value from 0 to 255, so each byte prints as exactly two digits;
                // byte -1, for example, becomes ff.
                sb.append(String.format("%02x", hb & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Backs up one path on demand, outside the queue: it builds a create event (1) from the
     * default source configuration with notifications off, runs it at once and returns
     * performBackup's code.
     */
    public int backup(String localFilePath) {
        // prepare a synthetic create event
        SourceConfiguration sc = RalnoNor.getInstance().getClientConfigManager().getDefaultSourceConfiguration();
        sc.setNotify(false);
        sc.setPath(localFilePath);
        FileSystemEvent fse = new FileSystemEvent(sc, 1, localFilePath);
        return performBackup(fse);
    }

    /**
     * Returns 0 when a file is stored, renamed or a delete is handled, 1 when the content matches
     * the head, -2 when the file is filtered out or cannot be hashed, and -1 on error. Every path
     * ends by committing or rolling back the one local transaction begun here, so the map writes
     * become visible together or not at all.
     */
    public synchronized int performBackup(FileSystemEvent fse) {
        TransactionOptions transOptions = new TransactionOptions().setTransactionType(TransactionOptions.TransactionType.LOCAL);
        TransactionContext context = hi.newTransactionContext(transOptions);
        context.beginTransaction();
        try {
            String path = fse.getPath();
            int we = fse.getWatchEvent();
            File srcFile = new File(path);
            TFile src = new TFile(path);
            // Delete events (2) skip the filters because the file is already gone. Other events
            // need a readable, non-empty regular file, event 1, 4 or 8, a name outside the
            // excluded patterns, and no Windows AppData or Temp path segment. With maxSize 10 the
            // limit is 10 × 1024 × 1024 = 10485760 bytes, computed as a long; maxSize 0 means no
            // limit.
            if (we == 2
                    || (srcFile.exists() && srcFile.isFile() && srcFile.canRead() && srcFile.length() > 0
                    && (we == 1 || we == 4 || we == 8)
                    && !srcFile.getName().endsWith(".dcca") && !srcFile.getName().endsWith(".tmp") && !srcFile.getName().startsWith("~")
                    && !srcFile.getName().startsWith("$") && !srcFile.getName().startsWith(".")
                    && !srcFile.getName().toLowerCase(Locale.ENGLISH).equals("thumbs.db") && !srcFile.getAbsolutePath().toLowerCase(Locale.ENGLISH).contains("$recycle.bin")
                    && !srcFile.getAbsolutePath().contains(".RalnoNor") && !srcFile.getName().contains("docucastfiles")
                    && !srcFile.getName().contains("docucastchunks") && !path.contains("\\AppData") && !path.contains("\\Temp")
                    && (srcFile.length() <= fse.getSourceConfiguration().getMaxSize() * 1024L * 1024L || fse.getSourceConfiguration().getMaxSize() == 0))) {
                RalnoNor dc = RalnoNor.getInstance();
                String userId = dc.getNormalizedUserid(clientConfig.getString("userid"));
                // The head revision of a path is stored under this key, built from the user and
                // the encoded path. Older revisions go under random UUID keys and are linked from
                // the head through revisionKey.
                String defaultFileKey = new DCFileKey(userId, dc.encodeDocuPath(path)).toString();
                boolean isDocuSync = false;
                TransactionalMap<String, DCFile> tMapFile = context.getMap(RalnoNor.RALNONOR_FILE_MAP);
                TransactionalMap<String, DCChunk> tMapChunk = context.getMap(RalnoNor.RALNONOR_DATA_MAP);
                DCFile currentFile = tMapFile.get(defaultFileKey);
                if (currentFile != null) {
                    // mapKey is set on the loaded record so later puts of this record reuse the
                    // same key.
                    currentFile.setMapKey(defaultFileKey);
                }
                // With isDocuSync false, a delete event only rolls back and returns 0, leaving the
                // record as it was.
                if (we == 2) {
                    if (isDocuSync && currentFile != null) {
                        currentFile.setState(DCFile.STATE_DELETED);
                        currentFile.setLastUpdated(new Date().getTime());
                        try {
                            tMapFile.put(currentFile.getMapKey(), currentFile);
                            context.commitTransaction();
                            String action = "New revision (deleted) ";
                            RalnoNor.getInstance().getLog().log(Level.INFO, action + src.getAbsolutePath());
                            if (fse.getSourceConfiguration().isNotify()) {
                                RalnoNor.getInstance().displayTrayMsgFile(action, src.getAbsolutePath());
                            }
                            return 0;
                        } catch (Exception ex) {
                            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                            context.rollbackTransaction();
                            return -1;
                        }
                    }
                    context.rollbackTransaction();
                    return 0;
                }

                // Hashed before the change check and before archiving; an empty result means the
                // file could not be read right now, which returns -2 and is not retried.
                String md5 = getMD5(path);
                if (md5.length() == 0) {
                    context.rollbackTransaction();
                    return -2;
                }
                // skip the backup if the file content did not change from the head
                if (we != 8 && currentFile != null && currentFile.isHead()) {
                    if (md5.equals(currentFile.getMd5()) && srcFile.length() == currentFile.getFileSize()) { // nothing changed
                        if (!isDocuSync) {
                            String action = "New revision (no change) ";
                            RalnoNor.getInstance().getLog().log(Level.INFO, action + src.getAbsolutePath());
                            if (fse.getSourceConfiguration().isNotify()) {
                                RalnoNor.getInstance().displayTrayMsg(action, src.getAbsolutePath());
                            }
                            context.rollbackTransaction();
                            return 1;
                        } else { // update the ralnonor time stamp and preserve the original operating system time stamp
                            currentFile.setLastUpdated(new Date().getTime());
                            currentFile.setFileTimeStamp(srcFile.lastModified());
                            tMapFile.put(currentFile.getMapKey(), currentFile);
                            context.commitTransaction();
                            return 1;
                        }
                    }
                }

                // For a rename, the head at the old key is marked deleted. A non-head copy keeps
                // the old path under a fresh UUID key, and a new head for the new path links to
                // that copy with revisionNo plus one, so 3 becomes 4. No chunks are written in
                // this branch. If the old path has no head record, control falls through and the
                // new path is backed up as a new file.
                if (we == 8) {
                    String oldKey = new DCFileKey(userId, dc.encodeDocuPath(fse.getOldPath())).toString();
                    DCFile oldFile = tMapFile.get(oldKey);
                    if (oldFile != null && oldFile.isHead()) {
                        try {
                            // copy the old first and set the old to dropped
                            DCFile renamedFile = new DCFile(oldFile);
                            oldFile.setState(DCFile.STATE_DELETED); // dropped
                            oldFile.setLastUpdated(new Date().getTime());
                            tMapFile.put(oldKey, oldFile);
                            // copy the old file as the new 'Revision' file
                            DCFile previousFile = new DCFile(renamedFile);
                            renamedFile.setSourcePath(dc.encodeDocuPath(path));
                            renamedFile.setHead(true);
                            previousFile.setSourcePath(dc.encodeDocuPath(fse.getOldPath()));
                            previousFile.setHead(false);
                            String revisionKey = UUID.randomUUID().toString();
                            previousFile.setMapKey(revisionKey);
                            tMapFile.put(revisionKey, previousFile);
                            renamedFile.setRevisionKey(revisionKey);
                            renamedFile.setRevisionNo(oldFile.getRevisionNo() + 1);
                            renamedFile.setFileTimeStamp(srcFile.lastModified()); // set original timestamp
                            renamedFile.setMapKey(defaultFileKey);
                            tMapFile.put(defaultFileKey, renamedFile);
                            String action = "New revision (renamed) ";
                            RalnoNor.getInstance().getLog().log(Level.INFO, action + src.getAbsolutePath());
                            if (fse.getSourceConfiguration().isNotify()) {
                                RalnoNor.getInstance().displayTrayMsg(action, src.getAbsolutePath());
                            }
                        } catch (Exception ex) {
                            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                            context.rollbackTransaction();
                            return -1;
                        }
                        context.commitTransaction();
                        return 0;
                    }
                }

                // New head record; its revision link and number are filled in later, and only if a
                // head already exists.
                DCFile cf = new DCFile();
                cf.setSourcePath(dc.encodeDocuPath(path));
                cf.setUserId(userId);
                cf.setHead(true);
                cf.setDocuSync(isDocuSync);
                cf.setMd5(md5);
                // A separator is appended when it is missing, so adding the file name below gives
                // a valid temp path.
                String tmpPath = System.getProperty("java.io.tmpdir");
                if (!tmpPath.endsWith(File.separator)) {
                    tmpPath = tmpPath + File.separator;
                }
                // The ".ralnonor" suffix must match the suffix given to the archive detector.
                // Without it, TrueZIP would write a plain directory instead of an encrypted
                // archive.
                String archivePath = tmpPath + UUID.randomUUID() + ".ralnonor";
                // push() opens a configuration scope for this thread. The close() in finally pops
                // it, so the detector and output preferences do not carry over into later TrueZIP
                // calls.
                TConfig config = TConfig.push();
                try {
                    config.setArchiveDetector(getAESPasswordArchiveDetector("ralnonor", RalnoNor.getInstance().getConfig("password")));
                    // Compression 0 selects STORE and any other value selects COMPRESS; the
                    // opposite flag is cleared so the preferences never ask for both.
                    FsOutputOption opt = fse.getSourceConfiguration().getCompression() == 0 ? FsOutputOption.STORE : FsOutputOption.COMPRESS;
                    BitField<FsOutputOption> options = config.getOutputPreferences();
                    options = options.set(opt, true);
                    if (opt == FsOutputOption.COMPRESS) {
                        options = options.set(FsOutputOption.STORE, false);
                    } else if (opt == FsOutputOption.STORE) {
                        options = options.set(FsOutputOption.COMPRESS, false);
                    }
                    config.setOutputPreferences(options);
                    TFile dst = new TFile(archivePath + File.separator + DEFAULT_ARCHIVE_ENTRY);
                    // Copying into the DATA entry creates the encrypted archive; umount writes it
                    // out to disk so it can be read below as an ordinary file.
                    TFile.cp(srcFile, dst);
                    TVFS.umount(dst.getTopLevelArchive());
                } catch (Exception ioEx) {
                    // Nothing has been written to the maps yet, so the rollback only ends the
                    // transaction, and run() may retry the whole backup.
                    context.rollbackTransaction();
                    return -1;
                } finally {
                    config.close();
                }
                // store the archive file in chunks in the Hazelcast cluster
                int b, chunkCount = 0;
                File file = new File(archivePath);
                FileInputStream stream = new FileInputStream(file);
                try {
                    // Each read fills at most CHUNK_SIZE bytes. Chunk i is stored under a key
                    // built from the chunk id and i, counting from 0, so a 2.5 MiB archive gives
                    // at least three chunks, which restore reads back by the same keys in order.
                    while ((b = stream.read(data)) > 0) {
                        DCChunk chunk = new DCChunk();
                        chunk.setArchive(getCurrentArchiveName());
                        chunk.setChunkId(cf.getChunkId());
                        chunk.setDocuSync(cf.isDocuSync());
                        chunk.setIndex(chunkCount);
                        chunk.setSize(b);
                        chunk.setLastUpdated(cf.getLastUpdated());
                        chunk.copyFrom(data, b);
                        String chunkKey = new DCChunkKey(chunk.getChunkId(), chunkCount).toString();
                        chunk.setMapKey(chunkKey);
                        tMapChunk.put(chunkKey, chunk);
                        chunkCount++;
                        RalnoNor.getInstance().cleanupMemory();
                    }
                } catch (Exception ex) {
                    RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                    context.rollbackTransaction();
                    stream.close();
                    // On failure the temp archive is deleted so it does not pile up in the temp
                    // directory.
                    file.delete();
                    return -1;
                } finally {
                    stream.close();
                }
                // The chunk count and the encrypted archive size are saved on the record; restore
                // loops over exactly this many indexes.
                cf.setChunks(chunkCount);
                cf.setStoredFileSize(file.length());
                // If the temp archive cannot be deleted now, it is marked for deletion when the
                // JVM exits.
                if (!file.delete()) {
                    file.deleteOnExit();
                }
                String action = "Stored file - click to comment";
                if (currentFile != null && currentFile.isHead()) { // previous revision exists?
                    try {
                        // The old head moves to a fresh UUID key as a non-head revision, and the
                        // new record points to it; if the old head has revisionNo 2, the new head
                        // gets 3.
                        String revisionMapKey = UUID.randomUUID().toString();
                        currentFile.setHead(false);
                        currentFile.setLastUpdated(new Date().getTime());
                        currentFile.setMapKey(revisionMapKey);
                        tMapFile.put(revisionMapKey, currentFile);
                        cf.setRevisionKey(revisionMapKey);
                        cf.setRevisionNo(currentFile.getRevisionNo() + 1);
                        action = "New revision (modified) - click to comment";
                    } catch (Exception ex) {
                        RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                        context.rollbackTransaction();
                        return -1;
                    }
                }
                cf.setFileSize(srcFile.length());
                cf.setFileTimeStamp(srcFile.lastModified()); // original timestamp
                cf.setLastUpdated(new Date().getTime());
                try {
                    // Replaces the record at the head key with the new one; other members see the
                    // change only after the commit below.
                    cf.setMapKey(defaultFileKey);
                    tMapFile.put(defaultFileKey, cf);
                    // track the key+file for the last backed up file
                    setLastStoredRevisionKey(defaultFileKey);
                    setLastStoredRevisionFile(cf);
                    // The log text drops the click hint, which only the tray message uses.
                    RalnoNor.getInstance().getLog().log(Level.INFO, action.replace(" - click to comment", "") + ": "
                            + src.getAbsolutePath() + ", data chunks = " + chunkCount + ", cached files = " + tMapFile.size()
                            + ", in queue = " + getQueue().size() + ".");
                    if (fse.getSourceConfiguration().isNotify()) {
                        RalnoNor.getInstance().displayTrayMsgFile(action, src.getAbsolutePath());
                    }
                    context.commitTransaction();
                    // After the commit, any lock still held on the head key in the plain map view
                    // is released, whoever holds it.
                    mapFile.forceUnlock(defaultFileKey);
                    return 0;
                } catch (Exception ex) {
                    RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                    context.rollbackTransaction();
                    return -1;
                }
            } else {
                // Filtered events end here with -2, which run() does not retry.
                context.rollbackTransaction();
                return -2;
            }
        } catch (Exception ex) {
            context.rollbackTransaction();
            return -1;
        }
    }

    /**
     * Sets the comment and writes the record straight to the plain map under the given key,
     * outside any transaction. Called with the last stored key and record, this replaces the
     * current head.
     */
    public void attachCommentForLastFile(String key, DCFile file, String comment) {
        file.setComment(comment);
        file.setMapKey(key);
        mapFile.put(key, file);
    }

    /**
     * Restores with the path placed relative to customPath and with the copy time as the
     * modification time.
     */
    public boolean restore(DCFile fileRef, String customPath, String[] outPath) { // default settings
        return restore(fileRef, customPath, false, false, outPath);
    }

    /**
     * Rebuilds the encrypted archive from chunks 0 to getChunks()-1 in a temp file, extracts the
     * DATA entry to the target, and keeps the result only if its MD5 matches the stored one.
     * Returns false on an MD5 mismatch or on any exception, which is logged.
     */
    public synchronized boolean restore(DCFile fileRef, String customPath, boolean absoluteFilePath, boolean originalModifiedTime, String[] outPath) {
        boolean success = true;
        String tmpPath = System.getProperty("java.io.tmpdir");
        if (!tmpPath.endsWith(File.separator)) {
            tmpPath = tmpPath + File.separator;
        }
        String archivePath = tmpPath + UUID.randomUUID() + ".ralnonor";
        TConfig config = TConfig.push();
        try {
            config.setArchiveDetector(getAESPasswordArchiveDetector("ralnonor", RalnoNor.getInstance().getConfig("password")));
            try (FileOutputStream stream = new FileOutputStream(new File(archivePath))) {
                int chunks = fileRef.getChunks();
                for (int i = 0; i < chunks; i++) {
                    DCChunkKey key = new DCChunkKey(fileRef.getChunkId(), i);
                    DCChunk chunk = mapChunk.get(key.toString());
                    // A missing chunk is only logged; the MD5 check below then decides whether the
                    // restored file is kept.
                    if (chunk != null) {
                        stream.write(chunk.getData());
                    } else {
                        RalnoNor.getInstance().getLog().log(Level.SEVERE, "Fatal error getting file chunk: " + i);
                    }
                }
            }
            TFile src = new TFile(archivePath + File.separator + DEFAULT_ARCHIVE_ENTRY);
            String dstPath = customPath;
            String fileRefPath = RalnoNor.getInstance().decodeDocuPath(fileRef.getSourcePath());
            // A null customPath restores the file to its decoded original path.
            if (dstPath == null) { // restore to the original path
                dstPath = fileRefPath;
            } else {
                // The text up to and including the first colon, such as a drive letter, is
                // dropped: restoring C:\docs\a.txt under D:\restore gives D:\restore\ followed by
                // \docs\a.txt. Without a colon, indexOf returns -1, index becomes 0, and the whole
                // path is appended.
                int index = fileRefPath.indexOf(':') + 1;
                if (!customPath.endsWith(File.separator)) {
                    customPath = customPath + File.separator;
                }
                if (!absoluteFilePath) {
                    dstPath = customPath + fileRefPath.substring(index); // copy relative to target path
                } else {
                    dstPath = customPath; // copy to/replace target file (custom path)
                }
            }
            // outPath, when given, is an out parameter whose first slot receives the target path.
            // It is set before the copy, so it is filled even when the restore later fails.
            if (outPath != null) { // return the out path to caller
                outPath[0] = dstPath;
            }
            File dst = new File(dstPath);
            if (!dst.getParentFile().exists()) {
                // Missing parent directories are created so the copy has a target folder.
                dst.getParentFile().mkdirs();
            }
            TFile.cp(src, dst);
            // Unmounting every archive releases the mounted temp archive before the output is
            // hashed and the archive is deleted.
            TVFS.umount();
            if (!getMD5(dstPath).equals(fileRef.getMd5())) {
                RalnoNor.getInstance().getLog().log(Level.SEVERE, "MD5 mismatch of file: " + dstPath);
                // The bad output and the temp archive are both deleted before returning false.
                dst.delete(); // delete the corrupt restored file
                new File(archivePath).delete();
                return false;
            }
            // The stored original modification time is written back only when asked; otherwise the
            // file keeps the time of the copy.
            if (originalModifiedTime) {
                Files.setLastModifiedTime(Paths.get(dstPath), FileTime.fromMillis(fileRef.getFileTimeStamp()));
            }
            if (!new File(archivePath).delete()) {
                new File(archivePath).deleteOnExit();
            }
        } catch (Exception ioEx) {
            success = false;
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ioEx);
        } finally {
            // Pops the configuration scope pushed above, on every path.
            config.close();
        }
        return success;
    }

    public BlockingQueue<FileSystemEvent> getQueue() {
        return queue;
    }

    public String getLastStoredRevisionKey() {
        return lastStoredRevisionKey;
    }

    public void setLastStoredRevisionKey(String lastStoredRevisionKey) {
        this.lastStoredRevisionKey = lastStoredRevisionKey;
    }

    public DCFile getLastStoredRevisionFile() {
        return lastStoredRevisionFile;
    }

    public void setLastStoredRevisionFile(DCFile lastStoredRevisionFile) {
        this.lastStoredRevisionFile = lastStoredRevisionFile;
    }

}
