package ralnonor.engine;

import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;

import ralnonor.RalnoNor;
import ralnonor.data.DCChunk;
import ralnonor.data.DCChunkKey;
import ralnonor.data.DCFile;
import ralnonor.data.QueryFindLike;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client-side actions on the shared file and chunk maps. Searches run on cluster members through
 * the "service" executor.
 */
public class DCOperations {

    private RalnoNor dc;
    private IMap<String, DCFile> mapFile;
    private IMap<String, DCChunk> mapChunk;

    public DCOperations(RalnoNor dc) {
        this.dc = dc;
        mapFile = dc.getLocalServerInstance().getMap(RalnoNor.RALNONOR_FILE_MAP);
        mapChunk = dc.getLocalServerInstance().getMap(RalnoNor.RALNONOR_DATA_MAP);
    }

    /**
     * Perform a keyword search for a file in one random active member of the
     * grid.
     *
     * @param name keyword search pattern
     * @param timeMillisLo from when to search
     * @param timeMillisHi to when to search
     * @param hideDeleted should deleted files be hidden
     * @return a future collection of DCFile objects from the queried member
     */
    public Future<List<DCFile>> findLikeRandom(String name, long timeMillisLo, long timeMillisHi, boolean hideDeleted) {
        // submit() without a target leaves the choice of member to Hazelcast. The query is scoped
        // to the normalized userid from the client config and capped at getLimitRes() results.
        IExecutorService es = dc.getLocalServerInstance().getExecutorService("service"); // here name of bean is configured
        return es.submit(new QueryFindLike(name, RalnoNor.getInstance().getNormalizedUserid(dc.getClientConfig().getString("userid")), timeMillisLo, timeMillisHi, dc.getLimitRes(), hideDeleted));
    }

    /**
     * Perform a keyword search for a file in one random active member of the
     * grid.
     *
     * @param name keyword search pattern
     * @param hideDeleted should deleted files be hidden
     * @return a future collection of DCFile objects from the queried member
     */
    public Future<List<DCFile>> findLikeRandom(String name, boolean hideDeleted) {
        return findLikeRandom(name, dc.getTimeMillisLo(), dc.getTimeMillisHi(), hideDeleted);
    }

    /**
     * Perform a keyword search for a file in all active members of the grid.
     *
     * @param name keyword search pattern
     * @param timeMillisLo from when to search
     * @param timeMillisHi to when to search
     * @param hideDeleted should deleted files be hidden
     * @return a future collection of DCFile objects from all members
     */
    public Map<Member, Future<List<DCFile>>> findLikeAll(String name, long timeMillisLo, long timeMillisHi, boolean hideDeleted) {
        IExecutorService es = dc.getLocalServerInstance().getExecutorService("service"); // here name of bean is configured
        return es.submitToAllMembers(new QueryFindLike(name, RalnoNor.getInstance().getNormalizedUserid(dc.getClientConfig().getString("userid")), timeMillisLo, timeMillisHi, dc.getLimitRes(), hideDeleted));
    }

    /**
     * Perform a keyword search for a file in all active members of the grid.
     *
     * @param name keyword search pattern
     * @param hideDeleted should deleted files be hidden
     * @return a future collection of DCFile objects from all members
     */
    public Map<Member, Future<List<DCFile>>> findLikeAll(String name, boolean hideDeleted) {
        return findLikeAll(name, dc.getTimeMillisLo(), dc.getTimeMillisHi(), hideDeleted);
    }

    /**
     * Orders file to be destroyed and chunks erased
     *
     * @param file to destroy
     */
    public void destroyFile(DCFile file) {
        // mark file as destroyed
        file.setState(DCFile.STATE_DESTROYED);
        // use the current time in milliseconds for updating
        file.setLastUpdated(new Date().getTime());
        // store new file state
        mapFile.put(file.getMapKey(), file);
        // get rid of file chunks
        for (int i = 0; i < file.getChunks(); i++) {
            // The entry is already stored as destroyed while chunks are being removed. cleanUp()
            // in DCFileEventListener drops local chunks still left for destroyed entries.
            mapChunk.delete(new DCChunkKey(file.getChunkId(), i).toString()); // delete each chunk
        }
    }

    /**
     * Orders file to be deleted
     *
     * @param file to delete
     */
    public void deleteFile(DCFile file) {
        // mark file as deleted
        file.setState(DCFile.STATE_DELETED);
        // use the current time in milliseconds for updating
        file.setLastUpdated(new Date().getTime());
        // store new file state
        mapFile.put(file.getMapKey(), file);
    }

    /**
     * Marks every non-DocuSync file of the current user in the span as destroyed across all
     * members, and returns how many distinct files were marked. Returns 0 on any failure; if a
     * member query fails, nothing is marked.
     */
    public int deleteAllUserFiles(long timeMillisLo, long timeMillisHi) {
        IExecutorService es = dc.getLocalServerInstance().getExecutorService("service"); // here name of bean is configured
        // The result limit is Integer.MAX_VALUE, so it does not cap this search.
        Map<Member, Future<List<DCFile>>> task = es.submitToAllMembers(new QueryFindLike("*", RalnoNor.getInstance().getNormalizedUserid(dc.getClientConfig().getString("userid")), timeMillisLo, timeMillisHi, Integer.MAX_VALUE, false));
        Logger.getLogger(RalnoNor.class.getName()).log(Level.INFO, "Delete request sent to all servers.");
        Set<DCFile> set = new HashSet<DCFile>();
        try {
            int i = 0;
            for (Iterator<Future<List<DCFile>>> it = task.values().iterator(); it.hasNext();) {
                Future<List<DCFile>> next = it.next();
                List<DCFile> nextList = next.get();
                for (Iterator<DCFile> it2 = nextList.iterator(); it2.hasNext();) {
                    DCFile nextFile = it2.next();
                    if (!nextFile.isDocuSync()) {
                        // A file reported by several members is counted once; the set decides this
                        // by DCFile equality.
                        if (set.add(nextFile)) {
                            i++;
                        }
                    }
                }
            }
            // Chunks are deleted on a separate thread, started once every file is marked, so the
            // method returns without waiting for them. Both that thread and the loop below only
            // read the set.
            Thread deleteChunks = new Thread("DeleteChunks") {
                @Override
                public void run() {
                    for (Iterator<DCFile> it2 = set.iterator(); it2.hasNext();) {
                        DCFile nextFile = it2.next();
                        for (int i = 0; i < nextFile.getChunks(); i++) {
                            String chunkKey = new DCChunkKey(nextFile.getChunkId(), i).toString();
                            mapChunk.delete(chunkKey);
                        }
                    }
                }
            };
            for (Iterator<DCFile> it2 = set.iterator(); it2.hasNext();) {
                DCFile nextFile = it2.next();
                // mark file as destroyed
                nextFile.setState(DCFile.STATE_DESTROYED);
                // use the current time in milliseconds for updating
                nextFile.setLastUpdated(new Date().getTime());
                // store new file state
                mapFile.put(nextFile.getMapKey(), nextFile);
            }
            deleteChunks.start();
            return i;
        } catch (Exception ex) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }
}
