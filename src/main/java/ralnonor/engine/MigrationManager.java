package ralnonor.engine;

import ralnonor.RalnoNor;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Base of the data migration between members. It starts itself: every cycle it collects the
 * entries of the other members, synchronizes this member with them and cleans up.
 */
public abstract class MigrationManager {

    private Timer timer = new Timer("MigrationManager", true);

    /**
     * @param cycleMs Migration cycle time in milliseconds
     */
    public MigrationManager(int cycleMs) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    long now = new Date().getTime();
                    Set<Object> entries = collectOtherServerObjects(0, now);
                    if (entries != null) {
                        synchronize(0, now, entries);
                    }
                    cleanUp(0, now);
                } catch (Exception ex) {
                    RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
                }
            }
        }, cycleMs, cycleMs);
    }

    /**
     * Collect the entries of all other members in the time span.
     *
     * @return Entries, or null when there is no other member
     */
    protected abstract Set<Object> collectOtherServerObjects(long timeMillisLo, long timeMillisHi);

    /**
     * Synchronize this member with the entries of the other members.
     *
     * @return TRUE if an entry was synchronized
     */
    protected abstract boolean synchronize(long timeMillisLo, long timeMillisHi, Set<Object> entries);

    /**
     * Clean up local data of the time span.
     */
    protected abstract void cleanUp(long timeMillisLo, long timeMillisHi);
}
