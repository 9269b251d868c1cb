/*
 * Serializes profile operations: begin hands out a nonzero generation only when no operation is
 * active, and finish releases it only for that same generation, so a caller holding an older
 * number cannot end a newer operation. performRestore and performExit drive side effects through
 * caller-supplied effect interfaces and check before and after steps that their generation and
 * operation kind are still active; when not, the result is STALE with no failure. Shared fields
 * are touched only under the monitor, but effect calls run outside it, so other threads can begin
 * or finish operations meanwhile. The last observed tunnel state is cached for callers.
 */
package zip.brekit.homeroute;

import java.util.Objects;

/**
 * Admits one profile operation at a time, each identified by a generation token,
 * and tracks the last observed tunnel state.
 */
final class ProfileOperationCoordinator {
    /**
     * Zero never identifies an operation: begin skips it and isCurrentLocked rejects it.
     */
    static final long NO_GENERATION = 0L;

    enum Operation { NONE, RESTORE, ENROLLMENT, TUNNEL_CHANGE, EXIT }

    enum ExitStatus { SUCCEEDED, STALE, TUNNEL_FAILURE, STORE_FAILURE }

    enum RestoreStatus { SUCCEEDED, STALE, TUNNEL_FAILURE, STORE_FAILURE }

    interface ExitEffects {
        void forceTunnelDown() throws Exception;

        boolean isTunnelDown() throws Exception;

        /** Must erase the stored profile and pending enrollment. */
        void clearSecureStore() throws Exception;
    }

    static final class ExitResult {
        final ExitStatus status;
        /** Non-null for tunnel or store failures; null otherwise. */
        final Exception failure;

        private ExitResult(ExitStatus status, Exception failure) {
            this.status = status;
            this.failure = failure;
        }
    }

    interface RestoreEffects {
        boolean isTunnelUp() throws Exception;

        void forceTunnelDown() throws Exception;

        void clearSecureStore() throws Exception;
    }

    static final class RestoreResult {
        final RestoreStatus status;
        /** Last observed live state; it may still be Up after a tunnel or store failure. */
        final boolean tunnelUp;
        /** Non-null for a current tunnel/store failure; stale work carries no cleanup fault. */
        final Exception failure;

        private RestoreResult(RestoreStatus status, boolean tunnelUp, Exception failure) {
            this.status = status;
            this.tunnelUp = tunnelUp;
            this.failure = failure;
        }
    }

    private Operation activeOperation = Operation.NONE;
    private long activeGeneration;
    private long nextGeneration;
    /**
     * Starts false and changes only through observeTunnelState, which both perform methods call.
     */
    private boolean tunnelUp;

    /** Returns a new generation, or NO_GENERATION while another operation is active. */
    synchronized long begin(Operation operation) {
        Objects.requireNonNull(operation, "operation");
        if (operation == Operation.NONE) throw new IllegalArgumentException("NONE is not a command");
        // A busy coordinator refuses rather than queues, so callers must check for NO_GENERATION.
        if (activeOperation != Operation.NONE) return NO_GENERATION;
        long generation = nextGeneration + 1L;
        // After Long.MAX_VALUE the sum wraps to Long.MIN_VALUE, not zero; zero is reached only
        // from -1, and is then bumped to 1.
        if (generation == NO_GENERATION) generation += 1L;
        nextGeneration = generation;
        activeGeneration = generation;
        activeOperation = operation;
        return generation;
    }

    /** Finishes only the exact command that began this generation. */
    synchronized boolean finish(long generation) {
        // Returns false for zero, for an older generation, and for a second finish of the same
        // one, since the first finish resets activeGeneration to NO_GENERATION.
        if (!isCurrentLocked(generation, activeOperation) || activeOperation == Operation.NONE) return false;
        activeGeneration = NO_GENERATION;
        activeOperation = Operation.NONE;
        return true;
    }

    /** Records the last observed tunnel state. */
    synchronized void observeTunnelState(boolean up) { tunnelUp = up; }

    synchronized boolean isTunnelUp() { return tunnelUp; }

    /**
     * Compares against the cache, which is only as fresh as the last observeTunnelState call.
     */
    synchronized boolean isTunnelAtTarget(boolean up) { return tunnelUp == up; }

    synchronized boolean isBusy() { return activeOperation != Operation.NONE; }

    synchronized Operation activeOperation() { return activeOperation; }

    /**
     * Stops an up tunnel unless keepTunnel is set, optionally clears the store, then
     * re-reads the tunnel state. Ownership is rechecked between the steps; stale work
     * carries no failure.
     */
    RestoreResult performRestore(long generation, boolean keepTunnel, boolean clearStore,
            RestoreEffects effects) {
        Objects.requireNonNull(effects, "effects");
        // Nothing has been observed yet, so a stale result here reports the tunnel as down.
        if (!isCurrent(generation, Operation.RESTORE)) return restoreResult(RestoreStatus.STALE, false, null);

        boolean observedTunnelUp;
        try {
            observedTunnelUp = effects.isTunnelUp();
        } catch (Exception failure) {
            // currentRestoreResult turns the failure into STALE without a failure if ownership
            // moved during the effect call.
            return currentRestoreResult(generation, RestoreStatus.TUNNEL_FAILURE, false, failure);
        }
        if (!isCurrent(generation, Operation.RESTORE)) return restoreResult(RestoreStatus.STALE, false, null);

        // With keepTunnel set an up tunnel is left running, yet the store may still be cleared
        // below.
        if (!keepTunnel && observedTunnelUp) {
            try {
                effects.forceTunnelDown();
                if (effects.isTunnelUp()) {
                    // Reported as up because the re-read after the stop says the tunnel is still
                    // running.
                    return currentRestoreResult(generation, RestoreStatus.TUNNEL_FAILURE, true,
                            new IllegalStateException("orphan tunnel remained active after stop"));
                }
            } catch (Exception failure) {
                // tunnelUp stays true because the stop or its check failed after the tunnel had
                // been seen up.
                return currentRestoreResult(generation, RestoreStatus.TUNNEL_FAILURE, true, failure);
            }
            // Reached only once the re-read has confirmed the tunnel is down.
            observedTunnelUp = false;
        }

        // If ownership was lost, clearing is skipped without error and the check after this block
        // returns STALE.
        if (clearStore && isCurrent(generation, Operation.RESTORE)) {
            try {
                effects.clearSecureStore();
            } catch (Exception failure) {
                return currentRestoreResult(generation, RestoreStatus.STORE_FAILURE,
                        observedTunnelUp, failure);
            }
        }

        // If ownership changed while the steps above ran, leave reconciliation to the newer command.
        if (!isCurrent(generation, Operation.RESTORE)) return restoreResult(RestoreStatus.STALE, observedTunnelUp, null);

        try {
            // Reads again so the cached state reflects the tunnel after any stop and clear, not
            // the first observation.
            observedTunnelUp = effects.isTunnelUp();
        } catch (Exception tunnelFailure) {
            return currentRestoreResult(generation, RestoreStatus.TUNNEL_FAILURE,
                    observedTunnelUp, tunnelFailure);
        }
        // The cache is written before the last ownership check, so even a stale restore records
        // the state it read.
        observeTunnelState(observedTunnelUp);
        if (!isCurrent(generation, Operation.RESTORE)) {
            return restoreResult(RestoreStatus.STALE, observedTunnelUp, null);
        }
        return restoreResult(RestoreStatus.SUCCEEDED, observedTunnelUp, null);
    }

    /**
     * Stops the tunnel and clears the store; each boundary checks that this exact
     * command is still authoritative before its side effect is attempted.
     */
    ExitResult performExit(long generation, ExitEffects effects) {
        Objects.requireNonNull(effects, "effects");
        if (!isCurrent(generation, Operation.EXIT)) return result(ExitStatus.STALE, null);
        try {
            // The stop is attempted without first asking whether the tunnel is up, unlike
            // performRestore.
            effects.forceTunnelDown();
        } catch (Exception tunnelFailure) {
            return currentResult(generation, ExitStatus.TUNNEL_FAILURE, tunnelFailure);
        }
        if (!isCurrent(generation, Operation.EXIT)) return result(ExitStatus.STALE, null);
        try {
            // A stop call that returns is not enough; the tunnel must report down before the cache
            // is set and the store is cleared.
            if (!effects.isTunnelDown()) {
                return currentResult(generation, ExitStatus.TUNNEL_FAILURE,
                        new IllegalStateException("tunnel remained active after stop"));
            }
            observeTunnelState(false);
        } catch (Exception tunnelFailure) {
            return currentResult(generation, ExitStatus.TUNNEL_FAILURE, tunnelFailure);
        }
        if (!isCurrent(generation, Operation.EXIT)) return result(ExitStatus.STALE, null);
        try {
            // Runs only after the tunnel is confirmed down, so a failed stop leaves the stored
            // profile in place.
            effects.clearSecureStore();
        } catch (Exception storeFailure) {
            return currentResult(generation, ExitStatus.STORE_FAILURE, storeFailure);
        }
        // Even after a successful clear, lost ownership turns the result into STALE.
        if (!isCurrent(generation, Operation.EXIT)) return result(ExitStatus.STALE, null);
        return result(ExitStatus.SUCCEEDED, null);
    }

    /**
     * Takes the lock per check only, which is why the perform methods recheck after every side
     * effect.
     */
    private synchronized boolean isCurrent(long generation, Operation operation) {
        return isCurrentLocked(generation, operation);
    }

    /**
     * Callers must hold the monitor; finish calls it from inside its synchronized body.
     */
    private boolean isCurrentLocked(long generation, Operation operation) {
        return generation != NO_GENERATION
                && generation == activeGeneration && operation == activeOperation;
    }

    /**
     * A failure is reported only while this exact exit command still owns the coordinator.
     */
    private ExitResult currentResult(long generation, ExitStatus status, Exception failure) {
        return isCurrent(generation, Operation.EXIT)
                ? result(status, failure)
                : result(ExitStatus.STALE, null);
    }

    private RestoreResult currentRestoreResult(long generation, RestoreStatus status,
            boolean tunnelUp, Exception failure) {
        return isCurrent(generation, Operation.RESTORE)
                ? restoreResult(status, tunnelUp, failure)
                : restoreResult(RestoreStatus.STALE, tunnelUp, null);
    }

    private static RestoreResult restoreResult(RestoreStatus status, boolean tunnelUp, Exception failure) {
        return new RestoreResult(status, tunnelUp, failure);
    }

    private static ExitResult result(ExitStatus status, Exception failure) {
        return new ExitResult(status, failure);
    }
}
