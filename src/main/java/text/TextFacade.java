/*
 * Public class with no members of its own; everything it offers comes from StringsBase.
 */
package text;

public abstract class TextFacade extends StringsBase {
}
