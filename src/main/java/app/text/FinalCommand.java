/*
 * Empty abstract base that StringsKt extends; it adds no members.
 */
package app.text;

public abstract class FinalCommand extends Command {
}
