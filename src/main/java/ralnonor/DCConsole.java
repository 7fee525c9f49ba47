/*
 * Runs an interactive text console that reads commands from standard input, runs file queries
 * against the cluster and restores chosen entries. A query command (findpath, findlike, finddeep
 * or revhist) refills querySet and prints its entries with indices; addfound, addheads and addall
 * copy entries from it into restoreSet, which persists across queries until clear or a restore
 * empties it. The age bounds and the result limit set by setagehi, setagelo and setlimit are
 * stored on the RalnoNor object, and later queries read them from there. Commands with an argument
 * are split at the first space, and single-word commands are matched once the newline is dropped.
 */
package ralnonor;

import com.hazelcast.core.Member;

import ralnonor.data.DCFile;
import ralnonor.data.DCFileKey;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.apache.commons.configuration.XMLConfiguration;

/**
 *
 * Node Text Console
 */
public class DCConsole {
    /**
     * Shared client object that supplies the operations, the cluster map, the time bounds, the
     * logger and the restore manager that the commands use.
     */
    private RalnoNor dc;
    /**
     * Entries of the latest query in insertion order; addfound and revhist pick entry i by its
     * position in toArray(), and every query command clears the set before filling it.
     */
    private Set<DCFile> querySet = new LinkedHashSet<>();
    /**
     * Entries marked for restore; being a set, it does not add an entry a second time, and remove
     * and list both number it in insertion order.
     */
    private Set<DCFile> restoreSet = new LinkedHashSet<>();

    public DCConsole(RalnoNor dc) {
        this.dc = dc;
    }

    /**
     * Like query. Only one server will get involved in searching and matching files
     */
    protected void findLikeRandomServer(String name) {
        // Clearing first means a failed lookup leaves an empty query list rather than the previous
        // results.
        querySet.clear();
        Future<List<DCFile>> task = dc.getOperations().findLikeRandom(name, dc.getTimeMillisLo(), dc.getTimeMillisHi(), false);
        try {
            // get() blocks until the chosen member answers; any failure, interruption included,
            // goes to the catch below and is only logged.
            List<DCFile> resultList = task.get();
            System.out.println("Results found: " + resultList.size());
            int i = 0;
            if (resultList.size() > 0) {
                for (DCFile nextFile : resultList) {
                    System.out.println(i++ + ".\t" + nextFile);
                    querySet.add(nextFile);
                }
            }
            System.out.println("This is the current query list.");
        } catch (Exception ex) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deep query. All servers will get involved in searching and matching files
     */
    protected void findLikeAllServers(String name) {
        querySet.clear();
        // findLikeAll returns one future per member, and they are read one after another, so the
        // console waits until every member has answered or one fails.
        Map<Member, Future<List<DCFile>>> task = dc.getOperations().findLikeAll(name, dc.getTimeMillisLo(), dc.getTimeMillisHi(), false);
        try {
            int i = 0;
            for (Future<List<DCFile>> future : task.values()) {
                // A failing future ends the loop in the catch, and entries already collected from
                // other members stay in querySet.
                List<DCFile> nextList = future.get();
                for (DCFile nextFile : nextList) {
                    // The index is printed and advanced only when add succeeds, so a file reported
                    // by two members appears once and the numbers stay equal to positions in
                    // querySet; if member A returns f1, f2 and B returns f2, f3, the output is 0
                    // f1, 1 f2, 2 f3 and "Results found: 3".
                    if (querySet.add(nextFile)) {
                        System.out.println(i++ + ".\t" + nextFile);
                    }
                }
            }
            System.out.println("Results found: " + i);
            System.out.println("This is the current query list.");
        } catch (Exception ex) {
            Logger.getLogger(RalnoNor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loops until the input ends or a line starting with exit arrives; an IOException from reading
     * propagates to the caller.
     */
    public void startConsole() throws IOException {
        System.out.println(RalnoNor.RALNONOR_HELP_CONSOLE);
        XMLConfiguration config = dc.getClientConfig();
        // Holds the current line across read() calls and is replaced after each command, so one
        // command's text never carries into the next.
        StringBuffer strBuf = new StringBuffer();
        // Decodes the console's bytes with the platform charset, so a character of several bytes
        // stays one char.
        Reader in = new InputStreamReader(System.in);
        while (true) {
            System.out.print("\n> ");
            int ch;
            // Stays null only when read() returns -1 before any char of this command, which the
            // else branch below takes as end of input.
            String line = null;
            // Each char read is appended until a newline appears.
            while ((ch = in.read()) != -1) {
                strBuf.append((char) ch);
                // The line keeps its trailing newline, which the branches below strip off or
                // ignore.
                if ((line = strBuf.toString()).contains("\n")) {
                    break;
                }
            }
            if (line != null) {
                // help is matched by prefix and only prints; the line still goes through the
                // parsing below, where "help" alone matches no other command.
                if (line.startsWith("help")) {
                    System.out.println("'FILTER (optional) :");
                    System.out.println("'setagehi [days]'  : define upper bound as number of days in the past (-1 means none).");
                    System.out.println("'setagelo [days]'  : define lower bound as number of days in the past (-1 means none).");
                    System.out.println("'setlimit [count]' : limit maximum number of results (default 100)");
                    System.out.println("\n'QUERY:");
                    System.out.println("'findpath [path]'  : query for exact filepath.");
                    System.out.println("'findlike [name]'  : query for part of matching filepath ('*' means all, any server).");
                    System.out.println("'finddeep [name]'  : query for part of matching filepath ('*' means all, all servers).");
                    System.out.println("\n'LISTS (requires query):");
                    System.out.println("'revhist  [index]' : create new query list from revision history of entry.");
                    System.out.println("'addfound [index]' : add entry matching index from query list to restore list.");
                    System.out.println("'remove   [index]' : remove entry matching index from restore list.");
                    System.out.println("'addheads'         : add all HEAD entries from query list to restore list.");
                    System.out.println("'addall'           : add all entries from query list to restore list.");
                    System.out.println("'list'             : print out current list.");
                    System.out.println("'clear'            : clear current list.");
                    System.out.println("\n'RESTORE (requires list):");
                    System.out.println("'restoreorg'       : restore current list in original path.");
                    System.out.println("'restore'          : restore current list in custom path.");

                }
                // Splits at the first space only: "findlike my file" gives the command "findlike"
                // and the argument "my file", so an argument may contain spaces.
                int index = line.indexOf(" ");
                if (index != -1) {
                    String[] parts = new String[2];
                    parts[0] = line.substring(0, index);
                    parts[1] = line.substring(index + 1).replaceAll("\n", "");
                    if (parts[0].equals("findpath")) {
                        querySet.clear();
                        // The lookup key is built from the normalized configured userid and the
                        // path exactly as typed, with no pattern matching.
                        String defaultFileKey = new DCFileKey(dc.getNormalizedUserid(config.getString("userid")), parts[1]).toString();
                        Map<String, DCFile> mapFile = dc.getLocalServerInstance().getMap(RalnoNor.RALNONOR_FILE_MAP);
                        DCFile cf = mapFile.get(defaultFileKey);
                        // Both bounds are inclusive, so an entry updated exactly at timeMillisLo
                        // or timeMillisHi is accepted; a missing entry and an out-of-range one
                        // print the same message.
                        if (cf != null && cf.getLastUpdated() <= dc.getTimeMillisHi() && cf.getLastUpdated() >= dc.getTimeMillisLo()) {
                            System.out.println(cf);
                            querySet.add(cf);
                        } else {
                            System.out.println("Index entry not found!");
                        }
                    }
                    if (parts[0].equals("findlike")) {
                        findLikeRandomServer(parts[1]);
                    }
                    if (parts[0].equals("finddeep")) {
                        findLikeAllServers(parts[1]);
                    }
                    if (parts[0].equals("addfound")) {
                        try {
                            // Non-numeric input throws NumberFormatException and, like an
                            // out-of-range index, prints "Wrong index.".
                            int i = Integer.parseInt(parts[1]);
                            if (i >= 0 && i < querySet.size()) {
                                System.out.println("Adding...");
                                // toArray() lists the set in insertion order, so i selects the
                                // i-th entry the last query added.
                                DCFile toAdd = (DCFile) querySet.toArray()[i];
                                restoreSet.add(toAdd);
                                System.out.println(toAdd);
                            } else {
                                System.out.println("Wrong index.");
                            }
                        } catch (Exception e) {
                            System.out.println("Wrong index.");
                        }
                    }
                    if (parts[0].equals("remove")) {
                        try {
                            int i = Integer.parseInt(parts[1]);
                            if (i >= 0 && i < restoreSet.size()) {
                                System.out.println("Removing...");
                                // Indexes restoreSet in insertion order, matching the numbers that
                                // list prints.
                                DCFile toRemove = (DCFile) restoreSet.toArray()[i];
                                restoreSet.remove(toRemove);
                                System.out.println(toRemove);
                            } else {
                                System.out.println("Wrong index.");
                            }
                        } catch (Exception e) {
                            System.out.println("Wrong index.");
                        }
                    }
                    if (parts[0].equals("revhist")) {
                        try {
                            int i = Integer.parseInt(parts[1]);
                            if (i >= 0 && i < querySet.size()) {
                                System.out.println("Tracing revision history...");
                                Map<String, DCFile> mapFile = dc.getLocalServerInstance().getMap(RalnoNor.RALNONOR_FILE_MAP);
                                // The chosen entry is read before the clear and becomes entry 0 of
                                // the new list, followed by the entries its revision keys lead to.
                                DCFile toQuery = (DCFile) querySet.toArray()[i];
                                querySet.clear();
                                int j = 0;
                                querySet.add(toQuery);
                                System.out.println(j++ + ".\t" + toQuery);
                                String revKey = toQuery.getRevisionKey();
                                // Follows revision keys through the file map and stops at a null
                                // or empty key, or at a key the map does not hold; A pointing to
                                // B, and B to C whose key is empty, gives the list 0 A, 1 B, 2 C.
                                while (revKey != null && revKey.length() > 0) {
                                    DCFile nextRev = mapFile.get(revKey);
                                    if (nextRev == null) {
                                        break;
                                    }
                                    System.out.println(j++ + ".\t" + nextRev);
                                    querySet.add(nextRev);
                                    revKey = nextRev.getRevisionKey();
                                }
                                System.out.println("This is the current query list.");
                            } else {
                                System.out.println("Wrong index.");
                            }
                        } catch (Exception e) {
                            System.out.println("Wrong index.");
                        }
                    }
                    if (parts[0].equals("setagehi")) {
                        try {
                            int ageDaysHi = Integer.parseInt(parts[1]);
                            // -1 removes the upper bound, because every lastUpdated value passes
                            // the <= check against Long.MAX_VALUE.
                            if (ageDaysHi == -1) {
                                dc.setTimeMillisHi(Long.MAX_VALUE);
                            } else {
                                // Midnight today in local time; milliseconds are not reset. With 7
                                // days the bound is 7 × 86,400,000 = 604,800,000 ms before that
                                // midnight.
                                Calendar c = new GregorianCalendar();
                                c.set(Calendar.HOUR_OF_DAY, 0);
                                c.set(Calendar.MINUTE, 0);
                                c.set(Calendar.SECOND, 0);
                                Date todayZero = c.getTime();
                                // setagehi 0 puts the bound at today's midnight, so entries
                                // updated later today are left out of queries.
                                dc.setTimeMillisHi(todayZero.getTime() - ageDaysHi * RalnoNor.DAYS_TO_MILLIS);
                            }
                            System.out.println("Age modified (upper bound): " + new Date(dc.getTimeMillisHi()).toString());
                        } catch (Exception ex) {
                            // A bad number is logged at SEVERE through the client's logger, and
                            // the bound stays as it was.
                            dc.getLog().log(Level.SEVERE, null, ex);
                        }
                    }
                    if (parts[0].equals("setagelo")) {
                        try {
                            int ageDaysLo = Integer.parseInt(parts[1]);
                            // -1 sets the lower bound to 0, the epoch, so no past update is
                            // excluded.
                            if (ageDaysLo == -1) {
                                dc.setTimeMillisLo(0L);
                            } else {
                                Calendar c = new GregorianCalendar();
                                c.set(Calendar.HOUR_OF_DAY, 0);
                                c.set(Calendar.MINUTE, 0);
                                c.set(Calendar.SECOND, 0);
                                Date todayZero = c.getTime();
                                // With setagelo 30, only entries updated no earlier than 30 days
                                // before today's midnight pass the >= check.
                                dc.setTimeMillisLo(todayZero.getTime() - ageDaysLo * RalnoNor.DAYS_TO_MILLIS);
                            }
                            System.out.println("Age modified (lower bound): " + new Date(dc.getTimeMillisLo()).toString());
                        } catch (Exception ex) {
                            dc.getLog().log(Level.SEVERE, null, ex);
                        }
                    }
                    if (parts[0].equals("setlimit")) {
                        try {
                            // Stored on the client for later queries with no range check, so 0 or
                            // a negative count is accepted as typed.
                            dc.setLimitRes(Integer.parseInt(parts[1]));
                            System.out.println("Limit modified.");
                        } catch (Exception ex) {
                            dc.getLog().log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    // Without a space the whole line is the command, and removing the newline lets
                    // equals() match exactly.
                    line = line.replaceAll("\n", "");
                    if (line.equals("list")) {
                        System.out.println("Current restore list has " + restoreSet.size() + " elements.");
                        int i = 0;
                        for (DCFile nextFile : restoreSet) {
                            System.out.println(i++ + ".\t" + nextFile);
                        }
                    }
                    if (line.equals("clear")) {
                        restoreSet.clear();
                        System.out.println("Current restore list has been cleared.");
                    }
                    // Unlike the commands around it, addheads is matched by prefix; the printed
                    // count includes HEAD entries that restoreSet already held.
                    if (line.startsWith("addheads")) {
                        int size = 0;
                        for (DCFile nextFile : querySet) {
                            if (nextFile.isHead()) {
                                restoreSet.add(nextFile);
                                size++;
                            }
                        }
                        System.out.println(size + " HEAD entries copied to restore list.");
                    }
                    if (line.equals("addall")) {
                        int size = 0;
                        for (DCFile nextFile : querySet) {
                            restoreSet.add(nextFile);
                            size++;
                        }
                        // size counts every query entry, including those restoreSet already held.
                        System.out.println(size + " entries copied to restore list.");
                    }
                    if (line.equals("restoreorg")) {
                        System.out.println("Restoring...");
                        System.out.println("Current restore list has " + restoreSet.size() + " elements.");
                        for (DCFile nextFile : restoreSet) {
                            System.out.print(nextFile);
                            // Each entry is restored with no target path, matching the original
                            // location the help text names; the result is printed per entry, and
                            // the list is emptied afterwards whether each entry succeeded or not.
                            System.out.println(dc.getManager().restore(nextFile, null, null) ? " OK" : " ERROR");
                        }
                        restoreSet.clear();
                    }
                    if (line.equals("restore")) {
                        JFileChooser chooser = new JFileChooser();
                        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        // The dialog is parented on RalnoNor.gui and blocks until it is closed;
                        // cancelling leaves restoreSet untouched.
                        int result = chooser.showSaveDialog(RalnoNor.gui);
                        if (result == JFileChooser.APPROVE_OPTION) {
                            System.out.println("Restoring...");
                            System.out.println("Current restore list has " + restoreSet.size() + " elements.");
                            for (DCFile nextFile : restoreSet) {
                                System.out.print(nextFile);
                                // The chosen directory's absolute path goes to the manager as the
                                // restore target for every entry.
                                System.out.println(dc.getManager().restore(nextFile, chooser.getSelectedFile().getAbsolutePath(), null) ? " OK" : " ERROR");
                            }
                            restoreSet.clear();
                        }
                    }
                }
                // Checked on the raw buffer after the command has run, and without regard to case,
                // so "EXIT" or any line beginning with exit ends the process with status 0.
                if (strBuf.toString().toLowerCase().startsWith("exit")) {
                    System.exit(0);
                }
                strBuf = new StringBuffer();
            } else {
                // End of input ends the console; the client goes on running.
                return;
            }
        }
    }
}
