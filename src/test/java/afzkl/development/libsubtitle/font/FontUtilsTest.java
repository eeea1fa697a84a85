/*
 * Checks FontUtils against a temporary font folder. The .ttf file is listed after the other fonts
 * and notes.txt is ignored, and a folder of - lists the rest alone. Lookups by name fall back to
 * Typeface.DEFAULT for a name that is not found. FontAdapter shows each font's name.
 */
package afzkl.development.libsubtitle.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontUtilsTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void listsAndFindsTheFontsOfTheFolder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		folder.newFile("Title.ttf");
		folder.newFile("notes.txt");
		String fontFolder = folder.getRoot().getPath();
		
		ArrayList<Font> fonts = FontUtils.getFontList(context, fontFolder);
		assertEquals("Title.ttf", fonts.get(fonts.size() - 1).getName());
		// With - as the folder the list is one shorter, so Title.ttf is the only font taken from
		// the folder.
		assertEquals(fonts.size() - 1, FontUtils.getFontList(context, "-").size());
		
		assertEquals("Title.ttf", FontUtils.getFontByName("Title.ttf", context, fontFolder).getName());
		// Serif resolves to the platform typeface with no folder; both - and a file font looked up
		// with - as its folder fall back to DEFAULT.
		assertSame(Typeface.SERIF, FontUtils.getFontByName("Serif", context, "-").getTypeface());
		assertSame(Typeface.DEFAULT, FontUtils.getFontByName("-", context, "-").getTypeface());
		assertSame(Typeface.DEFAULT, FontUtils.getFontByName("Title.ttf", context, "-").getTypeface());
		
		FontAdapter adapter = new FontAdapter(context, fonts);
		// getView with a null convertView and a null parent still builds a TextView holding the
		// name.
		assertEquals("Title.ttf", ((TextView) adapter.getView(fonts.size() - 1, null, null)).getText().toString());
	}
}
