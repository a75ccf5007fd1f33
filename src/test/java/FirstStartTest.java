/*
 * Follows a first start through the language list, the sound question, the title and loading
 * screens to the front menu, then checks the saved language and setup flag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest extends GameHarness {
	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTitleLoadingAndFrontMenu() throws Exception {
		start();
		// no device locale: the language list, with no way back
		assertEquals(0, screen());
		assertEquals("English\n", shown());
		assertEquals("|Select|", softkeys());
		press("Select");
		assertEquals(1, screen());
		assertEquals("Turn sound on?\n", shown());
		assertEquals("|Yes|No|", softkeys());
		press("No");
		assertEquals(2, screen());
		assertEquals("Daily Mind Workout\n", shown());
		assertEquals("|", softkeys());
		waitFor("the loading bar", 2000, () -> screen() == 6);
		// The bar must pass half of progressMax, unless the loading screen has already gone.
		waitFor("the loading bar to fill", 3000, () -> screen() != 6 || DCHead.progress > DCHead.progressMax / 2);
		waitFor("the front menu", 5000, () -> screen() == 4);
		assertEquals(0, DCHead.activeScreen);
		assertEquals("Play\nOptions\nHelp\nExit\n", shown());
		assertEquals("|Select|Exit|", softkeys());
		int[] saved = saved();
		assertEquals(0, saved[LANGUAGE]);
		assertEquals(1, saved[SETUP]);
	}
}
