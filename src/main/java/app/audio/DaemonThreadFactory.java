/*
 * ThreadFactory whose threads are daemons named "chismoso", so they do not keep the JVM from
 * exiting.
 */
package app.audio;

import java.util.concurrent.ThreadFactory;

// Crea hilos daemon llamados "chismoso".
public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "chismoso");
        t.setDaemon(true);
        return t;
    }
}
