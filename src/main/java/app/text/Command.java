/*
 * Empty abstract layer between BaseCommand and FinalCommand.
 */
package app.text;

public abstract class Command extends BaseCommand {
}
