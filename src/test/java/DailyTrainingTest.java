/*
 * Plays the daily-training path of a first start through the real canvas with keys and softkeys,
 * each test starting on the screen and saved record that the one before left. The time tables are
 * changed before the first start, so the values apply to every round played here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One player's first day, test after test in name order: the tutorial, a pick chosen again, the
 * other two picks, the score pages, then a reset. Each test starts where the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DailyTrainingTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		Arrays.fill(LevelConfig.maxTimes, 1000);
		LevelConfig.pauseTimes[3] = 400;
		firstStart();
	}

	@Test
	public void firstPlayShowsTutorialPagesAroundTheFirstMiniGame() throws Exception {
		choose(1);
		assertTrue(shown().startsWith("Welcome! Daily training\n"));
		assertEquals("|Continue|", softkeys());
		press("Continue");
		waitForState(TypingGameScreen.STATE_READY);
		assertTrue(shown().startsWith("Get ready!\n\nWork out the\nsubtraction"));
		playRound(true);
		assertTrue(shown().startsWith("Today\nToday's score: "));
		press("Continue");
		assertTrue(shown().startsWith("Every day three\nmini-games are picked"));
		press("Continue");
		assertTrue(shown().startsWith("80\n40\n120\npts\n"));
		press("Continue");
		assertTrue(shown().startsWith("This chart shows your\nscore for each day."));
		press("Continue");
		assertTrue(shown().startsWith("Logic "));
		press("Continue");
		assertTrue(shown().startsWith("Daily training\nPlay\nHistory\n"));
		// The tutorial counter reaches 3 after its last page.
		assertEquals(3, saved()[TUTORIAL]);
	}

	@Test
	public void pickPlayedTodayOpensItsOwnPageAndBackReturns() throws Exception {
		// Item 0 of the daily menu lists the day's three picks; subtraction was played in the test
		// before.
		choose(0);
		String list = shown();
		assertTrue(list, list.startsWith("Day 1\n1) Subtraction\n2) Digit memory\n3) Largest number\n4) Locked\n"));
		choose(0);
		// Screen 25 is the already-played page.
		assertEquals(25, DCHead.activeScreen);
		assertEquals("You have already played this mini-game today. Come back tomorrow! ", shownText());
		assertEquals("|Back|", softkeys());
		press("Back");
		assertEquals(list, shown());
	}

	@Test
	public void playingAllThreePicksCompletesTheDayAndUnlocksTheNextMiniGame() throws Exception {
		// Item 1 starts the pick still unplayed, digit memory, which ends with no right answer;
		// largest number, item 2 of the list, then completes the day.
		choose(1);
		waitForState(TypingGameScreen.STATE_READY);
		playRound(false);
		assertTrue(shownText().contains("One mini-game left to play today."));
		press("Continue");
		choose(0);
		choose(2);
		waitForState(TypingGameScreen.STATE_READY);
		playRound(true);
		assertTrue(shown().startsWith("Day complete!\nWell done!"));
		assertTrue(shownText(), shownText().contains("New mini-game unlocked!"));
		press("Continue");
		press("Continue");
		int[] saved = saved();
		assertEquals(1, saved[DAYS_DONE]);
		assertEquals(3, saved[UNLOCKED]);
		// The completed day's score becomes the first of the top five.
		assertEquals(saved[TODAY_SCORE], saved[TOP]);
		assertTrue(saved[TOP] > 0);
		// the Today page, then the new mini-game in the practice list
		choose(3);
		String today = shownText();
		assertTrue(today, today.contains("All three mini-games are done."));
		assertTrue(today, today.contains("Days completed: 1 Next new mini-game after 2 completed days."));
		press("Back");
		press("Back");
		choose(1);
		choose(0);
		// The practice list now shows a fourth mini-game, as UNLOCKED is 3.
		assertTrue(shown().contains("\n4) Multiplication\n5) Locked\n"));
		press("Back");
		press("Back");
		// Leaves the next test on the daily menu, where item 1 opens the chart.
		choose(0);
	}

	@Test
	public void scorePagesDrawHistoryBalanceAndTopScores() throws Exception {
		choose(1);
		assertTrue(shown().startsWith("80\n40\n120\npts\n"));
		// The day's label appears only after a while, hence the wait.
		waitFor("the day's score on the chart", 3000, () -> shown().contains("Day: 1\n"));
		press("Back");
		// Item 4 shows the three percentages.
		choose(4);
		assertTrue(shown().matches("Logic \\d+%\nMemory \\d+%\nSpeed \\d+%\n"));
		press("Back");
		choose(2);
		// Only day 1 has a score; the other four places print as 0.00 pts.
		String top = DCHead.formatScore(saved()[TOP]);
		assertEquals("Top scores  1: " + top + " 2: 0.00 pts 3: 0.00 pts 4: 0.00 pts 5: 0.00 pts  These are your five best days so far. ", shownText());
		press("Back");
		assertTrue(shown().startsWith("Daily training\n"));
	}

	@Test
	public void yesToResetProgressErasesItAndNoKeepsIt() throws Exception {
		int[] before = saved();
		// Item 5 asks before erasing: No leaves the record unchanged, Yes restores first-start
		// values, with two unlocked and the first three items in state 3.
		choose(5);
		assertTrue(shown().startsWith("Delete all your progress"));
		assertEquals("|Yes|No|", softkeys());
		press("No");
		assertEquals(2, DCHead.activeScreen);
		assertArrayEquals(before, saved());
		choose(5);
		press("Yes");
		assertEquals(2, DCHead.activeScreen);
		int[] after = saved();
		assertEquals(0, after[DAYS_DONE]);
		assertEquals(2, after[UNLOCKED]);
		assertEquals(0, after[TOP]);
		assertEquals(0, after[TODAY_SCORE]);
		// Four values per item, the state first.
		for (int i = 0; i < 12; i++)
			assertEquals(i < 3 ? 3 : 0, after[STATES + 4 * i]);
	}
}
