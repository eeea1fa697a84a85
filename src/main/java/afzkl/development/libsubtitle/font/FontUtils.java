package afzkl.development.libsubtitle.font;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FontUtils {
	
	/**
	 * @return the built-in typefaces, then the .ttf and .otf files of fontFolder ("-" for none)
	 */
	public static ArrayList<Font> getFontList(Context context, String fontFolder) {
		ArrayList<Font> fonts = new ArrayList<Font>();
		fonts.add(new Font("Default", Typeface.DEFAULT));
		fonts.add(new Font("Default Bold", Typeface.DEFAULT_BOLD));
		fonts.add(new Font("Sans Serif", Typeface.SANS_SERIF));
		fonts.add(new Font("Serif", Typeface.SERIF));
		fonts.add(new Font("Monospace", Typeface.MONOSPACE));
		
		File[] files = new File(fontFolder).listFiles();
		if (!fontFolder.equals("-") && files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".ttf") || name.endsWith(".otf"))) {
					try {
						fonts.add(new Font(file.getName(), Typeface.createFromFile(file)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return fonts;
	}
	
	/**
	 * @return the font of that name from getFontList, or the default font for "-" or an unknown name
	 */
	public static Font getFontByName(String name, Context context, String fontFolder) {
		for (Font font : getFontList(context, fontFolder)) {
			if (font.getName().equals(name))
				return font;
		}
		return new Font("Default", Typeface.DEFAULT);
	}
}
