/*
 * Runs a client whose space limit is almost zero, stores three files and checks that older local
 * copies are dropped and that the limit warning appears once.
 */
package ralnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ralnonor.data.QueryChunkTimeSpan;
import ralnonor.data.QueryFileTimeSpan;

/**
 * The space limit of a member.
 */
class SpaceLimitTest {

    @Test
    void pastTheLimitTheOldestLocalCopiesAreReleasedAndTheWarningShowsOnce() throws Exception {
        // The limit drops from 10 to 0.0000001 percent, so even one small file goes over it.
        Harness.prepare("rnspace", "<maxsizepercent>10", "<maxsizepercent>0.0000001", "<notify>true", "<notify>false");
        RalnoNor.getInstance().setConfig("password", "space-secret");
        Harness.start("-client", "-gui");
        Harness.awaitConsole();
        List<String> shown = new CopyOnWriteArrayList<>();
        // Status texts may arrive on another thread, so they are collected in a list that can be
        // added to safely during iteration.
        RalnoNor.gui.statusLine.addPropertyChangeListener("text", e -> shown.add((String) e.getNewValue()));

        for (int i = 0; i < 3; i++) {
            Path file = Harness.write("space-" + i + ".txt", "content " + i);
            // Waits until the client reports revision 0 for the file, which means it was stored
            // before the next one is written.
            Harness.commandUntil("findpath " + file, "Rev.   0");
        }
        Harness.sleep(1000);
        // Fewer than three files and chunks remain, so at least one older copy was released.
        assertTrue(new QueryFileTimeSpan(0, Long.MAX_VALUE).call().size() < 3);
        assertTrue(new QueryChunkTimeSpan(0, Long.MAX_VALUE).call().size() < 3);
        // Three files went over the limit, yet the warning may show only once.
        assertEquals(1, shown.stream().filter(t -> t.contains("Space limit reached!")).count(), shown.toString());
    }
}
