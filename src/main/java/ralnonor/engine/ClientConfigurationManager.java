package ralnonor.engine;

import ralnonor.RalnoNor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Holds the client settings read from and written to one XML file, plus the source configurations
 * kept in memory between load() and save().
 */
public class ClientConfigurationManager {

    private ArrayList<SourceConfiguration> sourceList = new ArrayList<SourceConfiguration>();
    private XMLConfiguration config;
    protected double maxSizePercent;
    protected String configPath;
    protected String dbPath;
    protected String discovery;
    protected String userId;
    protected boolean discoveryEnabled;

    /**
     * If the path cannot be resolved or the file cannot be parsed, the error is only logged and
     * config stays null, so later load() and save() calls fail inside their own catch blocks and
     * only log.
     */
    public ClientConfigurationManager() {
        try {
            configPath = manageClientConfigPath();
            config = new XMLConfiguration(configPath);
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the cached path once it is set. Otherwise the order is: client.xml in the working
     * directory, then an existing client.xml under ~/.RalnoNor, then a copy of client.xml.template
     * placed there. If none exist, the home path is returned for a file that does not exist yet.
     * Returns null only on an I/O error.
     */
    public String manageClientConfigPath() {
        if (configPath != null) {
            return configPath;
        }
        try {
            RalnoNor.getInstance().getLog().log(Level.INFO, "Home configuration path is " + System.getProperty("user.home"));
            String configDir = System.getProperty("user.home") + File.separator + ".RalnoNor";
            String homeClientConfig = configDir + File.separator + "client.xml";
            if (!(new File(configDir).exists())) {
                new File(configDir).mkdir();
            }
            File confFile = new File(homeClientConfig);
            File localFile = new File("client.xml");
            // The bare name resolves against the working directory.
            if (localFile.exists()) {
                return localFile.getName();
            }
            // copy client.xml.template to home directory
            if (!confFile.getParentFile().exists()) {
                confFile.getParentFile().mkdirs();
            }
            if (confFile.exists()) {
                return homeClientConfig;
            } // prefer local config to the one in the home dir
            // look for sample file
            Path clientXMLTemplate = Paths.get("client.xml.template");
            if (Files.exists(clientXMLTemplate)) {
                // No replace option is passed, so this throws if the target exists; the exists
                // check just above keeps that from happening.
                Files.copy(clientXMLTemplate, Paths.get(homeClientConfig));
                return homeClientConfig;
            }
            if (!localFile.exists()) {
                return homeClientConfig; // worst case - it needs to be populated by default info
            } else {
                return localFile.getName();
            }
        } catch (IOException ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
            return null;
        }
    }

    // manage sources from outside
    public ArrayList<SourceConfiguration> getSourceConfigurationList() {
        // This is the live list, not a copy; save() writes whatever callers leave in it.
        return sourceList;
    }

    /**
     * Writes the scalar settings first, then rebuilds the sources subtree from sourceList. Errors
     * are only logged, and the file may then be left unwritten.
     */
    public void save() {
        try {
            getConfig().setProperty("userid", getUserId());
            getConfig().setProperty("maxsizepercent", getMaxSizePercent());
            getConfig().setProperty("dbpath", getDbPath());
            getConfig().setProperty("discovery", getDiscovery());
            getConfig().setProperty("discovery[@enabled]", isDiscoveryEnabled());
            // The subtree is cleared because each source writes itself into the tree, so sources
            // removed from the list also disappear from the file.
            getConfig().clearTree("sources");
            for (Iterator<SourceConfiguration> it = sourceList.iterator(); it.hasNext();) {
                SourceConfiguration next = it.next();
                next.save(getConfig());
            }
            getConfig().save();
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    public void load() {
        try {
            getConfig().clear();
            getConfig().load();
            setMaxSizePercent(getConfig().getDouble("maxsizepercent"));
            setDbPath(getConfig().getString("dbpath"));
            setUserId(getConfig().getString("userid"));
            setDiscovery(getConfig().getString("discovery", "224.2.2.3:16111"));
            setDiscoveryEnabled(getConfig().getBoolean("discovery[@enabled]", false));
            List<HierarchicalConfiguration> source = getConfig().configurationsAt("sources.source");
            // The list is cleared only after the scalar keys have been read, so a load that fails
            // early keeps the previous sources.
            sourceList.clear();
            for (Iterator<HierarchicalConfiguration> it = source.iterator(); it.hasNext();) {
                HierarchicalConfiguration sub = it.next();
                SourceConfiguration sc = new SourceConfiguration();
                sc.load(sub);
                sc.setUserid(userId); // When client config is loaded, the userid should always be assigned to sources
                // otherwise, when saved, they would loose it
                sourceList.add(sc);
            }
        } catch (Exception ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A new source with compression 1, no delay, max size 0, ignore 0, no notification and
     * recursive scanning. It carries the current userId.
     */
    public SourceConfiguration getDefaultSourceConfiguration() { // returns default source configuration
        SourceConfiguration dsc = new SourceConfiguration();
        dsc.setUserid(userId);
        dsc.setCompression(1);
        dsc.setDelay(0);
        dsc.setMaxSize(0L);
        dsc.setIgnore(0);
        dsc.setNotify(false);
        dsc.setRecursive(true);
        return dsc;
    }

    /**
     * @return the maxSizePercent
     */
    public double getMaxSizePercent() {
        return maxSizePercent;
    }

    /**
     * @return the dbPath
     */
    public String getDbPath() {
        return dbPath;
    }

    /**
     * @return the discovery
     */
    public String getDiscovery() {
        return discovery;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the config
     */
    public XMLConfiguration getConfig() {
        return config;
    }

    /**
     * @param maxSizePercent the maxSizePercent to set
     */
    public void setMaxSizePercent(double maxSizePercent) {
        this.maxSizePercent = maxSizePercent;
    }

    /**
     * @param configPath the configPath to set
     */
    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    /**
     * @param dbPath the dbPath to set
     */
    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    /**
     * @param discovery the discovery to set
     */
    public void setDiscovery(String discovery) {
        this.discovery = discovery;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the discoveryEnabled
     */
    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    /**
     * @param discoveryEnabled the discoveryEnabled to set
     */
    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }
}
