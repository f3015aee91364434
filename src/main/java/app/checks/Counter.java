package app.checks;

import java.io.Serializable;

/** Entero que se puede cambiar desde una tarea. */
public final class Counter implements Serializable {
    /**
     * Public and mutable so a posted task can update it between reruns.
     */
    public int count;

    /**
     * Shows only the number, for example "7".
     */
    @Override
    public final String toString() {
        return String.valueOf(count);
    }
}
