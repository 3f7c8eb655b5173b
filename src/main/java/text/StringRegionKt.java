/*
 * Compares String regions and replaces every occurrence of a substring. The replacement scans with
 * StringIndexKt.indexOf2 and copies the text between matches into one StringBuilder.
 */
package text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

abstract class StringRegionKt extends StringsJvm {

  public static final boolean regionMatchesAt(String str, int thisOffset, String substring, int startIndex, int length, boolean ignoreCase) {
    Intrinsics.checkNotNullParameter(str, "<this>");
    Intrinsics.checkNotNullParameter(substring, "other");
    if (!ignoreCase) {
      return str.regionMatches(thisOffset, substring, startIndex, length);
    }
    return str.regionMatches(ignoreCase, thisOffset, substring, startIndex, length);
  }

  public static final String replaceAll(String str, String oldValue, String newValue, boolean ignoreCase) {
    Intrinsics.checkNotNullParameter(str, "<this>");
    Intrinsics.checkNotNullParameter(oldValue, "oldValue");
    Intrinsics.checkNotNullParameter(newValue, "newValue");
    int firstIndex = StringIndexKt.indexOf2(str, oldValue, 0, ignoreCase);
    if (firstIndex < 0) {
      return str;
    }
    int length = oldValue.length();
    // At least 1, so an empty oldValue moves on one char per match instead of matching the same
    // spot forever.
    int step = RangesKt.coerceAtLeast(length, 1);
    int resultCapacity = (str.length() - length) + newValue.length();
    // A negative sum means the int overflowed.
    if (resultCapacity < 0) {
      throw new OutOfMemoryError();
    }
    StringBuilder sb = new StringBuilder(resultCapacity);
    int lastPosition = 0;
    do {
      sb = sb.append(str, lastPosition, firstIndex).append(newValue);
      lastPosition = firstIndex + length;
      // An empty oldValue also matches at the very end, so the loop stops there; for example, "ab"
      // with "" replaced by "*" gives "*a*b*".
      if (firstIndex >= str.length()) {
        break;
      }
      firstIndex = StringIndexKt.indexOf2(str, oldValue, firstIndex + step, ignoreCase);
    } while (firstIndex > 0);
    // Adds the tail after the last match; for example, "a-b-c" with "-" replaced by "+" gives
    // "a+b+c".
    String result = sb.append(str, lastPosition, str.length()).toString();
    Intrinsics.checkNotNullExpressionValue(result, "stringBuilder.append(this, i, length).toString()");
    return result;
  }

  public static String replaceAll$default(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
    // If bit 4 of mask is set, ignoreCase falls back to false.
    return replaceAll(str, oldValue, newValue, (mask & 4) != 0 ? false : ignoreCase);
  }
}
