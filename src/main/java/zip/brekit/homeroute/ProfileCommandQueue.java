package zip.brekit.homeroute;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs profile commands one at a time, by default on a background daemon thread. */
final class ProfileCommandQueue {
    private final Executor executor;

    ProfileCommandQueue() {
        // The single thread runs commands strictly in submission order; being a daemon it does not
        // keep the process alive.
        this(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "homeroute-profile-commands");
            thread.setDaemon(true);
            return thread;
        }));
    }

    ProfileCommandQueue(Executor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    void execute(Runnable command) { executor.execute(Objects.requireNonNull(command, "command")); }
}
