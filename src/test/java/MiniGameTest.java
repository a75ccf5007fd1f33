import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The key code first, as the mini-games past the first three can only be played once it is in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		LevelConfig.pauseTimes[3] = 400;
		firstStart();
	}

	@Test
	public void keyCodeInTheInGameMenuMakesEveryMiniGamePlayableInPractice() throws Exception {
		typeKeyCode();
		choose(1);
		choose(1);
		choose(0);
		assertEquals("Choose a mini-game\n1) Subtraction\n2) Digit memory\n3) Largest number\n4) Multiplication\n5) Flying ball\n6) Arrows\n7) Missing digit\n"
				+ "8) Division\n9) Addition\n10) Ink colour\n11) Matching symbols\n12) Count dots\n", shown());
		choose(11);
		waitForState(TypingGameScreen.STATE_READY);
		assertTrue(shown().startsWith("Get ready!\n\nDots are scattered"));
		press("Continue");
		quitMiniGame();
	}

	@Test
	public void rightAndWrongAnswersScoreByTheRulesInEveryMiniGame() throws Exception {
		// twelve rounds take long: three JVMs of their own play nine of them at the same time
		Process[] others = { spawn(MiniGameTest.class, "UTC", "9", "10", "0"), spawn(MiniGameTest.class, "UTC", "11", "2", "3"), spawn(MiniGameTest.class, "UTC", "6", "7", "8") };
		if (!DCHead.debugMode) typeKeyCode();
		checkScoring(1);
		checkScoring(4);
		checkScoring(5);
		for (int i = 0; i < others.length; i++) {
			String output = output(others[i]);
			assertTrue(output, output.endsWith("\nexit 0"));
		}
	}

	public static void main(String[] args) {
		runAndExit(() -> {
			startGame();
			typeKeyCode();
			for (int i = 0; i < args.length; i++)
				checkScoring(Integer.parseInt(args[i]));
		});
	}

	// in the in-game menu of the first mini-game, then back to the front menu
	private static void typeKeyCode() throws Exception {
		startMiniGame(0);
		press("Continue");
		press("Menu");
		type("43237666");
		press("Quit");
		press("Yes");
		waitFor("the front menu", 3000, () -> game() == null);
	}

	// Practice item index: a right answer, then a wrong one
	private static void checkScoring(int index) throws Exception {
		String name = "kind " + DCHead.itemOrder[index];
		startMiniGame(index);
		press("Continue");
		waitForState(TypingGameScreen.STATE_TYPING);
		String right = game().targetText;
		// outside countdown mode each right digit scores a point as it is typed
		int digits = game().countdownMode ? 0 : right.length();
		answer(right);
		assertEquals(name, 1, game().matches);
		assertEquals(name, 10 + digits, game().score);
		waitForState(TypingGameScreen.STATE_TYPING);
		String wrong = game().targetText;
		char first = wrong.charAt(0);
		// the direction games take only 2, 4, 6 and 8
		int direction = "2468".indexOf(first);
		first = direction >= 0 ? "2468".charAt((direction + 1) % 4) : (char) ('0' + (first - '0' + 1) % 10);
		answer(first + wrong.substring(1));
		assertEquals(name, 2, game().attempts);
		assertEquals(name, 1, game().matches);
		assertEquals(name, 5 + digits, game().score);
		quitMiniGame();
	}
}
