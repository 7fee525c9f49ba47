/*
 * Holds the settings of one watched source folder and copies them from and to a Commons
 * Configuration tree. load takes each field's current value as its default, so a fresh object
 * yields compression 1, recursive true, and 0 or false for the rest. save appends a new source
 * element. SourceWatcher reads path and recursive.
 */
package ralnonor.engine;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * One watched source folder of the client configuration (element sources.source).
 */
public class SourceConfiguration {

    private String path;
    private String userid;
    /**
     * Default used by load when the element has no compression.
     */
    private int compression = 1;
    private int delay;
    private long maxSize;
    private int ignore;
    private boolean notify;
    /**
     * Default used by load when the element has no recursive flag.
     */
    private boolean recursive = true;

    /**
     * Reads one sources.source element.
     *
     * @param sub Source element
     */
    public void load(HierarchicalConfiguration sub) {
        // path and userid have no default, so a missing element leaves null.
        setPath(sub.getString("path"));
        setUserid(sub.getString("userid"));
        // Passing the current field as the default keeps it unchanged when the key is absent.
        setCompression(sub.getInt("compression", compression));
        setDelay(sub.getInt("delay", delay));
        setMaxSize(sub.getLong("maxsize", maxSize));
        setIgnore(sub.getInt("ignore", ignore));
        setNotify(sub.getBoolean("notify", notify));
        setRecursive(sub.getBoolean("recursive", recursive));
    }

    /**
     * Writes this source as a new sources.source element.
     *
     * @param config Client configuration
     */
    public void save(XMLConfiguration config) {
        // Index -1 creates a new source element. The later keys carry no index and go to the last
        // source element, which is that new one. So path must be added first, or the other values
        // would attach to the previous source.
        config.addProperty("sources.source(-1).path", path);
        config.addProperty("sources.source.userid", userid);
        config.addProperty("sources.source.compression", compression);
        config.addProperty("sources.source.delay", delay);
        config.addProperty("sources.source.maxsize", maxSize);
        config.addProperty("sources.source.ignore", ignore);
        config.addProperty("sources.source.notify", notify);
        config.addProperty("sources.source.recursive", recursive);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public int getIgnore() {
        return ignore;
    }

    public void setIgnore(int ignore) {
        this.ignore = ignore;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
}
