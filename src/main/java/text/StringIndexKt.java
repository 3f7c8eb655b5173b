package text;

abstract class StringIndexKt extends StringRegionKt {

	/**
	 * Returns -1 for an empty sequence.
	 */
	public static final int lastIndex(CharSequence $this$lastIndex) {
		U.d_2.e($this$lastIndex, "<this>");
		return $this$lastIndex.length() - 1;
	}

	/**
	 * Only a case-sensitive search on a real String takes String.indexOf; everything else goes
	 * through the generic scanner.
	 */
	public static final int indexOf2(CharSequence str, String string, int startIndex, boolean ignoreCase) {
		U.d_2.e(str, "<this>");
		U.d_2.e(string, "string");
		if (ignoreCase || !(str instanceof String)) {
			return indexOfCharSequence(str, string, startIndex, str.length(), ignoreCase, false);
		}
		return ((String) str).indexOf(string, startIndex);
	}

	private static final int indexOfCharSequence(CharSequence charSequence, CharSequence other, int startIndex, int endIndex, boolean ignoreCase, boolean last) {
		V.a_2 indices;
		if (!last) {
			// Forward range is clamped to 0 and to the receiver's length; the backward range
			// starts no later than the last index.
			indices = new V.c_2(V.d_2.a(startIndex, 0), V.d_2.b(endIndex, charSequence.length()));
		} else {
			indices = V.d_2.c(V.d_2.b(startIndex, lastIndex(charSequence)), V.d_2.a(endIndex, 0));
		}
		if ((charSequence instanceof String) && (other instanceof String)) {
			int it$iv = indices.a();
			int last2 = indices.b();
			int step = indices.c();
			// An empty or wrong-direction range returns -1 before any comparison.
			if ((step <= 0 || it$iv > last2) && (step >= 0 || last2 > it$iv)) {
				return -1;
			}
			// Arguments are swapped: other is matched from offset 0 against the receiver at the
			// current position.
			while (!StringRegionKt.regionMatchesAt((String) other, 0, (String) charSequence, it$iv, other.length(), ignoreCase)) {
				if (it$iv == last2) {
					return -1;
				}
				it$iv += step;
			}
			return it$iv;
		}
		int it$iv3 = indices.a();
		int last3 = indices.b();
		int step2 = indices.c();
		if ((step2 <= 0 || it$iv3 > last3) && (step2 >= 0 || last3 > it$iv3)) {
			return -1;
		}
		while (!regionMatchesChars(other, 0, charSequence, it$iv3, other.length(), ignoreCase)) {
			if (it$iv3 == last3) {
				return -1;
			}
			it$iv3 += step2;
		}
		return it$iv3;
	}

	public static final boolean regionMatchesChars(CharSequence $this$regionMatches, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
		U.d_2.e($this$regionMatches, "<this>");
		U.d_2.e(other, "other");
		// Out-of-range offsets or lengths return false instead of letting charAt throw.
		if (otherOffset < 0 || thisOffset < 0 || thisOffset > $this$regionMatches.length() - length || otherOffset > other.length() - length) {
			return false;
		}
		for (int index = 0; index < length; index++) {
			if (!X.b_2.a($this$regionMatches.charAt(thisOffset + index), other.charAt(otherOffset + index), ignoreCase)) {
				return false;
			}
		}
		return true;
	}
}
