package afzkl.development.libsubtitle.utils;

import java.util.HashMap;
import java.util.Locale;

public class LangaugeUtils {
	
	// ISO 639-2/B codes, which Matroska uses, that differ from the ISO 639-2/T codes
	private static final String[] BIBLIOGRAPHIC_CODES = {
		"alb", "sq", "arm", "hy", "baq", "eu", "bur", "my", "chi", "zh", "cze", "cs", "dut", "nl",
		"fre", "fr", "geo", "ka", "ger", "de", "gre", "el", "ice", "is", "mac", "mk", "mao", "mi",
		"may", "ms", "per", "fa", "rum", "ro", "slo", "sk", "tib", "bo", "wel", "cy" };
	
	private static HashMap<String, String> mTwoLetterCodes;
	
	/**
	 * Gives the name of a language from its two letter code (ISO 639-1) or its three
	 * letter code (ISO 639-2, B or T), or the code itself when it is not known.
	 */
	public static synchronized String languageCodeToName(String code) {
		if (code == null || code.length() == 0)
			code = "und";
		
		if (mTwoLetterCodes == null) {
			mTwoLetterCodes = new HashMap<String, String>();
			for (String language : Locale.getISOLanguages())
				mTwoLetterCodes.put(new Locale(language).getISO3Language(), language);
			for (int i = 0; i < BIBLIOGRAPHIC_CODES.length; i += 2)
				mTwoLetterCodes.put(BIBLIOGRAPHIC_CODES[i], BIBLIOGRAPHIC_CODES[i + 1]);
		}
		
		String language = code.toLowerCase(Locale.US);
		if (mTwoLetterCodes.containsKey(language))
			language = mTwoLetterCodes.get(language);
		
		String name = new Locale(language).getDisplayLanguage(Locale.ENGLISH);
		return name.length() == 0 || name.equals(language) ? code : name;
	}
}
