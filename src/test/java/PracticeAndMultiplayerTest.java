/*
 * Plays practice and multiplayer rounds through GameHarness. The class setup sets every
 * LevelConfig.maxTimes entry to 1000, starts the game, and plays the first mini-game once before
 * quitting it. In these tests playRound(true) leaves a score above zero and playRound(false) a
 * score of 0.00. Results are read from the result pages, the saved record and the best-score
 * lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PracticeAndMultiplayerTest extends GameHarness {
	@BeforeClass
	public static void startGameAndQuitTheTutorial() throws Exception {
		Arrays.fill(LevelConfig.maxTimes, 1000);
		firstStart();
		startMiniGame(0);
		press("Continue");
		quitMiniGame();
	}

	@Test
	public void practiceKeepsBestThreeOfAPlayedMiniGameAndListsBestScores() throws Exception {
		choose(1);
		choose(1);
		assertEquals("Practice\nPlay\nBest scores\n", shown());
		choose(0);
		assertTrue(shown().startsWith("Choose a mini-game\n1) Subtraction\n2) Digit memory\n3) Largest number\n4) Locked\n"));
		choose(2);
		waitForState(TypingGameScreen.STATE_READY);
		playRound(true);
		// the best of the three scores kept for item 2
		int best = saved()[STATES + 4 * 2 + 1];
		assertTrue(best > 0);
		String score = DCHead.formatScore(best);
		// Best-score slots that were never filled are shown as 0.00 pts.
		assertEquals("Result Largest number  Best scores: 1. " + score + " 2. 0.00 pts 3. 0.00 pts ", shownText());
		assertEquals("|Continue|", softkeys());
		press("Continue");
		choose(1);
		assertEquals("Best scores Subtraction = 0.00 pts Digit memory = 0.00 pts Largest number = " + score + " ", shownText());
		press("Back");
		press("Back");
		press("Back");
		assertEquals(0, DCHead.activeScreen);
	}

	@Test
	public void multiplayerWithTwoPlayersNamesTheWinnerAndCountsRounds() throws Exception {
		choose(1);
		choose(2);
		assertEquals("Number of players\n2\n3\n4\n", shown());
		choose(0);
		assertEquals("Multiplayer\nPlay\nRounds won\n", shown());
		assertEquals("|Select|Quit|", softkeys());
		choose(0);
		choose(2);
		waitForState(TypingGameScreen.STATE_READY);
		assertTrue(shown().startsWith("Player 1\nGet ready!\n"));
		playRound(true);
		String firstScore = shownText();
		// The first player's score must be non-zero, with two decimals, and it comes after the
		// message to pass the phone.
		assertTrue(firstScore, firstScore.matches("Results Pass the phone to the next player\\. Player 1: [1-9]\\d*\\.\\d\\d pts "));
		press("Continue");
		waitForState(TypingGameScreen.STATE_READY);
		assertTrue(shown().startsWith("Player 2\nGet ready!\n"));
		playRound(false);
		String scoreLine = firstScore.substring(firstScore.indexOf("Player 1:"));
		// Player 2 scored 0.00, so player 1 wins, and the first player's score line appears here
		// unchanged.
		assertEquals("Results Player 1 wins this round! " + scoreLine + "Player 2: 0.00 pts ", shownText());
		press("Continue");
		choose(1);
		assertEquals("Rounds won Rounds played: 1 Player 1: 1 Player 2: 0 ", shownText());
		press("Back");
		press("Quit");
		assertEquals("Stop this game and go back to the main menu? ", shownText());
		press("Yes");
		assertEquals(0, DCHead.activeScreen);
	}
}
