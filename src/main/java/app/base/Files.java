package app.base;

/** Raíz vacía de la jerarquía BaseCommand → Command → FinalCommand. */
public abstract class Files {
}
