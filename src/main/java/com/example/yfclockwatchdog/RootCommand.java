/*
 * Runs a shell command through "su -c", with stderr merged into stdout, and returns a Result
 * holding a success flag, the exit code and the trimmed output. A daemon thread drains the output
 * into a shared StringBuffer while the calling thread polls for exit until a deadline clamped to
 * 1–180 seconds. On timeout the process is destroyed and any output gathered so far is appended to
 * the reason. runRepeated calls run several times with a pause between attempts and combines one
 * line per attempt; every call blocks its caller.
 */
package com.example.yfclockwatchdog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class RootCommand {

    private static final int COMMAND_TIMEOUT_SECONDS = 20;

    private RootCommand() {
    }

    static Result run(String command) {
        return run(command, COMMAND_TIMEOUT_SECONDS);
    }

    static Result run(String command, int timeoutSeconds) {
        Process process = null;
        // StringBuffer is synchronized; the collector thread appends to it while this thread reads
        // it after joining.
        StringBuffer output = new StringBuffer();
        // Clamps the timeout, e.g. 0 becomes 1 and 600 becomes 180.
        int safeTimeout = Math.max(1, Math.min(timeoutSeconds, 180));
        try {
            ProcessBuilder builder = new ProcessBuilder("su", "-c", command);
            // One merged stream means a single reader drains everything, so a full stderr pipe
            // cannot stall the process.
            builder.redirectErrorStream(true);
            process = builder.start();
            try {
                // Closing stdin gives the command end-of-input, so it cannot block waiting to
                // read.
                process.getOutputStream().close();
            } catch (IOException ignored) {
            }
            final InputStream processOutput = process.getInputStream();
            // Reading on a separate thread keeps the pipe drained while this thread polls for
            // exit.
            Thread outputReader = new Thread(() -> collect(processOutput, output),
                    "RootCommandOutput");
            outputReader.setDaemon(true);
            outputReader.start();
            Integer exitCode = waitForExit(process, safeTimeout);
            if (exitCode == null) {
                process.destroy();
                // Closing the stream unblocks the collector's readLine so the join below can
                // finish.
                closeQuietly(processOutput);
                joinCollector(outputReader, processOutput);
                String message = output.toString().trim();
                String reason = "Timeout after " + safeTimeout + "s";
                return new Result(false, -1, message.isEmpty()
                        ? reason
                        : reason + "\n" + message);
            }
            // The join lets the collector read the last output after exit; it waits about 1.2 s at
            // most.
            joinCollector(outputReader, processOutput);
            return new Result(exitCode == 0, exitCode, output.toString().trim());
        } catch (IOException e) {
            // An exit code of -1 marks failures that did not come from the command itself.
            return new Result(false, -1, "Cannot run su: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, -1, "Interrupted");
        } finally {
            if (process != null) {
                process.destroy();
                closeQuietly(process.getInputStream());
                closeQuietly(process.getErrorStream());
            }
        }
    }

    // Polls the process until it exits; returns null when the deadline passes.
    private static Integer waitForExit(Process process, int timeoutSeconds)
            throws InterruptedException {
        // nanoTime is monotonic, so wall-clock changes do not move the deadline.
        long deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000L;
        while (true) {
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which is what drives the polling loop.
                return process.exitValue();
            } catch (IllegalThreadStateException ignored) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return null;
                }
                // Sleeps at most 100 ms and never past the deadline: with 40 ms left it sleeps 40
                // ms, and under 1 ms rounds up to 1.
                Thread.sleep(Math.min(100, Math.max(1, remaining / 1_000_000)));
            }
        }
    }

    private static void collect(InputStream stream, StringBuffer output) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        } catch (IOException ignored) {
        }
    }

    private static void joinCollector(Thread collector, InputStream stream)
            throws InterruptedException {
        if (collector == null) {
            return;
        }
        // If the collector is still blocked after 1 s, the stream is closed and the thread
        // interrupted, then given 200 ms more.
        collector.join(1000);
        if (collector.isAlive()) {
            closeQuietly(stream);
            collector.interrupt();
            collector.join(200);
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    static Result runRepeated(String command, int attempt, int delaySeconds) {
        // Clamps to 1–5 runs and 0–30 s of delay, e.g. attempt 10 and delay 60 give 5 runs, 30 s
        // apart.
        int attempts = Math.max(1, Math.min(attempt, 5));
        int delayMs = Math.max(0, Math.min(delaySeconds, 30)) * 1000;
        StringBuilder output = new StringBuilder();
        boolean ok = true;
        int lastCode = 0;
        for (int index = 1; index <= attempts; index++) {
            Result result = run(command);
            // ok stays true only if every run succeeded, while the exit code reported is the last
            // run's.
            ok = ok && result.ok;
            lastCode = result.exitCode;
            output.append("lan ").append(index).append(": ")
                    .append(result.ok ? "OK" : "LOI")
                    .append(" exit=").append(result.exitCode)
                    .append(' ').append(result.output)
                    .append('\n');
            if (index < attempts && delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt during the pause discards the output collected so far.
                    return new Result(false, -1, "Interrupted");
                }
            }
        }
        return new Result(ok, lastCode, output.toString().trim());
    }

    static final class Result {
        final boolean ok;
        final int exitCode;
        final String output;

        Result(boolean ok, int exitCode, String output) {
            this.ok = ok;
            this.exitCode = exitCode;
            this.output = output == null ? "" : output;
        }
    }
}
