package app.audio;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import app.text.Strings;

// Registra las caídas de la app y luego pasa el control al handler previo.
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    /** Handler que había capturado la app, al que se pasa la caída después. */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Construye el reportero de caídas que envuelve el handler previo.
     *
     * @param defaultHandler handler que había capturado la app.
     */
    public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The previous handler is always called last, even when logging fails. If it is null, the
        // crash ends here.
        Thread.UncaughtExceptionHandler previous = defaultHandler;
        try {
            String stack = Log.getStackTraceString(e);
            // The trace is capped at 1400 characters, and the message and the toString at 200
            // each.
            String trace = Strings.take(1400, stack);
            RemoteLogger.writeLog("E", "crash",
                    "La app se cerró inesperadamente en el hilo '" + t.getName()
                            + "': " + Strings.take(200, e.toString()) + "\n" + trace);
            // Deja la caída en la cola de registros pendientes.
            JSONObject log = new JSONObject()
                    .put("t", System.currentTimeMillis())
                    .put("n", "E")
                    .put("tag", "crash")
                    .put("msg", "CRASH " + e.getClass().getSimpleName() + ": "
                            + Strings.take(200, e.getMessage() == null ? "" : e.getMessage()))
                    .put("det", trace);
            ArrayList list = RemoteLogger.pendingLogs;
            // The entry is appended and persisted under the list's lock, so it does not interleave
            // with other writers.
            synchronized (list) { list.add(log); RemoteLogger.saveQueue(); }
            // Marca en las preferencias la hora de la caída.
            Context app = RemoteLogger.appContext;
            // commit() writes synchronously, so the mark is saved before the process dies.
            app.getSharedPreferences("chismoso", Context.MODE_PRIVATE).edit()
                    .putString("crash", RemoteLogger.logDateFormat.format(new Date())).commit();
        } catch (Throwable ignored) {
            // El registro de la caída no debe provocar otra.
        }
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
