/*
 * Empty abstract class that adds nothing to Files.
 */
package app.text;

import app.base.Files;

public abstract class BaseCommand extends Files {
}
