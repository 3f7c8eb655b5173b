/*
 * Searches for text inside character sequences, forward or backward, optionally ignoring case.
 * indexOf2 takes String.indexOf when it can and otherwise walks a clamped index range in
 * indexOfCharSequence. Each position is tested with regionMatchesAt when both sides are Strings,
 * or with regionMatchesChars for other sequences.
 */
package text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;

abstract class StringIndexKt extends StringRegionKt {

	public static final int lastIndex(CharSequence charSequence) {
		Intrinsics.checkNotNullParameter(charSequence, "<this>");
		// Gives -1 for an empty sequence.
		return charSequence.length() - 1;
	}

	public static final int indexOf2(CharSequence str, String string, int startIndex, boolean ignoreCase) {
		Intrinsics.checkNotNullParameter(str, "<this>");
		Intrinsics.checkNotNullParameter(string, "string");
		// Only a case-sensitive search in a String can use the JDK's own indexOf.
		if (ignoreCase || !(str instanceof String)) {
			return indexOfCharSequence(str, string, startIndex, str.length(), ignoreCase, false);
		}
		return ((String) str).indexOf(string, startIndex);
	}

	private static final int indexOfCharSequence(CharSequence charSequence, CharSequence other, int startIndex, int endIndex, boolean ignoreCase, boolean last) {
		IntProgression indices;
		if (!last) {
			// IntRange includes its end, so a forward search also tries position length, where
			// only an empty pattern can match.
			indices = new IntRange(RangesKt.coerceAtLeast(startIndex, 0), RangesKt.coerceAtMost(endIndex, charSequence.length()));
		} else {
			indices = RangesKt.downTo(RangesKt.coerceAtMost(startIndex, lastIndex(charSequence)), RangesKt.coerceAtLeast(endIndex, 0));
		}
		if ((charSequence instanceof String) && (other instanceof String)) {
			int index = indices.getFirst();
			int limit = indices.getLast();
			int step = indices.getStep();
			// The range is empty if it ascends with its start past its end, or descends with its
			// start below its end. For example, startIndex 7 on "abc" gives 7..3, so the result is
			// -1.
			if ((step <= 0 || index > limit) && (step >= 0 || limit > index)) {
				return -1;
			}
			// For example, "LL" in "Hello" ignoring case fails at 0 and 1 and matches at 2.
			while (!StringRegionKt.regionMatchesAt((String) other, 0, (String) charSequence, index, other.length(), ignoreCase)) {
				if (index == limit) {
					return -1;
				}
				index += step;
			}
			return index;
		}
		int index = indices.getFirst();
		int limit = indices.getLast();
		int step = indices.getStep();
		if ((step <= 0 || index > limit) && (step >= 0 || limit > index)) {
			return -1;
		}
		while (!regionMatchesChars(other, 0, charSequence, index, other.length(), ignoreCase)) {
			if (index == limit) {
				return -1;
			}
			index += step;
		}
		return index;
	}

	public static final boolean regionMatchesChars(CharSequence charSequence, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
		Intrinsics.checkNotNullParameter(charSequence, "<this>");
		Intrinsics.checkNotNullParameter(other, "other");
		// Any region that would start before or run past either sequence counts as a mismatch
		// instead of throwing.
		if (otherOffset < 0 || thisOffset < 0 || thisOffset > charSequence.length() - length || otherOffset > other.length() - length) {
			return false;
		}
		for (int index = 0; index < length; index++) {
			if (!CharsKt.equals(charSequence.charAt(thisOffset + index), other.charAt(otherOffset + index), ignoreCase)) {
				return false;
			}
		}
		return true;
	}
}
