/*
 * Declares an empty package-private abstract class with no superclass beyond Object.
 */
package text;

abstract class StringsJvm {
}
