/*
 * Checks GaugeGame's scoring, level message and number drawing directly on a fresh DCHead, while
 * start keeps the frame loop parked. Before each test, newRound sets selectedItem 8 and gaugeMode
 * 0, builds a GaugeGame and makes "7" the target. answer then sets typedText and calls checkAnswer
 * as many times as asked, so a streak is built up one call at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TypingGameScreen's scoring rules, on an addition round (list index 8, kind 11: GaugeGame,
 * countdown, bonus every 5, 60 s) of a canvas of the test's own.
 */
public class TypingGameScreenRulesTest extends RulesFixture {
	private DCHead h;
	private GaugeGame g;

	// keeps the last text a mini-game shows
	static class Shown extends MenuPanel {
		String text;

		public void addItem(int index, int type, String text, int icon, int action) {
			this.text = text;
			super.addItem(index, type, text, icon, action);
		}
	}

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Before
	public void newRound() {
		h = new DCHead();
		DCHead.selectedItem = 8;
		GaugeGame.gaugeMode = 0;
		g = new GaugeGame(h);
		g.targetText = "7";
	}

	private void answer(String typed, int times) {
		g.typedText = typed;
		for (int i = 0; i < times; i++)
			g.checkAnswer();
	}

	@Test
	public void rightAnswersInARowEarnGrowingTimeBonusesAndTheStreakStepsBackAfterTheThird() {
		int time = g.timeBonus;
		answer("7", 4);
		// Four right answers stay below the first streak of five, so each earns 10 and there is no
		// combo and no time bonus.
		assertEquals(0, g.comboLevel);
		assertEquals(40, g.score);
		assertEquals(time, g.timeBonus);
		answer("7", 1); // streak 5: maxTime / 6 and the one-time message
		assertEquals(1, g.comboLevel);
		// A 60 s round gives a maxTime of 60000, so the four bonuses are 60000/6 = 10000,
		// 2*60000/8 = 15000, 3*60000/10 = 18000 and 3*60000/12 = 15000.
		assertEquals(time += 10000, g.timeBonus);
		assertEquals(60, g.score);
		assertEquals(TypingGameScreen.STATE_GREAT, g.state);
		assertTrue(h.hintShown);
		answer("7", 5); // 2 * maxTime / 8
		assertEquals(time += 15000, g.timeBonus);
		assertEquals(TypingGameScreen.STATE_OUT_OF_TIME, g.state);
		answer("7", 5); // 3 * maxTime / 10, then back to streak 10
		assertEquals(time += 18000, g.timeBonus);
		assertEquals(10, g.streak);
		answer("7", 5); // 3 * maxTime / 12
		assertEquals(4, g.comboLevel);
		assertEquals(time += 15000, g.timeBonus);
		// Twenty hits at 10 each, plus an extra at each streak of five that grows by 10 each time:
		// 10, 20, 30 and 40.
		assertEquals(20 * 10 + 10 + 20 + 30 + 40, g.score);
		assertEquals(20, g.matches);
	}

	@Test
	public void aWrongAnswerCostsHalfAHitWithThePenaltyAnEmptyOneAQuarterWithout() {
		g.penaltyEnabled = true;
		g.blinkOnFail = true;
		g.score = 20;
		g.streak = 4;
		answer("8", 1);
		// With the penalty on, a wrong answer takes half a hit, 5, so 20 becomes 15. The empty
		// answer below takes a quarter rounded down, 2, so 15 becomes 13. From 3, a wrong answer
		// stops at 0.
		assertEquals(15, g.score);
		assertEquals(0, g.streak);
		assertEquals(0, g.matches);
		assertEquals(1, g.attempts);
		assertEquals(TypingGameScreen.STATE_PENALTY, g.state);
		assertEquals(TypingGameScreen.penaltyTime, g.penaltyTimer);
		answer("", 1);
		assertEquals(13, g.score);
		assertEquals(TypingGameScreen.STATE_FAILED, g.state);
		assertEquals(TypingGameScreen.blinkTime, g.blinkTimer);
		g.score = 3;
		answer("8", 1);
		assertEquals(0, g.score);
	}

	@Test
	public void theLevelShownAfterARoundFollowsTheScoreThresholds() {
		Shown shown = new Shown();
		// Shown keeps the text passed to addItem, so the level message can be compared.
		shown.setup(2, 1, 150, 100, 0, -1);
		g.messagePanel = shown;
		// Pairs of a score and the game string number of its level: the level changes at 2500,
		// 4167 and 7500, 5834 is already level 164, and 20000 stays on the top level.
		int[][] levels = { { 2499, 161 }, { 2500, 162 }, { 4166, 162 }, { 4167, 163 }, { 5834, 164 }, { 7499, 164 }, { 7500, 165 }, { 20000, 165 } };
		for (int i = 0; i < levels.length; i++) {
			g.state = TypingGameScreen.STATE_ENDED;
			g.score = levels[i][0];
			// Key 53, which mapKey gives for FIRE, moves an ended round on to the table and posts
			// the level message.
			g.onKey(53, 0);
			assertEquals(TypingGameScreen.STATE_TABLE, g.state);
			assertEquals("score " + levels[i][0], Engine.formatString(Engine.gameString(166), new String[] { Engine.gameString(levels[i][1]) }), shown.text);
		}
	}

	@Test
	public void parseDigitsReadsPlaceValuesWithOtherCharactersAsZero() {
		// A character that is not a digit counts as zero in its place, so "a3" is 3 and "3a" is
		// 30.
		assertEquals(3, TypingGameScreen.parseDigits("a3"));
		assertEquals(30, TypingGameScreen.parseDigits("3a"));
		assertEquals(907, TypingGameScreen.parseDigits("907"));
	}

	@Test
	public void aNumberAboveNineHundredNinetyNineIsDrawnWithTheZeroOfItsLastTwoDigits() {
		// a 5x2 sheet of 10x10 digits, digit d filled with colour d + 1
		Image font = Image.createImage(50, 20);
		Graphics f = font.getGraphics();
		for (int d = 0; d < 10; d++) {
			f.setColor(d + 1);
			f.fillRect(d % 5 * 10, d / 5 * 10, 10, 10);
		}
		Image screen = Image.createImage(DCHead.screenWidth, DCHead.screenHeight);
		g.panelVisible = false;
		g.drawNumberText(screen.getGraphics(), font, 1205, 80, 40, null, 0);
		// the digits along the row through their middles, left to right
		int[] row = new int[screen.getWidth()];
		screen.getRGB(row, 0, row.length, 0, 40, row.length, 1);
		String digits = "";
		// Digit d was filled with colour d + 1, so subtracting one turns a pixel back into its
		// digit. Other pixels fall outside 0 to 9 and are skipped, and a run of the same digit is
		// counted once.
		for (int x = 0, last = -1; x < row.length; x++) {
			int d = (row[x] & 0xffffff) - 1;
			if (d >= 0 && d < 10 && d != last) digits += d;
			last = d;
		}
		assertEquals("1205", digits);
	}
}
