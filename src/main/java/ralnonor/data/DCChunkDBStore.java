/*
 * Persists cluster map entries of chunks by writing each chunk's bytes into an archive on disk and
 * its metadata into a table row keyed by map key. store and delete change the disk and the table
 * together under a lock on the shared DAO. They then schedule a delayed unmount of the touched
 * archives, so archive changes are flushed once activity pauses. load checks the local table first
 * and, only when no healthy local row exists, asks the other cluster members and takes the first
 * non-null answer. The DAO and the persisted-key map are static, so all instances share them;
 * setHi must be called before a remote lookup can work.
 */
package ralnonor.data;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MapStore;
import com.hazelcast.core.Member;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import ralnonor.RalnoNor;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DCChunkDBStore implements MapStore<String, DCChunk> {

    private ConnectionSource connectionSource;
    /**
     * Static and created once by the first instance; every table access synchronizes on it.
     */
    private static Dao<DCChunk, Integer> chunkDao;
    /**
     * Maps each stored key to the chunk's lastUpdated and keeps at most 512 keys, dropping the
     * first inserted. Each new instance replaces this map for all instances.
     */
    private static ConcurrentMaxHashMap<String, Long> persistanceMap;
    /**
     * Replaced on every umount call, because a cancelled Timer cannot schedule tasks again.
     */
    private Timer timer = new Timer();
    private HazelcastInstance hi;
    /**
     * Top-level archives touched since the last unmount; both the scheduler and the timer task
     * lock on this set.
     */
    private final Set<TFile> toUmount = Collections.synchronizedSet(new HashSet<>());

    /**
     * @return the persistanceMap
     */
    public ConcurrentMaxHashMap<String, Long> getPersistanceMap() {
        return persistanceMap;
    }

    public DCChunkDBStore() {
        try {
            initDao();
            persistanceMap = new ConcurrentMaxHashMap<>(512);
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    private void initDao() throws Exception {
        // Only the first instance opens the DAO and creates the table; later instances reuse the
        // static DAO and leave connectionSource null.
        if (chunkDao == null) {
            this.connectionSource = RalnoNor.getInstance().getConnectionSourceChunks();
            chunkDao = DaoManager.createDao(connectionSource, DCChunk.class);
            TableUtils.createTableIfNotExists(connectionSource, DCChunk.class);
        }
    }

    private void umount() {
        umount(null);
    }

    /**
     * Schedules a delayed umount of all pending archives.
     *
     * @param file an archive entry whose top level archive should be umounted, or null.
     */
    private void umount(TFile file) {
        // Each call cancels the pending task and starts a new 10 s countdown, so unmounting waits
        // for a quiet period. For example, calls at 0 s, 4 s and 8 s produce a single unmount at
        // 18 s.
        synchronized (toUmount) { //store and deleteLocal may call this at the same time
            timer.cancel();
            timer = new Timer();
            if (file != null) this.toUmount.add(file.getTopLevelArchive());
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        synchronized (toUmount) { //no archive is added while the set is read
                            for (TFile next : toUmount)
                              TVFS.umount(next);
                            TVFS.umount();
                            toUmount.clear();
                        }
                    } catch (FsSyncException ex) {
                        RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                    }
                }
            }, 10000); //10s;
        }
    }

    @Override
    public synchronized void store(String key, DCChunk value) {
        // Only SQLException is caught here; other exceptions leave the method.
        try {
            // Looks up an existing row by map key, so storing the same key again overwrites that
            // row instead of adding a duplicate.
            DCChunk backend = null;
            Map<String, Object> params = new HashMap<>();
            params.put("mapKey", key);
            synchronized (chunkDao) {
                List<DCChunk> queryForFieldValuesArgs = chunkDao.queryForFieldValuesArgs(params);
                if (queryForFieldValuesArgs.size() > 0) {
                    backend = queryForFieldValuesArgs.get(0);
                }
                if (backend != null) {
                    // Reusing the row id makes the update target that row.
                    value.setDatabaseId(backend.getDatabaseId());
                    // The bytes go to disk before the row is written, so a failed disk write
                    // leaves the table unchanged.
                    if (value.dumpMemory()) {
                        chunkDao.update(value);
                        persistanceMap.put(key, value.getLastUpdated());
                        // Drops the in-memory bytes once they are stored; getData reloads them
                        // from the archive when needed.
                        value.clearMemory();
                    } else {
                        RalnoNor.getInstance().getLog().log(Level.SEVERE, "Disk I/O error, chunk can't be stored!");
                    }
                } else {
                    if (value.dumpMemory()) {
                        chunkDao.create(value);
                        persistanceMap.put(key, value.getLastUpdated());
                        value.clearMemory();
                    } else {
                        RalnoNor.getInstance().getLog().log(Level.SEVERE, "Disk I/O error, chunk can't be stored!");
                    }
                }
            }
            RalnoNor.getInstance().cleanupMemory();
            // Runs after every store attempt, even a failed one, restarting the unmount countdown
            // without queuing an archive.
            umount();
        } catch (SQLException ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Implementation of MapStore.
     */
    public void storeAll(Map<String, DCChunk> map) {
        Set<Map.Entry<String, DCChunk>> entrySet = map.entrySet();
        for (Map.Entry<String, DCChunk> entry : entrySet) {
            this.store(entry.getKey(), entry.getValue());
        }
    }

    public boolean deleteLocal(String key) {
        try {
            // loadLocal returns null when the row or its archive entry is missing; in that case no
            // file is touched, but the row is still deleted below.
            DCChunk localChunk = loadLocal(key);
            synchronized (chunkDao) {
                if (localChunk != null) {
                    // destroy returns the removed entry, whose archive is then queued for the
                    // delayed unmount.
                    umount(localChunk.destroy());
                }
                //the row goes also where the archive entry is already missing
                DeleteBuilder<DCChunk, Integer> deleteBuilder = chunkDao.deleteBuilder();
                deleteBuilder.where().eq("mapKey", key);
                // Returns true only when exactly one row matched; zero or several matching rows
                // both give false.
                return deleteBuilder.delete() == 1;
            }
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * MapStore implementation.
     */
    @Override
    public void delete(String key) {
        try {
            // Errors are logged and dropped, so a failed delete is never reported to the map.
            deleteLocal(key);
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * MapStore implementation.
     */
    public void deleteAll(Collection<String> keys) {
        for (String next : keys) {
            this.delete(next);
        }
    }

    private DCChunk loadLocal(String key) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("mapKey", key);
            DCChunk loaded = null;
            synchronized (chunkDao) {
                // When several rows share a key, the first one is used.
                List<DCChunk> found = chunkDao.queryForFieldValuesArgs(params);
                if (found.size() > 0) loaded = found.get(0);
                //only return chunks whose archive entry still exists
                if (loaded != null && loaded.selfCheck()) return loaded; else return null;
            }
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Implementation of MapLoader.
     */
    @Override
    public DCChunk load(String key) {
        try {
            //Iterate over local DB first, fallback to remote members if it is not present.
            DCChunk loaded = null;
            DCChunk localChunk = loadLocal(key);
            // Remote members are asked only when no healthy local row exists. A local row whose
            // bytes fail to load yields null without any remote query.
            if (localChunk == null) {
                // Copies the member set so the local member can be removed without changing the
                // cluster's own view.
                Set<Member> servers = new HashSet<>(hi.getCluster().getMembers());
                servers.remove(hi.getCluster().getLocalMember());
                if (servers.size() > 0) {
                    IExecutorService es = hi.getExecutorService("loadservice"); //ask for a first result
                    Map<Member, Future<DCChunk>> task = es.submitToMembers(new QueryChunkKey(key), servers);

                    for (Future<DCChunk> future : task.values()) {
                        try { //a member that fails or is slow to answer is passed over
                            // Waits up to 10 s for each member in turn, so three unresponsive
                            // members can delay the result by about 30 s.
                            loaded = future.get(10, TimeUnit.SECONDS);
                        } catch (Exception ex) {
                            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                        }
                        if (loaded != null) break;
                    }
                }
            } else return localChunk.getData() != null ? localChunk : null;

            return loaded;
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
        // Also reached when hi is unset and no local row exists, since the cluster lookup then
        // throws.
        return null;
    }

    /**
     * Implementation of MapLoader.
     */
    public Map<String, DCChunk> loadAll(Collection<String> keys) {
        HashMap<String, DCChunk> docuMap = new HashMap<>(keys.size());
        // Keys that no member holds map to null rather than being left out.
        for (String next : keys) //Note: chunks will be loaded
            docuMap.put(next, this.load(next)); //from other servers too.
        return docuMap;
    }

    /**
     * Implementation of MapLoader.
     */
    @Override
    public Set<String> loadAllKeys() {
        /* loadAllKeys is invoked when initialLoadMode is set to LAZY or EAGER.
         * This operation is expected to load only the keys (not values) so as to have all the
         * keys inside the cluster. After that, get(key) of MapLoader will be used to load the value.
         */
        //returning null or empty list means that there is no data to preload
        return new HashSet<>();
    }

    public HazelcastInstance getHi() {
        return hi;
    }

    public void setHi(HazelcastInstance hi) {
        this.hi = hi;
    }

    /**
     * Counts the rows for one chunkId whose archive entries still exist. Returns -1 on any error
     * so that it cannot be mistaken for a count of zero.
     */
    public int getLocalHealthyChunkCount(String chunkId) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("chunkId", chunkId);
            int count = 0;
            synchronized (chunkDao) {
                List<DCChunk> found = chunkDao.queryForFieldValuesArgs(params);
                for (DCChunk next : found)
                    if (next.selfCheck()) count++;
            }
            return count;
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
            return -1;
        }
    }
}
