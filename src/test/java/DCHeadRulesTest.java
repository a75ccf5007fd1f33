/*
 * Drives DCHead's daily rules without the game's loop: each test builds a field array, stores it
 * with save, loads it into a fresh canvas, calls one rule method and reads the record back.
 * record() returns what is already stored, which is enough after prepareRound and recordScore
 * here; saved() makes the canvas write its state first, for changes held only in memory. Static
 * fields such as selectedItem and selectMode are set by the tests themselves and are not reset
 * between them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DCHead's daily rules, run on a canvas of the test's own while the game's loop is parked; the
 * saved record sets up and shows the private state.
 */
public class DCHeadRulesTest extends RulesFixture {
	private DCHead h;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	/**
	 * A new canvas for each test, so fields loaded in one test never reach the next.
	 */
	@Before
	public void newCanvas() {
		h = new DCHead();
	}

	/**
	 * Stores COUNT values and requires loadState to succeed; a shorter record makes it fail, as
	 * the last test shows.
	 */
	private void load(int[] f) throws Exception {
		save(f, COUNT);
		assertTrue(h.loadState());
	}

	private int[] saved() throws Exception {
		h.saveState();
		return record();
	}

	@Test
	public void prepareRoundPicksOneUnlockedItemPerSlotAndNeverYesterdays() throws Exception {
		int[] f = firstDay();
		f[MAX_UNLOCKED] = 8; // three choices per slot, 9 to 11 locked
		load(f);
		// Each day takes the previous result as yesterday, so the no-repeat rule is checked
		// against a new pick thirty times.
		for (int day = 0; day < 30; day++) {
			h.prepareRound();
			int[] r = record();
			int picked = 0;
			// Picked items are marked 3; the others stay 1 when unlocked (index up to 8) or 0 when
			// locked.
			for (int i = 0; i < 12; i++)
				if (r[item(i)] == 3) picked++;
				else assertEquals("state of " + i, i <= 8 ? 1 : 0, r[item(i)]);
			assertEquals(3, picked);
			for (int k = 0; k < 3; k++) {
				// Slot k only takes items whose index modulo 3 is k, so with items 0 to 8 unlocked
				// slot 0 chooses among 0, 3 and 6.
				int pick = r[slot(k) + 1];
				assertEquals(k, pick % 3);
				assertEquals(3, r[item(pick)]);
				assertTrue("slot " + k + " repeats " + pick, pick != f[slot(k) + 1]);
			}
			f = r;
		}
	}

	@Test
	public void prepareRoundTakesTheForcedPickKeepsALoneChoiceAndMovesTheChartToToday() throws Exception {
		int[] f = firstDay();
		f[MAX_UNLOCKED] = 3;
		f[DAY] = 10;
		// The chart's newest entry is day 8, with a score and a run count, while today is day 10.
		f[graph(24)] = 8;
		f[graph(24) + 1] = 5000;
		f[graph(24) + 2] = 2;
		f[slot(0) + 1] = 3; // yesterday's pick, forced again
		f[slot(0) + 2] = 3;
		f[slot(1) + 1] = 1; // the only choices of their slots
		f[slot(2) + 1] = 2;
		f[slot(1)] = 5000;
		load(f);
		h.prepareRound();
		int[] r = record();
		// With items 0 to 3 unlocked, slot 0 keeps the forced item 3 although it was yesterday's
		// pick, and slots 1 and 2 repeat their only candidates 1 and 2.
		assertEquals(3, r[slot(0) + 1]);
		assertEquals(1, r[slot(1) + 1]);
		assertEquals(2, r[slot(2) + 1]);
		assertEquals(1, r[item(0)]);
		assertEquals(3, r[item(3)]);
		// shifted by the two days since day 8: day 9 empty, today no runs yet
		assertArrayEquals(new int[] { 8, 5000, 2, 9, 0, 4, 10, 0, 0 }, Arrays.copyOfRange(r, graph(22), graph(25)));
		assertEquals(9000, r[slot(0)]);
		assertEquals(4500, r[slot(1)]);
	}

	@Test
	public void applyScoreAveragesTodaysRunsWithARunBonusAndFeedsTheItemsGauge() throws Exception {
		int[] f = firstDay();
		f[MAX_UNLOCKED] = 5;
		f[item(0)] = 1;
		f[item(4)] = 3;
		f[slot(1)] = 9000;
		load(f);
		DCHead.selectedItem = 4;
		assertEquals(0, h.applyScore(1000));
		int[] r = saved();
		// The first run of the day earns a bonus: 1000 * 21 / 20 = 1050.
		assertEquals(1050, r[graph(24) + 1]);
		assertEquals(8200, r[slot(1)]); // 9000 * 4 / 5 + 1000, gauge 4 % 3
		// The played item goes from state 3 to 2.
		assertEquals(2, r[item(4)]);
		DCHead.selectedItem = 2;
		assertEquals(0, h.applyScore(800));
		r = saved();
		// The second run is averaged with the first: (1050 + 800 * 22 / 20) / 2 = 965.
		assertEquals(965, r[graph(24) + 1]);
		assertEquals(2, r[graph(24) + 2]);
	}

	@Test
	public void applyScoreCountsACompletedDayAndUnlocksTheNextItemAtItsMilestone() throws Exception {
		int[] f = firstDay();
		f[item(0)] = 2;
		f[item(1)] = 2;
		load(f);
		DCHead.selectedItem = 2;
		// Items 0 and 1 are already played, so item 2 completes the day; the result is 2 when that
		// also unlocks an item, 1 when it does not.
		assertEquals(2, h.applyScore(500));
		int[] r = saved();
		assertEquals(1, r[TOTAL]);
		assertEquals(3, r[MAX_UNLOCKED]);
		assertEquals(1, r[item(3)]);
		assertEquals(3, r[slot(0) + 2]); // forced into its slot tomorrow
		// day 4 of 5 needed for index 6: counted, nothing unlocks
		f[MAX_UNLOCKED] = 5;
		f[TOTAL] = 3;
		load(f);
		assertEquals(1, h.applyScore(500));
		r = saved();
		assertEquals(4, r[TOTAL]);
		assertEquals(5, r[MAX_UNLOCKED]);
		// -1 means no forced pick.
		assertEquals(-1, r[slot(0) + 2]);
	}

	@Test
	public void finishingTheLastDailyPickEntersTodaysAverageInTheTopFiveAndClearsItsForcedPick() throws Exception {
		int[] f = firstDay();
		f[item(0)] = 2;
		f[graph(24) + 1] = 700;
		f[graph(24) + 2] = 1;
		for (int i = 0; i < 5; i++)
			f[TOP + i] = 900 - 100 * i;
		f[slot(2) + 2] = 2;
		load(f);
		DCHead.selectMode = 1;
		int[] top = Arrays.copyOfRange(f, TOP, TOP + 5);
		// (700 + 800 * 22 / 20) / 2 = 790: a day not yet complete stays out
		play(1, 800);
		assertArrayEquals(top, Arrays.copyOfRange(record(), TOP, TOP + 5));
		// (790 * 2 + 800 * 23 / 20) / 3 = 833
		play(2, 800);
		int[] r = record();
		// 833 takes second place and 500 drops out.
		assertArrayEquals(new int[] { 900, 833, 800, 700, 600 }, Arrays.copyOfRange(r, TOP, TOP + 5));
		assertEquals(-1, r[slot(2) + 2]);
	}

	/**
	 * Enters screen 7 for the item, sets the score and state 4 directly, then one 40 ms tick lets
	 * DCHead handle the ended game.
	 */
	private void play(int item, int score) {
		DCHead.selectedItem = item;
		h.switchScreen(7);
		h.activeGame.score = score;
		h.activeGame.state = 4;
		h.tick(40);
	}

	@Test
	public void recordScoreKeepsTheThreeBestInOrderAndFlagsOnlyABeatenBest() throws Exception {
		int[] f = firstDay();
		f[item(1) + 1] = 500;
		f[item(1) + 2] = 300;
		load(f);
		DCHead.selectedItem = 0;
		h.recordScore(700); // a first best beats nothing
		assertEquals(700, record()[item(0) + 1]);
		assertEquals(0, h.waitTimerA);
		DCHead.selectedItem = 1;
		// 400 fits between 500 and 300 without beating the best, so the timer stays 0.
		h.recordScore(400);
		assertArrayEquals(new int[] { 500, 400, 300 }, Arrays.copyOfRange(record(), item(1) + 1, item(1) + 4));
		assertEquals(0, h.waitTimerA);
		h.recordScore(600);
		assertArrayEquals(new int[] { 600, 500, 400 }, Arrays.copyOfRange(record(), item(1) + 1, item(1) + 4));
		// Beating the best sets waitTimerA to 3000.
		assertEquals(3000, h.waitTimerA);
		// 100 is below all three kept scores, so nothing changes and the timer drops back to 0.
		h.recordScore(100);
		assertEquals(0, h.waitTimerA);
		assertArrayEquals(new int[] { 600, 500, 400 }, Arrays.copyOfRange(saved(), item(1) + 1, item(1) + 4));
	}

	@Test
	public void getDayIndexCountsDaysFrom2006AndFromTheBaseDay() throws Exception {
		int today = (int) ChronoUnit.DAYS.between(LocalDate.of(2006, 1, 1), LocalDate.now()) + 1;
		assertEquals(today, DCHead.getDayIndex(true));
		int[] f = firstDay();
		// The base day counts as 1, so four days after it gives index 5.
		f[BASE_DAY] = today - 4;
		load(f);
		assertEquals(5, DCHead.getDayIndex(false));
	}

	@Test
	public void mapValueFollowsItsThreeSlopes() {
		// One point from each of the three pieces.
		assertEquals(3000, DCHead.mapValue(1000));
		assertEquals(6000, DCHead.mapValue(4000));
		assertEquals(10000, DCHead.mapValue(11000));
	}

	@Test
	public void tickGathersShortFramesAndCapsALongStall() {
		h.switchScreen(0);
		// gate, set as the menu, records the milliseconds it is updated with; -1 means no update
		// yet.
		h.menu = gate;
		gate.ms = -1;
		// Short frames add up in frameAccum; the third 4 ms frame brings it to 12, which the menu
		// gets at once and which clears the sum.
		h.tick(4);
		h.tick(4);
		assertEquals(-1, gate.ms);
		assertEquals(8, DCHead.frameAccum);
		h.tick(4);
		assertEquals(12, gate.ms);
		assertEquals(12, DCHead.elapsedMs);
		assertEquals(0, DCHead.frameAccum);
		// A 500 ms stall is cut to 200 ms.
		h.tick(500);
		assertEquals(200, DCHead.elapsedMs);
		h.tick(-50); // a clock going back counts as 1 ms
		assertEquals(1, DCHead.frameAccum);
	}

	@Test
	public void loadStateOfAShortRecordFailsButKeepsTheFieldsItRead() throws Exception {
		int[] f = firstDay();
		f[TOTAL] = 7;
		load(f);
		// The three stored values carry the new DAY and MAX_UNLOCKED, which are kept although
		// loading fails, while TOTAL keeps the 7 loaded before.
		f[DAY] = 40;
		f[MAX_UNLOCKED] = 5;
		f[TOTAL] = 9;
		save(f, 3);
		assertFalse(h.loadState());
		int[] r = saved();
		assertEquals(40, r[DAY]);
		assertEquals(5, r[MAX_UNLOCKED]);
		assertEquals(7, r[TOTAL]);
	}
}
