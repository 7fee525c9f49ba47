/*
 * Mirrors Hazelcast chunk-map entry events into a local DCChunkDBStore. Added and updated entries
 * go through storeEvent, which writes the chunk only when its last-updated time is newer than the
 * one recorded for its key. Removals delete only the local copy. Every store access locks chunkDb,
 * so events arriving on several threads are applied one at a time.
 */
package ralnonor.engine;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import ralnonor.data.DCChunk;
import ralnonor.data.DCChunkDBStore;

public class DCChunkEventListener implements EntryAddedListener<String, DCChunk>,
        EntryRemovedListener<String, DCChunk>,
        EntryUpdatedListener<String, DCChunk> {

    private DCChunkDBStore chunkDb;
    private IMap<String, DCChunk> mapChunk;
    private HazelcastInstance hi;
    private boolean isLocal;

    public DCChunkEventListener(HazelcastInstance hi, IMap<String, DCChunk> mapChunk, boolean isLocal) {
        chunkDb = new DCChunkDBStore();
        this.mapChunk = mapChunk;
        this.hi = hi;
        this.isLocal = isLocal;
    }

    private void storeEvent(EntryEvent ee) {
        synchronized (chunkDb) {
            DCChunk chunkToStore = (DCChunk) ee.getValue();
            Long timeUpdated = chunkDb.getPersistanceMap().get(ee.getKey());
            // A key with no recorded time is always stored. Otherwise the event must be strictly
            // newer: with a recorded time of 100, an event at 100 is skipped and an event at 101
            // is stored.
            if (timeUpdated == null || chunkToStore.getLastUpdated() > timeUpdated) {
                chunkDb.store((String) ee.getKey(), chunkToStore);
            }
        }
    }

    public void entryAdded(EntryEvent ee) {
        storeEvent(ee);
    }

    public void entryRemoved(EntryEvent ee) {
        synchronized (chunkDb) {
            chunkDb.deleteLocal((String) ee.getKey()); // it's easier to not delete the remote which could cause an event in a loop
        }
    }

    public void entryUpdated(EntryEvent ee) {
        storeEvent(ee);
    }

    public DCChunkDBStore getChunkDb() {
        return chunkDb;
    }
}
