/*
 * Declares an empty package-private abstract class that only inherits from StringIndexKt.
 */
package text;

abstract class StringsBase extends StringIndexKt {
}
