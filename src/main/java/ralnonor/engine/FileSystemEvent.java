package ralnonor.engine;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;

/**
 * Data class for storing information about pending file system events 
 * for retrying with possible delay.
 */
public class FileSystemEvent implements Comparable<FileSystemEvent> {

    private SourceConfiguration sourceConfiguration;
    private int watchEvent;
    private String path;
    private String oldPath;
    private int tries;
    private long timeStamp;

    public FileSystemEvent(SourceConfiguration sc, int event, String path) {
        this.sourceConfiguration = sc;
        this.watchEvent = event;
        this.path = path;
        // Both slash kinds become the platform separator and runs of separators collapse. For
        // example, "dir//sub\file" becomes "dir/sub/file" on Unix.
        this.path = this.path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        while (this.path.contains(File.separator + File.separator)) {
            this.path = this.path.replace(File.separator + File.separator, File.separator);
        }
        // Set only at creation and never changed, so retries keep the original time for ordering.
        this.timeStamp = new Date().getTime();
    }

    /**
     * @return the sourceConfiguration
     */
    public SourceConfiguration getSourceConfiguration() {
        return sourceConfiguration;
    }

    /**
     * @param sourceConfiguration the sourceConfiguration to set
     */
    public void setSourceConfiguration(SourceConfiguration sourceConfiguration) {
        this.sourceConfiguration = sourceConfiguration;
    }

    /**
     * @return the watchEvent
     */
    public int getWatchEvent() {
        return watchEvent;
    }

    /**
     * @param watchEvent the watchEvent to set
     */
    public void setWatchEvent(int watchEvent) {
        this.watchEvent = watchEvent;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    // get filename from path
    public String getFilename() {
        return Paths.get(path).getFileName().toString();
    }

    /**
     * @return the tries
     */
    public int getTries() {
        return tries;
    }

    /**
     * @param tries the tries to set
     */
    public void setTries(int tries) {
        this.tries = tries;
    }

    /**
     * @return the oldPath
     */
    public String getOldPath() {
        return oldPath;
    }

    /**
     * @param oldPath the oldPath to set
     */
    public void setOldPath(String oldPath) {
        // Normalized the same way as path in the constructor; a null argument throws here.
        this.oldPath = oldPath;
        this.oldPath = this.oldPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        while (this.oldPath.contains(File.separator + File.separator)) {
            this.oldPath = this.oldPath.replace(File.separator + File.separator, File.separator);
        }
    }

    /**
     * Two events are equal when they have the same path and event type. Source, tries, timestamps
     * and oldPath are ignored. hashCode uses path alone, which stays consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileSystemEvent) {
            FileSystemEvent fse = (FileSystemEvent) obj;
            return fse.getPath().equals(path) && fse.getWatchEvent() == watchEvent;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * @return the timeStamp
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Orders events by creation time, older first.
     */
    @Override
    public int compareTo(FileSystemEvent o) {
        return (int) (getTimeStamp() - o.getTimeStamp());
    }
}
