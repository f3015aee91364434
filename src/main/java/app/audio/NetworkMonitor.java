package app.audio;

import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.functions.Function1;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    /** Connectivity manager de la app, requerido por el callback. */
    public final ConnectivityManager connectivityManager;

    /**
     * Construye el monitor sobre el connectivity manager de la app.
     *
     * @param connectivityManager el connectivity manager de la app.
     */
    public NetworkMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        String type = RemoteLogger.networkType(connectivityManager, network);
        // Logs only when the network type changed or the network was lost before. The handler is
        // notified on every call.
        boolean changed = !type.equals(RemoteLogger.networkState) || !RemoteLogger.networkAvailable;
        RemoteLogger.networkState = type;
        RemoteLogger.networkAvailable = true;
        // Solo se registra si cambió el tipo de red o si antes no había red.
        if (changed) {
            RemoteLogger.log("I", "red", "conectado: " + type, "");
        }
        Function1 h = RemoteLogger.handler;
        // The handler receives true on every onAvailable, even when the type is the same.
        if (h != null) h.invoke(true);
    }

    @Override
    public void onLost(Network network) {
        // Clearing networkAvailable makes the next onAvailable always log, even when it reports
        // the same network type.
        RemoteLogger.networkAvailable = false;
        RemoteLogger.networkState = "sin red";
        RemoteLogger.log("W", "red", "se perdió la conexión a internet", "");
        Function1 h = RemoteLogger.handler;
        if (h != null) h.invoke(false);
    }
}
