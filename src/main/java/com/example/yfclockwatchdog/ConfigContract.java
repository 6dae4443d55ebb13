/*
 * Defines the config schema name, the accepted version range and the rules for accepting a stored
 * configuration. canonicalBackend folds short and legacy backend names into the enum-style names.
 * Both inferLegacyVerified and validateCurrent compare against those canonical names.
 */
package com.example.yfclockwatchdog;

final class ConfigContract {
    static final String SCHEMA = "dooh.power-scheduler.config";
    static final int CURRENT_VERSION = 4;
    static final int MIN_SUPPORTED_VERSION = 1;

    private ConfigContract() {
    }

    /**
     * Versions 1 to 4 inclusive are accepted as sources. Only version 4 passes validateCurrent.
     */
    static boolean isSupportedSourceVersion(int version) {
        return version >= MIN_SUPPORTED_VERSION && version <= CURRENT_VERSION;
    }

    /**
     * Case-insensitive alias mapping using Locale.US. For example, " tanixw2 " becomes TANIX_W2.
     * Unrecognised names come back trimmed but with their original case, and null gives an empty
     * string.
     */
    static String canonicalBackend(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        String upper = value.toUpperCase(java.util.Locale.US);
        switch (upper) {
            case "REALTOP_43":
            case "REALTOP":
                return "REALTOP_BROADCAST";
            case "XBH":
            case "SIGNAGE_55":
                return "SIGNAGE_XBH";
            case "TANIX":
            case "TANIXW2":
                return "TANIX_W2";
            case "HUIDU":
            case "HUIDU_75":
                return "HUIDU_75_FIRMWARE";
            case "UNKNOWN":
                return "UNKNOWN";
            default:
                return value;
        }
    }

    /**
     * For configs without a verified flag, any of the four known backends counts as verified.
     * UNKNOWN, empty and unrecognised names do not.
     */
    static boolean inferLegacyVerified(String rawBackend) {
        String backend = canonicalBackend(rawBackend);
        return "REALTOP_BROADCAST".equals(backend)
                || "SIGNAGE_XBH".equals(backend)
                || "TANIX_W2".equals(backend)
                || "HUIDU_75_FIRMWARE".equals(backend);
    }

    /**
     * Checks run in a fixed order, and the first failure's reason is returned. The has flags
     * separate an absent field from a default value. UNKNOWN may be selected but not marked
     * verified.
     */
    static Validation validateCurrent(boolean hasVersion, int version,
            boolean hasSchema, String schema, boolean hasBackendName,
            String selectedBackend, boolean hasVerified, boolean backendVerified) {
        if (!hasVersion || version != CURRENT_VERSION) {
            return new Validation(false, "configVersion must be 4");
        }
        if (!hasSchema || !SCHEMA.equals(schema)) {
            return new Validation(false, "configSchema is missing or incompatible");
        }
        String backend = canonicalBackend(selectedBackend);
        if (!hasBackendName || backend.isEmpty()) {
            return new Validation(false, "selectedBackend is required");
        }
        if (!hasVerified) {
            return new Validation(false, "backendVerified must be boolean");
        }
        if (backendVerified && "UNKNOWN".equalsIgnoreCase(backend)) {
            return new Validation(false, "UNKNOWN backend cannot be verified");
        }
        return new Validation(true, "");
    }

    static final class Validation {
        final boolean valid;
        final String reason;

        Validation(boolean valid, String reason) {
            this.valid = valid;
            this.reason = reason;
        }
    }
}
