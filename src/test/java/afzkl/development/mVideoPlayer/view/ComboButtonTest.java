package afzkl.development.mVideoPlayer.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.libmedia.R;

@RunWith(RobolectricTestRunner.class)
public class ComboButtonTest {
	@Test
	public void onlyAUsersPickCallsTheListener() {
		ComboButton combo = new ComboButton(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			combo.addItem(R.string.app_name);
		}
		final List<Integer> picks = new ArrayList<Integer>();
		combo.setOnSelectionChangeListener(new ComboButton.OnSelectionChangeListener() {
			@Override
			public void onSelectionChanged(int selectedItem) {
				picks.add(selectedItem);
			}
		});

		combo.setChecked(1);
		assertEquals(1, combo.getSelectedIndex());
		assertEquals(0, picks.size());

		combo.getChildAt(2).performClick();
		assertEquals(2, combo.getSelectedIndex());
		assertEquals("[2]", picks.toString());

		// Picking the button that is already checked changes nothing
		combo.getChildAt(2).performClick();
		assertEquals(1, picks.size());
	}
}
