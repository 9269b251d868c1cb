/*
 * Holds, for the life of the application object, one tunnel, one operation coordinator and one
 * command queue created at construction, plus a GoBackend created on first request; callers share
 * these instances through the accessors.
 */
package zip.brekit.homeroute;

import android.app.Application;

import com.wireguard.android.backend.GoBackend;

/** Owns process-lifetime WireGuard state. */
public final class HomeRouteApplication extends Application {
    private final HomeRouteTunnel tunnel = new HomeRouteTunnel();
    private final ProfileOperationCoordinator operationCoordinator;
    private final ProfileCommandQueue profileCommands;
    private GoBackend backend;

    public HomeRouteApplication() {
        operationCoordinator = new ProfileOperationCoordinator();
        profileCommands = new ProfileCommandQueue();
    }

    /**
     * Synchronized so concurrent first calls create one GoBackend; deferred because the
     * application context is not yet attached while the constructor runs.
     */
    synchronized GoBackend backend() {
        if (backend == null) backend = new GoBackend(getApplicationContext());
        return backend;
    }
    HomeRouteTunnel tunnel() { return tunnel; }
    ProfileOperationCoordinator operationCoordinator() { return operationCoordinator; }
    ProfileCommandQueue profileCommands() { return profileCommands; }
}
