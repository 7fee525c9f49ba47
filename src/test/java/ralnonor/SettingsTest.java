/*
 * Checks settings behaviour that works without a running client: the client configuration, the
 * encrypted settings archive, key validation in Cryptor and the installation date kept by
 * Protector. Harness.prepare sets up one home directory before any test runs, and every test reads
 * and writes files under it. The second test also uses the RalnoNor singleton.
 */
package ralnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;

import ralnonor.engine.BackupManager;
import ralnonor.engine.ClientConfigurationManager;
import ralnonor.engine.SourceConfiguration;
import ralnonor.misc.Cryptor;
import ralnonor.misc.Protector;

/**
 * Settings and the public calls that need no running client.
 */
class SettingsTest {

    @BeforeAll
    static void home() throws Exception {
        Harness.prepare("rnsettings");
    }

    @Test
    void clientConfigurationIsCopiedFromTheTemplateAndSavedWithItsSources() throws Exception {
        // Deleting client.xml makes the manager create it again, so the default first source
        // "/path/to/folder" shows where the new file's content came from.
        Files.delete(Harness.home.resolve(".RalnoNor/client.xml"));
        ClientConfigurationManager manager = new ClientConfigurationManager();
        assertEquals(Harness.home.resolve(".RalnoNor/client.xml").toString(), manager.manageClientConfigPath());
        manager.load();
        assertEquals("/path/to/folder", manager.getSourceConfigurationList().get(0).getPath());
        manager.getSourceConfigurationList().get(0).setDelay(7);
        // The default source is filled in and appended to the live list, so save writes both
        // sources.
        SourceConfiguration added = manager.getDefaultSourceConfiguration();
        added.setPath("/second");
        manager.getSourceConfigurationList().add(added);
        manager.save();

        // A fresh manager rereads the file, so these checks see only what save wrote to disk.
        ClientConfigurationManager reloaded = new ClientConfigurationManager();
        reloaded.load();
        assertEquals(2, reloaded.getSourceConfigurationList().size());
        assertEquals(7, reloaded.getSourceConfigurationList().get(0).getDelay());
        assertEquals("/second", reloaded.getSourceConfigurationList().get(1).getPath());
        // The appended source sits at index 1, and its userid comes back as "~" from the defaults,
        // although only its path was set.
        assertEquals("~", reloaded.getConfig().getString("sources.source(1).userid"));
    }

    @Test
    void settingsThatDoNotDecryptCountAsMissingAndNewOnesAreReadBack() throws Exception {
        Path settings = Harness.home.resolve(".RalnoNor/config.dccg");
        // settings written with another key (elsewhere, so that no archive of that path is mounted)
        Path foreign = Harness.home.resolve("foreign.dccg");
        // The archive detector takes the password "another key", so the archive can be read only
        // with that key.
        TFile other = new TFile(foreign + "/usrdat.cfg", BackupManager.getAESPasswordArchiveDetector("dccg", "another key"));
        try (ObjectOutputStream out = new ObjectOutputStream(new TFileOutputStream(other))) {
            out.writeObject(new HashMap<>(Map.of("password", "foreign")));
        }
        // Unmounting flushes the archive to disk before it is moved into place as the real
        // settings file.
        TVFS.umount();
        Files.move(foreign, settings);
        RalnoNor dc = RalnoNor.getInstance();
        // An archive that cannot be opened with the client's key gives null, as if no setting were
        // stored.
        assertNull(dc.getConfig("password"));
        dc.setConfig("password", "kept");
        // Clearing the private currentConfig cache makes the next getConfig read the file again
        // instead of returning the value held in memory.
        Field cache = RalnoNor.class.getDeclaredField("currentConfig");
        cache.setAccessible(true);
        cache.set(dc, null);
        assertEquals("kept", dc.getConfig("password"));
        // Each byte maps to one character in ISO-8859-1, so the plain value "kept" would show up
        // here if it were stored unencrypted.
        assertFalse(new String(Files.readAllBytes(settings), "ISO-8859-1").contains("kept"));
    }

    @Test
    void cryptorRefusesKeysThatAreNotValid() {
        // Each key goes to a fresh Cryptor and is also the assertion message, so a failure names
        // the key.
        for (String key : new String[]{"xyz", "123QUJDRA=="}) {
            Cryptor cryptor = new Cryptor();
            cryptor.decrypt(key);
            assertFalse(cryptor.isValid(), key);
        }
    }

    @Test
    void installationDateIsKeptAndAClockSetBackGivesZero() throws Exception {
        Protector protector = new Protector();
        long installed = protector.getInstallationDate();
        // A new installation date must lie within one minute (60000 ms) of now.
        assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60000);
        assertEquals(installed, protector.getInstallationDate());

        Path dates = Harness.home.resolve(".RalnoNor/f48a37af-02c2-446a-b715-4b48cddfc7cb");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(dates))) {
            // The record holds the installation date and a second time one day (86400000 ms) after
            // now, so the current clock seems to be behind the last recorded time.
            out.writeUTF(installed + "," + (System.currentTimeMillis() + 86400000L));
        }
        assertEquals(0, protector.getInstallationDate());
    }
}
