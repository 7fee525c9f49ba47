/*
 * Tracks a first-seen and a last-seen time, stored as a "first,last" millisecond pair in a file of
 * the same name under each of three directories below the user's home. getInstallationDate reads
 * every existing copy, keeping the largest first value and the largest last value, and returns 0
 * if the current time is earlier than that last value. Otherwise it rewrites all copies with the
 * kept first value and the current time and returns the first value; on any error it logs and
 * returns the current time.
 */
package ralnonor.misc;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;

public class Protector {

    final String uuidName = "f48a37af-02c2-446a-b715-4b48cddfc7cb";
    final String[] paths = { System.getProperty("user.home")+File.separator+".RalnoNor",
                             System.getProperty("user.home")+File.separator+"AppData"+File.separator+"Local"+File.separator+"RalnoNor",
                             System.getProperty("user.home")+File.separator+"AppData"+File.separator+"Local"+File.separator+"Temp" };
    
    public long getInstallationDate() {
        try {
            long instDate = 0;
            long lastDate = 0;
            
            for (String nextPath : paths) {
                Path filePath = Paths.get(nextPath + File.separator + uuidName);
                if (Files.exists(filePath)) {
                    long[] dates = new long[2];
                    // A file that fails to read leaves its unparsed slots at 0, which never raises
                    // the maxima.
                    getFileDates(filePath, dates);
                    if (dates[0] > instDate)
                        instDate = dates[0];
                    if (dates[1] > lastDate)
                        lastDate = dates[1];
                }
            }

            DateTime now = DateTime.now();
            // With no readable file, both values default to now, so a first run returns the
            // current time.
            if (instDate==0)
                instDate = now.getMillis();
            if (lastDate==0)
                lastDate = now.getMillis();
            
            // Clock set back before the last recorded run
            if (now.getMillis() < lastDate)
                return 0;
            
            for (String nextPath : paths) {
                Path filePath = Paths.get(nextPath + File.separator + uuidName);
                if (!Files.exists(filePath)) {
                    // Only the directory is made here; setFileDates creates or overwrites the
                    // file, and a failed write there is ignored.
                    Files.createDirectories(Paths.get(nextPath));
                }
                setFileDates(filePath, new long[]{ instDate, now.getMillis() });
            }
            
            return instDate;
        } catch (Exception e) {
            Logger.getLogger(Protector.class.getName()).log(Level.SEVERE, null, e);
            return DateTime.now().getMillis();
        }
    }
    
    private void getFileDates(Path path, long[] dates) {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(path))) {
            String[] bothNow = in.readUTF().split(",");
            dates[0] = Long.parseLong(bothNow[0]);
            dates[1] = Long.parseLong(bothNow[1]);
        } catch (Exception e) {
        }
    }
    
    private void setFileDates(Path path, long[] dates) {
        String bothNow = ""+dates[0]+","+dates[1];
        try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(path))){
            out.writeUTF(bothNow);
        } catch (Exception e) {
        }
    }
}
