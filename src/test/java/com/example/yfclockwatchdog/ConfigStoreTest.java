/*
 * Covers ConfigStore against real files in the Robolectric sandbox: writes and reads with an
 * external mirror, migration of versions 1 to 3 to version 4, recovery from a broken current file,
 * deletion, and refused configs. put writes raw text straight to disk so tests can plant old or
 * broken files that ConfigStore itself would not write.
 */
package com.example.yfclockwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a config that passes every check: version 4, the current schema and a verified
     * backend.
     */
    private static JSONObject config(String backend) throws Exception {
        return new JSONObject().put("configVersion", 4).put("configSchema", ConfigContract.SCHEMA)
                .put("selectedBackend", backend).put("backendVerified", true);
    }

    private static void put(File file, String text) throws Exception {
        // Creates the parent folders first, so a missing config directory does not fail the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void writtenConfigIsReadBackAndMirrored() throws Exception {
        ConfigStore.write(app, config("TANIX_W2"));
        assertEquals("TANIX_W2", ConfigStore.verifiedBackend(app));
        assertTrue(ConfigStore.mirrorAvailable(app));
    }

    @Test
    public void olderVersionsAreMigratedToVersionFour() throws Exception {
        // Each row holds stored JSON, the expected backend after migration and the expected
        // verified flag; version 3 keeps its unverified flag.
        String[][] cases = {
                {"{\"configVersion\":1,\"backend\":\"tanix\"}", "TANIX_W2", "true"},
                {"{\"configVersion\":2,\"selectedBackend\":\"xbh\"}", "SIGNAGE_XBH", "true"},
                {"{\"configVersion\":3,\"selectedBackend\":\"HUIDU\",\"backendVerified\":false}",
                        "HUIDU_75_FIRMWARE", "false"},
        };
        for (String[] each : cases) {
            put(ConfigStore.file(app), each[0]);
            JSONObject read = ConfigStore.readBest(app);
            assertEquals(4, read.getInt("configVersion"));
            assertEquals(ConfigContract.SCHEMA, read.getString("configSchema"));
            assertEquals(each[1], read.getString("selectedBackend"));
            assertEquals(Boolean.parseBoolean(each[2]), read.getBoolean("backendVerified"));
            // Reading also rewrites the file on disk as version 4, not only the returned object.
            assertEquals(4, new JSONObject(new String(Files.readAllBytes(ConfigStore.file(app).toPath()),
                    StandardCharsets.UTF_8)).getInt("configVersion"));
        }
    }

    @Test
    public void aBrokenCurrentFileIsRecoveredFromTheBackupThenTheMirror() throws Exception {
        // After two writes, the backup holds the first backend and the current file the second.
        ConfigStore.write(app, config("TANIX_W2"));
        ConfigStore.write(app, config("SIGNAGE_XBH"));
        put(ConfigStore.file(app), "{broken");
        assertEquals("TANIX_W2", ConfigStore.backendName(app));
        assertTrue(ConfigStore.recoveryInfo(app).startsWith("recovered from internal backup"));

        put(ConfigStore.file(app), "{broken");
        // With the backup gone too, the mirror is read and yields the same backend the backup
        // recovery gave.
        new File(ConfigStore.internalFolder(app), "power_scheduler_config.json.bak").delete();
        assertEquals("TANIX_W2", ConfigStore.backendName(app));
        assertTrue(ConfigStore.recoveryInfo(app).startsWith("recovered from external current"));
    }

    @Test
    public void afterDeleteTheMirrorIsNotRestoredUntilANewWrite() throws Exception {
        ConfigStore.write(app, config("TANIX_W2"));
        String mirrored = new String(Files.readAllBytes(ConfigStore.mirrorFile().toPath()), StandardCharsets.UTF_8);
        ConfigStore.delete(app);
        // Putting the mirror back after delete still leaves no config, so deletion is not undone
        // by a leftover mirror.
        put(ConfigStore.mirrorFile(), mirrored);
        assertFalse(ConfigStore.exists(app));

        ConfigStore.write(app, config("SIGNAGE_XBH"));
        // After a new write, removing both internal files leaves the mirror as the source that is
        // read.
        new File(ConfigStore.internalFolder(app), "power_scheduler_config.json").delete();
        new File(ConfigStore.internalFolder(app), "power_scheduler_config.json.bak").delete();
        assertEquals("SIGNAGE_XBH", ConfigStore.backendName(app));
    }

    @Test
    public void badVersionOrSchemaIsRefused() throws Exception {
        // Refused cases: version 5, version as a string, another schema, and an UNKNOWN backend.
        JSONObject[] refused = {
                config("TANIX_W2").put("configVersion", 5),
                config("TANIX_W2").put("configVersion", "4"),
                config("TANIX_W2").put("configSchema", "other"),
                config("UNKNOWN"),
        };
        for (JSONObject each : refused) {
            try {
                ConfigStore.write(app, each);
                fail("accepted " + each);
            } catch (java.io.IOException expected) {
                // A refused write leaves no config behind.
                assertFalse(ConfigStore.exists(app));
            }
        }
        // A planted file with the wrong schema reads as null instead of being migrated.
        put(ConfigStore.file(app), config("TANIX_W2").put("configSchema", "other").toString());
        assertNull(ConfigStore.readBest(app));
    }
}
