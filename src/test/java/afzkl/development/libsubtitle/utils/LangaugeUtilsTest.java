/*
 * Checks that languageCodeToName turns two- and three-letter codes into English names, with German
 * reached by both ger and deu.
 */
package afzkl.development.libsubtitle.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LangaugeUtilsTest {
	
	@Test
	public void namesTwoAndThreeLetterCodes() {
		assertEquals("English", LangaugeUtils.languageCodeToName("en"));
		assertEquals("German", LangaugeUtils.languageCodeToName("ger"));
		assertEquals("German", LangaugeUtils.languageCodeToName("deu"));
		assertEquals("Dutch", LangaugeUtils.languageCodeToName("dut"));
		assertEquals("Chinese", LangaugeUtils.languageCodeToName("chi"));
		assertEquals("Swedish", LangaugeUtils.languageCodeToName("swe"));
		// A code with no known name comes back unchanged.
		assertEquals("xyz", LangaugeUtils.languageCodeToName("xyz"));
	}
}
