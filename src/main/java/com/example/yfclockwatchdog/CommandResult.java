/*
 * Immutable outcome of a command: confirmed, sent without confirmation, or failed, with a
 * user-facing message and an optional detail.
 */
package com.example.yfclockwatchdog;

final class CommandResult {
    enum State {
        CONFIRMED,
        SENT,
        FAILED
    }

    final State state;
    final String message;
    final String detail;

    private CommandResult(State state, String message, String detail) {
        // A null state becomes FAILED, and a blank message falls back to a fixed text, so no field
        // is ever null.
        this.state = state == null ? State.FAILED : state;
        this.message = clean(message, "Kh\u00f4ng x\u00e1c \u0111\u1ecbnh \u0111\u01b0\u1ee3c k\u1ebft qu\u1ea3");
        this.detail = clean(detail, "");
    }

    static CommandResult confirmed(String message, String detail) {
        return new CommandResult(State.CONFIRMED, message, detail);
    }

    static CommandResult sent(String message, String detail) {
        return new CommandResult(State.SENT, message, detail);
    }

    static CommandResult failed(String message, String detail) {
        return new CommandResult(State.FAILED, message, detail);
    }

    /**
     * SENT counts as success even though nothing confirmed it.
     */
    boolean isSuccess() {
        return state != State.FAILED;
    }

    private static String clean(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String cleaned = value.trim();
        return cleaned.isEmpty() ? fallback : cleaned;
    }
}
