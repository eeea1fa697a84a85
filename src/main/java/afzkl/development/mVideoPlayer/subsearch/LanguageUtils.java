package afzkl.development.mVideoPlayer.subsearch;

import afzkl.development.libmedia.R;

import android.content.Context;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility helper functions for subtitle languages
 *
 */
public class LanguageUtils {

    /**
     * @brief Get the flag icon ressource id of the language.
     * @param lang 3-letter language code
     * @return The icon ressource id as integer
     */
    public static int getFlagResId(String lang) {
	// Matching is exact and case-sensitive, and a null lang throws NullPointerException. Any code
	// not listed returns -1, so callers must treat -1 as "no flag icon".
	return lang.equals("alb") ? R.drawable.ic_flag_albanian : lang
		.equals("ara") ? R.drawable.ic_flag_arabic : lang
		.equals("arm") ? R.drawable.ic_flag_armenian : lang
		.equals("ben") ? R.drawable.ic_flag_bengali : lang
		.equals("bos") ? R.drawable.ic_flag_bosnian : lang
		.equals("bul") ? R.drawable.ic_flag_bulgarian : lang
		.equals("chi") ? R.drawable.ic_flag_chinese : lang
		.equals("hrv") ? R.drawable.ic_flag_croatian : lang
		.equals("cze") ? R.drawable.ic_flag_czech : lang
		.equals("dan") ? R.drawable.ic_flag_danish : lang
		.equals("dut") ? R.drawable.ic_flag_dutch : lang
		.equals("eng") ? R.drawable.ic_flag_english : lang
		.equals("est") ? R.drawable.ic_flag_estonian : lang
		.equals("per") ? R.drawable.ic_flag_farsi : lang
		.equals("fin") ? R.drawable.ic_flag_finnish : lang
		.equals("fre") ? R.drawable.ic_flag_french : lang
		.equals("geo") ? R.drawable.ic_flag_georgian : lang
		.equals("ger") ? R.drawable.ic_flag_german : lang
		.equals("ell") ? R.drawable.ic_flag_greek : lang
		.equals("heb") ? R.drawable.ic_flag_hebrew : lang
		.equals("hin") ? R.drawable.ic_flag_hindi : lang
		.equals("hun") ? R.drawable.ic_flag_hungarian : lang
		.equals("ice") ? R.drawable.ic_flag_icelandic : lang
		.equals("ind") ? R.drawable.ic_flag_indonesian : lang
		.equals("ita") ? R.drawable.ic_flag_italian : lang
		.equals("jpn") ? R.drawable.ic_flag_japanese : lang
		.equals("kaz") ? R.drawable.ic_flag_kazakh : lang
		.equals("kor") ? R.drawable.ic_flag_korean : lang
		.equals("lav") ? R.drawable.ic_flag_latvian : lang
		.equals("lit") ? R.drawable.ic_flag_lithaunian : lang
		.equals("ltz") ? R.drawable.ic_flag_luxembourgish : lang
		.equals("mac") ? R.drawable.ic_flag_macedonian : lang
		.equals("may") ? R.drawable.ic_flag_malay : lang
		.equals("nor") ? R.drawable.ic_flag_norwegian : lang
		.equals("pol") ? R.drawable.ic_flag_polish : lang
		.equals("pob") ? R.drawable.ic_flag_portugese_br : lang
		.equals("por") ? R.drawable.ic_flag_portugese : lang
		.equals("rum") ? R.drawable.ic_flag_romanian : lang
		.equals("rus") ? R.drawable.ic_flag_russian : lang
		.equals("scc") ? R.drawable.ic_flag_serbian : lang
		.equals("sin") ? R.drawable.ic_flag_sinhalese : lang
		.equals("slo") ? R.drawable.ic_flag_slovak : lang
		.equals("slv") ? R.drawable.ic_flag_slovenian : lang
		.equals("spa") ? R.drawable.ic_flag_spanish : lang
		.equals("swe") ? R.drawable.ic_flag_swedish : lang
		.equals("syr") ? R.drawable.ic_flag_syriac : lang
		.equals("tgl") ? R.drawable.ic_flag_tagalog : lang
		.equals("tha") ? R.drawable.ic_flag_thai : lang
		.equals("tur") ? R.drawable.ic_flag_turkish : lang
		.equals("ukr") ? R.drawable.ic_flag_ukrainian : lang
		.equals("urd") ? R.drawable.ic_flag_urdu : lang
		.equals("vie") ? R.drawable.ic_flag_vietnamese : -1;
    }

    /**
     * Loaded on first use and kept for the life of the process. After that, the context passed to
     * later calls is not used to reload it.
     */
    private static String[] languageIds = null;

    /**
     * Must stay index-aligned with languageIds: entry i holds the display name for language id i.
     */
    private static String[] languageNames = null;

    /**
     * @brief Checks if the specified language is in allowed language list.
     * @param context
     *            The context which will be used to access the resources.
     * @param languageId
     *            The language id of which support should be checked.
     * @return True if language was found in the allowed language list, false
     *         otherwise.
     */
    public static boolean languageIsSupported(Context context,
	    String languageId) {
	// Whichever of languageIsSupported or languageIdToName runs first fills this shared cache.
	if (languageIds == null) {
	    languageIds = context.getResources().getStringArray(
		    R.array.SubtitleSearchActivity_Languages_Values);
	}

	// ArrayUtils.contains returns false for a null array and never throws for a null languageId.
	return ArrayUtils.contains(languageIds, languageId);
    }

    /**
     * @brief Return the user friendly language name of the supplied language
     *        name, which will be searched again the used language id values.
     * @param context
     *            The context which will be used to access the resources
     * @param languageId
     *            The language id which should be converted to the user friendly
     *            form.
     * @return The user friendly language name as string of empty string if
     *         nothing was found.
     */
    public static String languageIdToName(String languageId, Context context) {
	if (languageIds == null) {
	    languageIds = context.getResources().getStringArray(
		    R.array.SubtitleSearchActivity_Languages_Values);
	}

	if (languageNames == null) {
	    languageNames = context.getResources().getStringArray(
		    R.array.SubtitleSearchActivity_Languages_Strings);
	}

	// Unknown ids yield an empty string, never null.
	String languageName = "";
	// indexOf returns -1 when the id is absent. The names array must be at least as long as the
	// ids array, or this lookup throws ArrayIndexOutOfBoundsException.
	int index = ArrayUtils.indexOf(languageIds, languageId);
	if (index != -1) {
	    languageName = languageNames[index];
	}

	return languageName;
    }
}
