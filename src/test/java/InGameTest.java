/*
 * Drives the first mini-game through GameHarness, which is started once for the class, to check
 * the in-game menu and the demo. Each test opens the mini-game with startMiniGame, presses
 * softkeys by their labels and reads the screen through shown and softkeys, while saved reads back
 * the record. The @After hook undoes what a failed test left open, in order: it leaves bonus mode
 * with Back, passes the ready screen with Continue, then quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class InGameTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		firstStart();
	}

	// a test that failed half way leaves its mini-game running
	@After
	public void leaveMiniGame() throws Exception {
		// No mini-game is running, so the test already ended on the front menu and there is
		// nothing to leave.
		if (game() == null) return;
		if (game().bonusMode) press("Back");
		if (game().state == TypingGameScreen.STATE_READY) press("Continue");
		quitMiniGame();
	}

	@Test
	public void inGameMenuResumesRestartsTogglesSoundAndMusicAndQuitsOnYesOnly() throws Exception {
		startMiniGame(0);
		press("Continue");
		press("Menu");
		assertEquals(TypingGameScreen.STATE_OPTIONS, game().state);
		// Sound starts off and music on after the first start, and choices 2 and 3 flip both,
		// which the record stores as 1 and 0.
		assertEquals("Menu\nResume\nRestart\nSound: off\nMusic: on\n", shown());
		assertEquals("|Select|Quit|", softkeys());
		choose(2);
		choose(3);
		assertEquals("Menu\nResume\nRestart\nSound: on\nMusic: off\n", shown());
		assertEquals(1, saved()[SOUND]);
		assertEquals(0, saved()[MUSIC]);
		press("Quit");
		assertTrue(shown().startsWith("Quit this round?\n"));
		assertEquals("|Yes|No|", softkeys());
		press("No");
		assertEquals(TypingGameScreen.STATE_OPTIONS, game().state);
		choose(0);
		assertEquals(TypingGameScreen.STATE_TYPING, game().state);
		assertEquals("|Menu|Skip|", softkeys());
		press("Menu");
		choose(1);
		// Restart goes back to the ready screen with the attempt count at zero.
		waitForState(TypingGameScreen.STATE_READY);
		assertEquals(0, game().attempts);
		press("Continue");
		quitMiniGame();
		// the front menu's options show the sound and music set in the game
		choose(3);
		assertEquals("Options\nSound: on\nMusic: off\nVibration: on\nLanguage\n", shown());
		press("Back");
	}

	@Test
	public void demoAnswersByItselfBackLeavesItAndSkipCountsAnEmptyAnswer() throws Exception {
		startMiniGame(0);
		assertEquals("|Continue|Demo|", softkeys());
		press("Demo");
		assertEquals("|Back|", softkeys());
		// The demo types by itself, so a matches count above zero within five seconds shows that
		// it answered right.
		waitFor("a right answer of the demo", 5000, () -> game().matches > 0);
		// the Demo banner over the mini-game
		assertTrue(shown().endsWith("\nDemo\n"));
		press("Back");
		waitForState(TypingGameScreen.STATE_READY);
		assertEquals(0, game().attempts);
		// the demo's longer right/wrong pause ends with it
		assertEquals(2000, TypingGameScreen.penaltyTime);
		assertEquals("|Continue|Demo|", softkeys());
		press("Continue");
		waitForState(TypingGameScreen.STATE_TYPING);
		answer(game().targetText);
		assertEquals(10, game().score);
		waitForState(TypingGameScreen.STATE_TYPING);
		// Skip counts as a second attempt with no match and takes 2 off the 10 that the right
		// answer earned, which leaves 8.
		press("Skip");
		assertEquals(2, game().attempts);
		assertEquals(1, game().matches);
		assertEquals(8, game().score);
	}
}
