/*
 * Walks the front menu's Options and Help trees on one game that is started for the class. Each
 * test begins on the front menu: the @Before hook presses Back until screen 4 and activeScreen 0
 * both hold. open chooses an item and checks the start of the page and its softkeys. back presses
 * Back and checks the parent page, so the help test reads as a walk down the tree and up again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsAndHelpTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		firstStart();
	}

	// each test starts on the front menu, even after one that failed half way
	@Before
	public void backToFrontMenu() throws Exception {
		// The cap of four presses stops a stuck screen from looping forever, and it covers the
		// deepest page these tests open, which is three levels under Help.
		for (int i = 0; i < 4 && (screen() != 4 || DCHead.activeScreen != 0); i++)
			press("Back");
	}

	@Test
	public void languageChosenFromOptionsIsSavedAndItsStringsUsed() throws Exception {
		// Choosing 3 twice leads through Options to the Language list.
		choose(3);
		choose(3);
		assertEquals(0, screen());
		assertEquals("Language\nEnglish\n", shown());
		assertEquals("|Select|Back|", softkeys());
		press("Select");
		// Selecting a language returns to Options (screen 4, activeScreen 8), not to the front
		// menu.
		assertEquals(4, screen());
		assertEquals(8, DCHead.activeScreen);
		assertTrue(shown().startsWith("Options\nSound: "));
		assertEquals("|Select|Back|", softkeys());
		assertEquals(0, saved()[LANGUAGE]);
		// every screen was built again from the chosen strings
		press("Back");
		assertEquals("Play\nOptions\nHelp\nExit\n", shown());
	}

	@Test
	public void optionTogglesChangeTheirLabelAndAreSaved() throws Exception {
		choose(3);
		assertEquals("Options\nSound: off\nMusic: on\nVibration: on\nLanguage\n", shown());
		choose(0);
		// Toggling sound rebuilds the list, so the test waits up to three seconds for the new
		// label before it compares the whole list; the later toggles are checked at once.
		waitFor("the rebuilt Options list", 3000, () -> shown().startsWith("Options\nSound: on"));
		assertEquals("Options\nSound: on\nMusic: on\nVibration: on\nLanguage\n", shown());
		assertEquals(1, saved()[SOUND]);
		choose(1);
		assertEquals("Options\nSound: on\nMusic: off\nVibration: on\nLanguage\n", shown());
		assertEquals(0, saved()[MUSIC]);
		choose(2);
		assertEquals("Options\nSound: on\nMusic: off\nVibration: off\nLanguage\n", shown());
		assertEquals(0, saved()[VIBRATION]);
		press("Back");
		assertEquals(0, DCHead.activeScreen);
	}

	@Test
	public void eachHelpPageOpensAndBackClimbsTheTree() throws Exception {
		choose(6);
		String root = "Help\nHow to play\nPlay modes\nMini-games\nScores\n";
		assertEquals(root, shown());
		open(0, "How to play\nEach mini-game lasts");
		back(root);
		String modes = "Play modes\nDaily training\nPractice\nMultiplayer\n";
		open(1, modes);
		open(0, "Daily training\nEach day three");
		back(modes);
		open(1, "Practice\nPlay any unlocked");
		back(modes);
		open(2, "Multiplayer\nTwo to four players");
		back(modes);
		back(root);
		String games = "Mini-games\nSubtraction\nDigit memory\nLargest number\n";
		open(2, games);
		open(0, "Subtraction\nWork out the");
		back(games);
		open(1, "Digit memory\nA row of digits");
		back(games);
		open(2, "Largest number\nSeveral numbers are");
		back(games);
		back(root);
		open(3, "Scores\nYour score depends");
		back(root);
		back("Play\nOptions\nHelp\nExit\n");
	}

	/**
	 * Only the start of the page is compared, so a long help text needs just its first words.
	 */
	private static void open(int item, String top) throws Exception {
		choose(item);
		assertTrue(shown(), shown().startsWith(top));
		// a list, given whole, can be chosen from; a text page only goes back
		assertEquals(top.endsWith("\n") ? "|Select|Back|" : "|Back|", softkeys());
	}

	private static void back(String top) throws Exception {
		press("Back");
		assertTrue(shown(), shown().startsWith(top));
	}
}
