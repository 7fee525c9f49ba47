/*
 * Keeps a local DCFileDBStore in step with the Hazelcast file map and, through the
 * MigrationManager hooks, with files held by other cluster members. Map events are applied as in
 * the chunk listener: adds and updates are stored only when newer, and removals delete only
 * locally. collectOtherServerObjects asks every other member for files in a time span and keeps
 * the newest entry per map key. synchronize compares such entries with local ones, stores those
 * that are missing, newer or short of chunks, and pulls absent chunks from the chunk map. cleanUp
 * drops local chunks of destroyed files.
 */
package ralnonor.engine;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import ralnonor.RalnoNor;
import ralnonor.data.DCChunk;
import ralnonor.data.DCChunkDBStore;
import ralnonor.data.DCChunkKey;
import ralnonor.data.DCFile;
import ralnonor.data.DCFileDBStore;
import ralnonor.data.QueryFileTimeSpan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;

/**
 * Class for Hazelcast and local file and chunk map synchronization
 */
public class DCFileEventListener extends MigrationManager implements EntryAddedListener<String, DCFile>,
        EntryRemovedListener<String, DCFile>,
        EntryUpdatedListener<String, DCFile> {

    private DCFileDBStore fileDb;
    private IMap<String, DCFile> mapFile;
    private HazelcastInstance hi;
    private DCChunkDBStore chunkDb;
    /**
     * Holds chunk keys already reported as unreachable. It is only ever added to, so each missing
     * chunk is warned about once for the life of this listener.
     */
    private Set<String> ignoreMissing;
    private IMap<String, DCChunk> mapChunk;

    public DCFileEventListener(HazelcastInstance hi, IMap<String, DCFile> mapFile, IMap<String, DCChunk> mapChunk, int cycleMs) {
        super(cycleMs);
        fileDb = new DCFileDBStore();
        this.mapFile = mapFile;
        this.mapChunk = mapChunk;
        this.chunkDb = new DCChunkDBStore();
        this.hi = hi;
        ignoreMissing = new HashSet<String>();
    }

    /**
     * Stores the entry when its key has no recorded time or the event's lastUpdated is strictly
     * greater. This runs under the fileDb lock, which synchronize also takes when it writes.
     */
    private void storeEvent(EntryEvent ee) {
        synchronized (fileDb) {
            DCFile fileToStore = (DCFile) ee.getValue();
            Long timeUpdated = fileDb.getPersistanceMap().get(ee.getKey());
            if (timeUpdated == null || fileToStore.getLastUpdated() > timeUpdated) {
                fileDb.store((String) ee.getKey(), fileToStore);
            }
        }
    }

    public void entryAdded(EntryEvent ee) {
        storeEvent(ee);
    }

    public void entryRemoved(EntryEvent ee) {
        synchronized (fileDb) {
            fileDb.deleteLocal((String) ee.getKey());// it's easier to not delete the remote which could cause an event in a loop
        }
    }

    public void entryUpdated(EntryEvent ee) {
        storeEvent(ee);
    }

    @Override
    protected Set<Object> collectOtherServerObjects(long timeMillisLo, long timeMillisHi) {
        IExecutorService es = hi.getExecutorService("service"); // here name of bean is configured
        // Copies the member set so the local member can be removed without touching the cluster's
        // own view; only the remaining members are queried.
        Set<Member> servers = new HashSet<Member>(hi.getCluster().getMembers());
        servers.remove(hi.getCluster().getLocalMember());
        if (servers.size() > 0) {
            // The same QueryFileTimeSpan task runs on each other member, and the returned map
            // holds one future per member.
            Map<Member, Future<List<DCFile>>> task = es.submitToMembers(new QueryFileTimeSpan(timeMillisLo, timeMillisHi), servers); // get all server files
            // filter out latest versions of each file
            Map<String, DCFile> filesAll = new LinkedHashMap<String, DCFile>();
            for (Iterator<Future<List<DCFile>>> it = task.values().iterator(); it.hasNext();) {
                Future<List<DCFile>> next = it.next();
                List<DCFile> nextList = null;
                try {
                    // If a member's query fails, the error is logged and nextList stays null, so
                    // that member is skipped while the others still contribute.
                    nextList = next.get();
                } catch (Exception ex) {
                    RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                }
                if (nextList != null) {
                    for (Iterator<DCFile> it2 = nextList.iterator(); it2.hasNext();) {
                        DCFile nextFile = it2.next();
                        // Duplicates across members are resolved by strictly newer lastUpdated. If
                        // one member returns key k at 50 and another at 70, the 70 entry wins; on
                        // equal times the first one seen stays.
                        if (filesAll.containsKey(nextFile.getMapKey())) {
                            if (nextFile.getLastUpdated() > filesAll.get(nextFile.getMapKey()).getLastUpdated()) { // newest file has priority
                                filesAll.put(nextFile.getMapKey(), nextFile); // replace it with the newer entry
                            }
                        } else {
                            filesAll.put(nextFile.getMapKey(), nextFile);
                        }
                    }
                }
            }
            Set<Object> fileSet = new HashSet<Object>();
            fileSet.addAll(filesAll.values());
            return fileSet;
        } else {
            // With no other members there is nothing to compare, and null is returned rather than
            // an empty set.
            return null;
        }
    }

    /**
     * Deletes local chunks of files in the span that are marked destroyed, for chunk
     * indexes 0 to getChunks()-1. The file entries themselves remain.
     */
    @Override
    protected void cleanUp(long timeMillisLo, long timeMillisHi) {
        try {
            // The query task runs in this JVM by calling call() directly instead of being
            // submitted to members.
            List<DCFile> fileList = new QueryFileTimeSpan(timeMillisLo, timeMillisHi).call();
            for (Iterator<DCFile> it = fileList.iterator(); it.hasNext();) {
                DCFile next = it.next();
                if (next.getState() == DCFile.STATE_DESTROYED) {
                    // Chunk indexes run from 0 to getChunks()-1, matching the keys built by
                    // DCChunkKey elsewhere in this class.
                    for (int i = 0; i < next.getChunks(); i++) {
                        chunkDb.deleteLocal(new DCChunkKey(next.getChunkId(), i).toString());
                    }
                }
            }
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Perform synchronization of the files on this server, with files from other
     * servers. Entries with missing chunk data are not counted as synchronized.
     *
     * @return true if a file was synchronized with another entry
     */
    @Override
    protected boolean synchronize(long timeMillisLo, long timeMillisHi, Set<Object> entries) {
        try {
            // Local files in the span are indexed by getFileId, which is how remote entries are
            // matched below.
            List<DCFile> fileList = new QueryFileTimeSpan(timeMillisLo, timeMillisHi).call();
            Map<String, DCFile> filesThis = new HashMap<String, DCFile>();
            for (Iterator<DCFile> it = fileList.iterator(); it.hasNext();) {
                DCFile next = it.next();
                filesThis.put(next.getFileId(), next);
            }
            Set<DCFile> syncEntries = new HashSet<DCFile>();
            for (Iterator<Object> it = entries.iterator(); it.hasNext();) {
                DCFile nextFile = (DCFile) it.next();
                // A remote file with no local counterpart of the same file id is always scheduled.
                if (!filesThis.containsKey(nextFile.getFileId())) { // take file disappearance as something to adjust
                    syncEntries.add(nextFile);
                } else {
                    DCFile thisFile = filesThis.get(nextFile.getFileId());
                    // Strictly newer remote copies are scheduled. On equal or older times, only
                    // the chunk check below can schedule the file.
                    if (nextFile.getLastUpdated() > thisFile.getLastUpdated()) { // next file is newer, so get all its chunks
                        syncEntries.add(nextFile);
                    } else {
                        // check that all chunks of the file which is not destroyed exist
                        if (thisFile.getState() != DCFile.STATE_DESTROYED) {
                            // Compares the remote entry's chunk count with the healthy chunks held
                            // locally for its chunk id, and a local count of -1 skips the check.
                            // For example, if the remote entry says 5 and there are 3 locally, the
                            // file is scheduled; 5 means nothing to do; 7 is only logged.
                            int targetChunks = nextFile.getChunks();
                            int actualChunks = chunkDb.getLocalHealthyChunkCount(nextFile.getChunkId());
                            if (actualChunks != -1) {
                                if (actualChunks < targetChunks) {
                                    syncEntries.add(nextFile);
                                } else if (actualChunks > targetChunks) {
                                    RalnoNor.getInstance().getLog().log(Level.SEVERE, "Bad chunk count for file entry: " + nextFile);
                                }
                            }
                        }
                    }
                }
            }

            Set<DCFile> notSynced = new HashSet<DCFile>();
            for (Iterator<DCFile> it = syncEntries.iterator(); it.hasNext();) {
                DCFile next = it.next();
                // evict the cached file entry before storing the synchronized one
                if (mapFile.containsKey(next.getMapKey())) {
                    mapFile.evict(next.getMapKey());
                }
                if (next.getState() != DCFile.STATE_DESTROYED) {
                    for (int i = 0; i < next.getChunks(); i++) {
                        String cKey = new DCChunkKey(next.getChunkId(), i).toString();
                        Long timeUpdated = chunkDb.getPersistanceMap().get(cKey);
                        // Only chunks with no recorded local time are fetched from the chunk map;
                        // chunks already persisted are left as they are.
                        if (timeUpdated == null) {
                            DCChunk chunk = mapChunk.get(cKey);
                            if (chunk == null) { // if chunk is not synced, add the file entry to broken ones
                                notSynced.add(next);
                                // The file is counted as not synced on every pass, but the warning
                                // for a given chunk key is logged only the first time.
                                if (!ignoreMissing.contains(cKey)) {
                                    RalnoNor.getInstance().getLog().log(Level.WARNING, "Could not access chunk " + i + " for file entry: " + next);
                                    ignoreMissing.add(cKey);
                                }
                            } else {
                                chunkDb.store(cKey, chunk); // fetched chunk is added to db
                            }
                        }
                    }
                }
                synchronized (fileDb) {
                    // The file entry is written even when some of its chunks were unreachable, and
                    // without the newer-than check used by storeEvent; only the count below leaves
                    // it out.
                    fileDb.store(next.getMapKey(), next);
                }
            }
            // do not count entries whose chunks could not be synced
            for (DCFile next : notSynced) {
                syncEntries.remove(next);
            }
            if (syncEntries.size() > 0) {
                RalnoNor.getInstance().getLog().log(Level.INFO, "Synchronized entries: " + syncEntries.size());
            }
            // Returns true only if at least one scheduled entry was destroyed or had every chunk
            // available. Any exception yields false.
            return syncEntries.size() > 0;
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
