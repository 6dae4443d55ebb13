/*
 * Keeps one JSON configuration on disk: an authoritative copy in the app's private files folder
 * and a mirror copy in a fixed folder on shared storage. Every read goes through readBest, which
 * tries internal current, internal backup, external current and external backup in that order,
 * migrates older versions, and rewrites the internal copy from whichever source is first accepted.
 * Writes and repairs go through atomicWrite, which writes a temp file, re-reads it, and only then
 * replaces the target. All disk access is serialized on one static lock, and each operation also
 * records its outcome in a separate status file.
 */
package com.example.yfclockwatchdog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigStore {
    /**
     * Every file that is accepted must end at this version; older supported versions are migrated
     * up to it on read and on write.
     */
    static final int CURRENT_VERSION = ConfigContract.CURRENT_VERSION;
    private static final String DIR = "On_Off Android LCD";
    private static final String FILE = "power_scheduler_config.json";
    private static final String STATUS_FILE = "config_store_status.json";
    private static final String RESET_MARKER = ".external_restore_blocked";
    /**
     * Files larger than 4 MiB are treated as unreadable, which also keeps the cast of the file
     * length to an int array size in range.
     */
    private static final long MAX_CONFIG_BYTES = 4L * 1024L * 1024L;
    /**
     * Serializes every read, write, delete and status call, so the temp, backup and marker files
     * of one operation are never mixed with another's.
     */
    private static final Object LOCK = new Object();
    /**
     * Only updated under LOCK; it is lost when the process ends, which is why status() falls back
     * to the value saved in the status file.
     */
    private static volatile Source lastSource = Source.NONE;

    /**
     * Names which file the last successful read or write used; NONE means nothing valid was found
     * or the config was deleted.
     */
    enum Source { NONE, INTERNAL_CURRENT, INTERNAL_BACKUP, EXTERNAL_CURRENT, EXTERNAL_BACKUP }

    /**
     * A config that passed migration and validation, paired with the version it was stored at
     * before migration.
     */
    private static final class Candidate {
        final JSONObject object;
        final int sourceVersion;

        Candidate(JSONObject object, int sourceVersion) {
            this.object = object;
            this.sourceVersion = sourceVersion;
        }

        /**
         * True when the stored file predates the current version, so the migrated object differs
         * from disk and should be persisted.
         */
        boolean migrated() { return sourceVersion < CURRENT_VERSION; }
    }

    /**
     * Outcome of a best-effort mirror write; failures are reported here rather than thrown, so a
     * missing external mount never fails the main operation.
     */
    private static final class MirrorResult {
        final boolean success;
        final String message;

        MirrorResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Immutable snapshot built by status(), combining in-memory state, the persisted status file
     * and live checks of the mirror and the reset marker.
     */
    static final class StorageStatus {
        final Source source;
        final String authoritativePath;
        final String mirrorPath;
        final boolean recovered;
        final String recoverySource;
        final long recoveryTimeMillis;
        final int migratedFromVersion;
        final boolean mirrorValid;
        final boolean externalRestoreBlocked;
        final boolean lastMirrorWriteSucceeded;
        final String mirrorMessage;

        StorageStatus(Source source, String authoritativePath, String mirrorPath,
                      boolean recovered, String recoverySource, long recoveryTimeMillis,
                      int migratedFromVersion, boolean mirrorValid,
                      boolean externalRestoreBlocked, boolean lastMirrorWriteSucceeded,
                      String mirrorMessage) {
            this.source = source;
            this.authoritativePath = authoritativePath;
            this.mirrorPath = mirrorPath;
            this.recovered = recovered;
            this.recoverySource = recoverySource;
            this.recoveryTimeMillis = recoveryTimeMillis;
            this.migratedFromVersion = migratedFromVersion;
            this.mirrorValid = mirrorValid;
            this.externalRestoreBlocked = externalRestoreBlocked;
            this.lastMirrorWriteSucceeded = lastMirrorWriteSucceeded;
            this.mirrorMessage = mirrorMessage;
        }
    }

    private ConfigStore() {}

    static File folder() { return new File("/mnt/sdcard", DIR); }
    /**
     * Uses the application context's files directory, so the path is the same whichever Context is
     * passed in.
     */
    static File internalFolder(Context c) { return new File(c.getApplicationContext().getFilesDir(), DIR); }
    static File file(Context c) { return new File(internalFolder(c), FILE); }
    static File mirrorFile() { return new File(folder(), FILE); }

    /**
     * Goes through the full readBest path, so even this check can migrate, repair or restore files
     * as a side effect.
     */
    static boolean exists(Context c) { return readBest(c) != null; }

    /**
     * Removes every internal and external config file and leaves a reset marker behind, so
     * readBest cannot quietly restore from the mirror if any external delete fails.
     */
    static void delete(Context c) {
        synchronized (LOCK) {
            File internal = internalFolder(c);
            deleteIfPresent(new File(internal, FILE));
            deleteIfPresent(new File(internal, FILE + ".tmp"));
            deleteIfPresent(new File(internal, FILE + ".bak"));
            // The folder is recreated before the marker is written; the marker write is best
            // effort and its failure is ignored.
            ensureDirectory(internal);
            writeMarker(new File(internal, RESET_MARKER));

            // Reset phải xóa store mà app đang đọc. Mirror ngoài chỉ là bản sao/rescue source
            // và không được phép làm lệnh xóa thất bại dù mount vắng hoặc không ghi được.
            deleteIfPresent(mirrorFile());
            deleteIfPresent(new File(folder(), FILE + ".tmp"));
            deleteIfPresent(new File(folder(), FILE + ".bak"));
            // The NONE status recorded next replaces lastSource and the mirror fields, but earlier
            // recovery and migration fields stay in the status file.
            lastSource = Source.NONE;
            recordStatus(c, Source.NONE, null, 0,
                    new MirrorResult(false, "config deleted"));
        }
    }

    /**
     * Returns an empty string both when no config exists and when the key is missing.
     */
    static String backendName(Context c) {
        JSONObject o = readBest(c);
        return o != null ? o.optString("selectedBackend", "") : "";
    }

    static boolean firmwareAlarmAvailable(Context c) {
        JSONObject o = readBest(c);
        return o != null && o.optBoolean("huiduFirmwareAvailable", false);
    }

    /**
     * Returns the backend only when backendVerified is literally true; otherwise the result is an
     * empty string even if a backend is stored.
     */
    static String verifiedBackend(Context c) {
        JSONObject o = readBest(c);
        if (o == null || !o.optBoolean("backendVerified", false)) return "";
        return o.optString("selectedBackend", "");
    }

    static boolean verifiedRoot(Context c) {
        JSONObject o = readBest(c);
        return o != null && o.optBoolean("backendVerified", false)
                && o.optBoolean("rootAvailable", false);
    }

    /**
     * The first candidate that reads, migrates and validates wins. A fallback candidate is used
     * only if it can also be written back as the internal current file; otherwise the next source
     * is tried. Returns null when nothing qualifies.
     */
    static JSONObject readBest(Context c) {
        synchronized (LOCK) {
            File internalCurrent = file(c);
            Candidate internal = readCandidate(internalCurrent, false);
            if (internal != null) {
                // A valid internal current file is returned even when the migration below cannot
                // be saved; only the status file records that failure.
                lastSource = Source.INTERNAL_CURRENT;
                // The rotating write moves the still-valid old-version file to .bak before the
                // migrated copy takes its place.
                if (internal.migrated()) {
                    try {
                        atomicWrite(internalCurrent, internal.object, true);
                        MirrorResult mirror = writeMirror(internal.object);
                        clearResetMarkerWhenMirrorIsSafe(c, mirror);
                        recordStatus(c, Source.INTERNAL_CURRENT, null,
                                internal.sourceVersion, mirror);
                    } catch (IOException ignored) {
                        recordStatus(c, Source.INTERNAL_CURRENT, null,
                                internal.sourceVersion,
                                new MirrorResult(false, "migration could not be persisted"));
                    }
                }
                return internal.object;
            }

            // Reached only when the internal current file is missing, unreadable or invalid.
            // repairAuthoritative does not rotate, so the backup being restored from is not
            // overwritten.
            Candidate internalBackup = readCandidate(new File(internalFolder(c), FILE + ".bak"), false);
            // A backup from an older version is migrated in memory, and that migrated form is what
            // gets written back. For example, a v1 backup returns with migratedFromVersion set to
            // 1.
            if (internalBackup != null && repairAuthoritative(c, internalBackup.object)) {
                lastSource = Source.INTERNAL_BACKUP;
                MirrorResult mirror = writeMirror(internalBackup.object);
                clearResetMarkerWhenMirrorIsSafe(c, mirror);
                recordStatus(c, Source.INTERNAL_BACKUP, "internal backup",
                        internalBackup.migrated() ? internalBackup.sourceVersion : 0,
                        mirror);
                return internalBackup.object;
            }

            // Sau khi reset, không khôi phục từ mirror ngoài cho đến khi marker được xóa.
            boolean resetPending = new File(internalFolder(c), RESET_MARKER).isFile();
            // After delete() the marker blocks both external sources until a later successful
            // mirror write removes it.
            if (resetPending) {
                lastSource = Source.NONE;
                return null;
            }

            // The mirror is rewritten from the object just accepted, which also rotates the
            // external file and brings an older mirror up to the current version.
            Candidate mirrorCurrent = readCandidate(mirrorFile(), false);
            if (mirrorCurrent != null && repairAuthoritative(c, mirrorCurrent.object)) {
                lastSource = Source.EXTERNAL_CURRENT;
                MirrorResult mirror = writeMirror(mirrorCurrent.object);
                clearResetMarkerWhenMirrorIsSafe(c, mirror);
                recordStatus(c, Source.EXTERNAL_CURRENT, "external current",
                        mirrorCurrent.migrated() ? mirrorCurrent.sourceVersion : 0,
                        mirror);
                return mirrorCurrent.object;
            }

            // Last fallback; its recovery is recorded as "external backup" in the status file.
            Candidate mirrorBackup = readCandidate(new File(folder(), FILE + ".bak"), false);
            if (mirrorBackup != null && repairAuthoritative(c, mirrorBackup.object)) {
                lastSource = Source.EXTERNAL_BACKUP;
                MirrorResult mirror = writeMirror(mirrorBackup.object);
                clearResetMarkerWhenMirrorIsSafe(c, mirror);
                recordStatus(c, Source.EXTERNAL_BACKUP, "external backup",
                        mirrorBackup.migrated() ? mirrorBackup.sourceVersion : 0,
                        mirror);
                return mirrorBackup.object;
            }

            // lastSource is reset here, but nothing is written to the status file for a failed
            // read.
            lastSource = Source.NONE;
            return null;
        }
    }

    /**
     * Throws when the value is null, not at a supported numeric version, or fails validation; in
     * each of those cases nothing is written. A failing mirror write does not throw and is only
     * recorded in the status.
     */
    static void write(Context c, JSONObject value) throws Exception {
        synchronized (LOCK) {
            // Migrates a copy of the value, with schema repair allowed, so the caller's object is
            // never changed.
            Candidate candidate = prepareForWrite(value);
            atomicWrite(file(c), candidate.object, true);
            MirrorResult mirror = writeMirror(candidate.object);
            // Clearing the marker only after a successful mirror write means the mirror now holds
            // this config, not something left over from before a reset.
            clearResetMarkerWhenMirrorIsSafe(c, mirror);
            lastSource = Source.INTERNAL_CURRENT;
            recordStatus(c, Source.INTERNAL_CURRENT, null,
                    candidate.migrated() ? candidate.sourceVersion : 0, mirror);
        }
    }

    /**
     * Read-only apart from parsing files: it never migrates or repairs, unlike readBest.
     */
    static StorageStatus status(Context c) {
        synchronized (LOCK) {
            JSONObject status = readLooseJson(new File(internalFolder(c), STATUS_FILE));
            String sourceName = status == null ? "" : status.optString("lastSource", "");
            // Prefers the in-memory source; the persisted name is used only when this process has
            // not yet recorded one, and an unknown name leaves NONE.
            Source recordedSource = lastSource;
            if (recordedSource == Source.NONE && !sourceName.isEmpty()) {
                try { recordedSource = Source.valueOf(sourceName); }
                catch (IllegalArgumentException ignored) {}
            }
            String recoverySource = status == null ? "" : status.optString("lastRecoverySource", "");
            long recoveryTime = status == null ? 0L : status.optLong("lastRecoveryAt", 0L);
            int migratedFrom = status == null ? 0 : status.optInt("lastMigratedFromVersion", 0);
            // The recovered flag is derived from a non-empty recovery source. With no status file,
            // the mirror message is "not attempted" and the write-succeeded flag is false.
            return new StorageStatus(
                    recordedSource, file(c).getAbsolutePath(), mirrorFile().getAbsolutePath(),
                    !recoverySource.isEmpty(), recoverySource, recoveryTime, migratedFrom,
                    readCandidate(mirrorFile(), false) != null,
                    new File(internalFolder(c), RESET_MARKER).isFile(),
                    status != null && status.optBoolean("lastMirrorWriteSucceeded", false),
                    status == null ? "not attempted" : status.optString("lastMirrorMessage", ""));
        }
    }

    /**
     * Validity is checked live by parsing and validating the mirror file, not taken from the last
     * write result.
     */
    static boolean mirrorAvailable(Context c) { return status(c).mirrorValid; }

    /**
     * Builds a one-line diagnostic from status(); the recovery time is printed as raw epoch
     * milliseconds.
     */
    static String recoveryInfo(Context c) {
        StorageStatus status = status(c);
        if (!status.recovered) return "no recovery recorded";
        return "recovered from " + status.recoverySource + " at " + status.recoveryTimeMillis
                + "; migratedFrom=" + status.migratedFromVersion
                + "; mirror=" + status.mirrorMessage
                + "; externalRestoreBlocked=" + status.externalRestoreBlocked;
    }

    /**
     * Uses readBest, so showing the summary can also trigger repair. configVersion falls back to
     * the current version when the key is missing.
     */
    static String summary(Context c) {
        try {
            JSONObject o = readBest(c);
            if (o == null) return "Config không hợp lệ — hãy quét lại thiết bị";
            return "Config v" + o.optInt("configVersion", CURRENT_VERSION)
                    + "\nModel: " + o.optString("model", "?")
                    + "\nBoard: " + o.optString("board", "?")
                    + "\nBackend: " + o.optString("selectedBackend", "UNKNOWN")
                    + "\nAPI: " + o.optString("powerApi", "none")
                    + "\nPackage ứng viên: " + join(o.optJSONArray("candidatePackages"))
                    + "\nComponent ứng viên: " + join(o.optJSONArray("candidateComponents"))
                    + "\nAPI ứng viên: " + join(o.optJSONArray("candidateApis"));
        } catch (Exception e) { return "Không thể đọc config"; }
    }

    /**
     * Null and empty arrays both produce the placeholder text; other entries are joined with comma
     * and space, using optString for non-string items.
     */
    private static String join(JSONArray a) {
        if (a == null || a.length() == 0) return "không thấy";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            if (b.length() > 0) b.append(", ");
            b.append(a.optString(i));
        }
        return b.toString();
    }

    /**
     * Unlike readCandidate, this reports why a value is rejected through the exception message.
     */
    private static Candidate prepareForWrite(JSONObject value) throws Exception {
        if (value == null) throw new IOException("config is null");
        // The deep copy via text keeps later migration puts off the caller's object.
        JSONObject migrated = new JSONObject(value.toString());
        // A numeric string such as "3" is rejected here, even though optInt would convert it.
        if (!(migrated.opt("configVersion") instanceof Number)) {
            throw new IOException("configVersion must be numeric");
        }
        int sourceVersion = migrated.optInt("configVersion", 0);
        if (!ConfigContract.isSupportedSourceVersion(sourceVersion)) {
            throw new IOException("unsupported config version " + sourceVersion);
        }
        // Schema repair is allowed only on this write path, so a current-version value without
        // configSchema gets one added before validation.
        migrated = migrate(migrated, sourceVersion, true);
        validateCurrent(migrated);
        return new Candidate(migrated, sourceVersion);
    }

    /**
     * Any failure, whether unreadable, wrong type, unsupported version or invalid after migration,
     * gives null, so callers simply fall through to the next source.
     */
    private static Candidate readCandidate(File file, boolean allowCurrentSchemaRepair) {
        JSONObject raw = readLooseJson(file);
        if (raw == null) return null;
        // configVersion must be a JSON number; the same rule is applied on write.
        if (!(raw.opt("configVersion") instanceof Number)) return null;
        int sourceVersion = raw.optInt("configVersion", 0);
        if (!ConfigContract.isSupportedSourceVersion(sourceVersion)) return null;
        try {
            JSONObject migrated = migrate(raw, sourceVersion, allowCurrentSchemaRepair);
            validateCurrent(migrated);
            return new Candidate(migrated, sourceVersion);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Steps run in sequence, each raising the version by one, so a v1 file passes through all
     * three. The source version passed to the last step lets it record where the chain started.
     */
    private static JSONObject migrate(JSONObject raw, int sourceVersion,
                                      boolean allowCurrentSchemaRepair) throws Exception {
        // Works on a copy, so the raw object from disk stays unchanged if validation later rejects
        // the result.
        JSONObject out = new JSONObject(raw.toString());
        int version = sourceVersion;
        if (version == 1) { migrateV1ToV2(out); version = 2; }
        if (version == 2) { migrateV2ToV3(out); version = 3; }
        if (version == 3) { migrateV3ToV4(out, sourceVersion); version = 4; }
        // Only reached for files already at the current version: a file migrated here through the
        // v3 step already has a schema, so only current files that lack one are patched.
        if (version == CURRENT_VERSION && allowCurrentSchemaRepair
                && !out.has("configSchema")) {
            out.put("configSchema", ConfigContract.SCHEMA);
        }
        return out;
    }

    /**
     * Takes the backend from the first non-blank of three legacy keys, in order; selectedBackend
     * is left untouched when the canonical result is empty.
     */
    private static void migrateV1ToV2(JSONObject o) throws Exception {
        String backend = o.optString("selectedBackend", "").trim();
        if (backend.isEmpty()) backend = o.optString("backendName", "").trim();
        if (backend.isEmpty()) backend = o.optString("backend", "").trim();
        backend = ConfigContract.canonicalBackend(backend);
        if (!backend.isEmpty()) o.put("selectedBackend", backend);
        // An existing boolean backendVerified is kept, and anything else is replaced with the
        // inferred value.
        if (!(o.opt("backendVerified") instanceof Boolean)) {
            o.put("backendVerified", ConfigContract.inferLegacyVerified(backend));
        }
        o.put("configVersion", 2);
    }

    /**
     * Only re-canonicalizes the backend and fills in a missing verified flag; no keys are renamed
     * here.
     */
    private static void migrateV2ToV3(JSONObject o) throws Exception {
        String backend = ConfigContract.canonicalBackend(
                o.optString("selectedBackend", "").trim());
        if (!backend.isEmpty()) o.put("selectedBackend", backend);
        if (!(o.opt("backendVerified") instanceof Boolean)) {
            o.put("backendVerified", ConfigContract.inferLegacyVerified(backend));
        }
        o.put("configVersion", 3);
    }

    /**
     * Stamps the schema and migration details, so a file that has been through this step always
     * carries migratedFromVersion and migratedAt.
     */
    private static void migrateV3ToV4(JSONObject o, int sourceVersion) throws Exception {
        String backend = ConfigContract.canonicalBackend(
                o.optString("selectedBackend", "").trim());
        if (!backend.isEmpty()) o.put("selectedBackend", backend);
        if (!(o.opt("backendVerified") instanceof Boolean)) {
            o.put("backendVerified", ConfigContract.inferLegacyVerified(backend));
        }
        o.put("configSchema", ConfigContract.SCHEMA);
        o.put("configVersion", 4);
        // Holds the original source version, for example 1 for a v1 file, not 3.
        o.put("migratedFromVersion", sourceVersion);
        o.put("migratedAt", System.currentTimeMillis());
    }

    /**
     * Passes both type flags and coerced values, so the contract check can tell a wrong type from
     * a wrong value.
     */
    private static void validateCurrent(JSONObject o) throws IOException {
        Object version = o.opt("configVersion");
        Object schema = o.opt("configSchema");
        Object backend = o.opt("selectedBackend");
        Object verified = o.opt("backendVerified");
        ConfigContract.Validation validation = ConfigContract.validateCurrent(
                version instanceof Number, o.optInt("configVersion", 0),
                schema instanceof String, o.optString("configSchema", ""),
                backend instanceof String, o.optString("selectedBackend", ""),
                verified instanceof Boolean,
                verified instanceof Boolean && (Boolean) verified);
        // The reason from the contract becomes the exception message that write() callers see.
        if (!validation.valid) throw new IOException(validation.reason);
    }

    /**
     * Returns null instead of throwing for a missing file, a wrong size, a short read or text that
     * is not a JSON object.
     */
    private static JSONObject readLooseJson(File file) {
        // The lower bound of 2 rejects empty and one-byte files, since the smallest JSON object
        // "{}" is two bytes.
        if (file == null || !file.isFile() || file.length() < 2L || file.length() > MAX_CONFIG_BYTES) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                // Zero-length reads are retried rather than counted, and end of stream breaks out
                // so the length check below can catch truncation.
                if (n == 0) continue;
                read += n;
            }
            // A file that shrank while being read is rejected instead of being parsed in part.
            if (read != bytes.length) return null;
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception ignored) { return null; }
    }

    private static boolean repairAuthoritative(Context c, JSONObject value) {
        try {
            // Without rotation, a broken internal current file is deleted rather than moved to
            // .bak, so a good internal backup being restored is kept.
            atomicWrite(file(c), value, false);
            return true;
        } catch (IOException ignored) { return false; }
    }

    /**
     * Always rotates the mirror, so a valid earlier mirror survives as the external .bak file.
     */
    private static MirrorResult writeMirror(JSONObject value) {
        try {
            atomicWrite(mirrorFile(), value, true);
            return new MirrorResult(true, "mirror updated");
        } catch (IOException e) {
            String cause = e.getClass().getSimpleName();
            return new MirrorResult(false, "mirror unavailable: " + cause);
        }
    }

    /**
     * A failed or absent mirror result leaves the marker in place and keeps external restore
     * blocked.
     */
    private static void clearResetMarkerWhenMirrorIsSafe(Context c, MirrorResult mirror) {
        if (mirror == null || !mirror.success) return;
        deleteIfPresent(new File(internalFolder(c), RESET_MARKER));
    }

    /**
     * Order matters here: the temp file is written and synced, then validated, then the target is
     * moved aside, then the temp is renamed over it. With rotation, a valid old target becomes
     * .bak; an invalid one is simply deleted so it cannot replace a good backup.
     */
    private static void atomicWrite(File target, JSONObject value, boolean rotateValidCurrent)
            throws IOException {
        File dir = target.getParentFile();
        if (!ensureDirectory(dir)) throw new IOException("cannot create config folder");
        File temp = new File(dir, target.getName() + ".tmp");
        File backup = new File(dir, target.getName() + ".bak");

        // Removes any temp file left by an interrupted earlier write before writing a fresh one.
        deleteIfPresent(temp);
        writeAndSync(temp, value.toString().getBytes(StandardCharsets.UTF_8));
        // The temp file must read back at exactly the current version, so a value that would still
        // need migration is rejected rather than committed.
        Candidate verifiedTemp = readCandidate(temp, false);
        if (verifiedTemp == null || verifiedTemp.sourceVersion != CURRENT_VERSION) {
            deleteIfPresent(temp);
            throw new IOException("temporary config failed validation");
        }

        // Checked before any rename, because after rotation the target path no longer holds the
        // old file.
        boolean oldCurrentValid = readCandidate(target, false) != null;
        if (target.isFile()) {
            // The old backup is deleted first, because renameTo onto an existing file is not
            // guaranteed to replace it.
            if (rotateValidCurrent && oldCurrentValid) {
                if (backup.exists() && !backup.delete()) {
                    deleteIfPresent(temp);
                    throw new IOException("cannot rotate config backup");
                }
                // If renaming fails, the copy fallback still leaves a synced backup, and the
                // current file is removed so the commit rename below can succeed.
                if (!target.renameTo(backup)) {
                    // Rename thất bại: sao chép sang backup rồi xóa bản hiện tại.
                    copyAndSync(target, backup);
                    if (!target.delete()) {
                        deleteIfPresent(temp);
                        throw new IOException("cannot replace current config");
                    }
                }
            } else if (!target.delete()) {
                deleteIfPresent(temp);
                throw new IOException("cannot replace current config");
            }
        }
        // If this rename fails the target path is empty, so the rotating path tries to put a copy
        // of the backup back.
        if (!temp.renameTo(target)) {
            if (rotateValidCurrent && backup.isFile()) restoreBackup(backup, target);
            deleteIfPresent(temp);
            throw new IOException("cannot commit config");
        }
    }

    private static void copyAndSync(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
            output.flush();
            // Syncing before close makes sure the copy has reached storage before the caller
            // deletes the source.
            output.getFD().sync();
        }
    }

    /**
     * Best effort: a failure here leaves the target missing, and the IOException thrown by the
     * caller still reports the commit failure.
     */
    private static void restoreBackup(File backup, File target) {
        try { copyAndSync(backup, target); }
        catch (IOException ignored) {}
    }

    /**
     * The sync makes sure the bytes reach storage before the file is re-read or renamed into
     * place.
     */
    private static void writeAndSync(File file, byte[] content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
            out.flush();
            out.getFD().sync();
        }
    }

    /**
     * Accepts an existing directory or creates it with its parents; false means the path is
     * unusable.
     */
    private static boolean ensureDirectory(File dir) { return dir != null && (dir.isDirectory() || dir.mkdirs()); }

    /**
     * Only regular files are deleted, and a failed delete is ignored.
     */
    private static void deleteIfPresent(File file) {
        if (file != null && file.isFile()) file.delete();
    }

    /**
     * Only the file's existence matters to readers; its content is never read.
     */
    private static void writeMarker(File marker) {
        try { writeAndSync(marker, "reset\n".getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) {}
    }

    /**
     * Merges into the existing status file, so recovery and migration fields from earlier
     * operations remain until a later one replaces them. Every error is swallowed, so recording
     * status never fails the config operation.
     */
    private static void recordStatus(Context c, Source source, String recovery,
                                     int migratedFrom, MirrorResult mirror) {
        try {
            File target = new File(internalFolder(c), STATUS_FILE);
            JSONObject status = readLooseJson(target);
            if (status == null) status = new JSONObject();
            status.put("lastSource", source.name());
            status.put("lastOperationAt", System.currentTimeMillis());
            // A null or empty recovery leaves lastRecoverySource alone; once set, status() keeps
            // reporting recovered=true.
            if (recovery != null && !recovery.isEmpty()) {
                status.put("lastRecoverySource", recovery);
                status.put("lastRecoveryAt", System.currentTimeMillis());
            }
            // Only real migrations are stored: 0 means none, and values at or above the current
            // version are ignored.
            if (migratedFrom > 0 && migratedFrom < CURRENT_VERSION) {
                status.put("lastMigratedFromVersion", migratedFrom);
            }
            if (mirror != null) {
                status.put("lastMirrorWriteSucceeded", mirror.success);
                status.put("lastMirrorMessage", mirror.message);
                status.put("lastMirrorAttemptAt", System.currentTimeMillis());
            }
            // Written to a temp file and then renamed, so the status file is either the old or the
            // new one, apart from the short gap between delete and rename.
            File tmp = new File(internalFolder(c), STATUS_FILE + ".tmp");
            writeAndSync(tmp, status.toString(2).getBytes(StandardCharsets.UTF_8));
            // If the old status cannot be deleted the update is dropped, and the previous status
            // file stays in place.
            if (target.exists() && !target.delete()) {
                deleteIfPresent(tmp);
                return;
            }
            if (!tmp.renameTo(target)) deleteIfPresent(tmp);
        } catch (Exception ignored) {}
    }
}
