/*
 * Tests TextFacade's text helpers on matching, case and range edge cases.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TextFacadeTest {

  @Test
  public void replaceAllReplacesEveryMatchLikeKotlin() {
    assertEquals("BANANa", TextFacade.replaceAll("Banana", "an", "AN", false));
    assertEquals("Bxxa", TextFacade.replaceAll("Banana", "AN", "x", true));
    // An empty pattern matches before each char and at the end: "ab" gives "-a-b-".
    assertEquals("-a-b-", TextFacade.replaceAll("ab", "", "-", false));
    String sinCoincidencia = "Banana";
    // With no match, the very same String instance comes back.
    assertSame(sinCoincidencia, TextFacade.replaceAll(sinCoincidencia, "x", "y", true));
    // Mask 4 defaults ignoreCase, and "aba" rather than "bbb" shows its default is false.
    assertEquals("aba", TextFacade.replaceAll$default("aAa", "A", "b", true, 4, null));
  }

  @Test
  public void indexOf2ScansAnyCharSequenceAndIgnoresCase() {
    // Searching from index 2 skips the match at 1 and finds the one at 4.
    assertEquals(4, TextFacade.indexOf2(new StringBuilder("abcabc"), "bc", 2, false));
    assertEquals(-1, TextFacade.indexOf2(new StringBuilder("abcabc"), "bc", 5, false));
    assertEquals(5, TextFacade.indexOf2("Hola Mundo", "MUNDO", 0, true));
  }

  @Test
  public void regionMatchesCharsIsFalseOutOfRange() {
    assertFalse(TextFacade.regionMatchesChars("abc", 2, "bcd", 0, 2, false));
    assertFalse(TextFacade.regionMatchesChars("abc", -1, "abc", 0, 1, false));
  }
}
