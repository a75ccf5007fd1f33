/*
 * Runs the game's main canvas as a state machine keyed by currentScreen, moving from language
 * choice, sound prompt, title and loading through the menu panels to an active game. tick gathers
 * frame time, runs at most one queued input event, then advances whichever screen is current;
 * render paints that screen, or only a progress bar when progressOnly is set. Day progress lives
 * in static fields: which of twelve item positions are locked, available, picked or done, per-item
 * best scores, a 25-day score history, three decaying gauges and the top scores. saveState writes
 * these fields in a fixed order and loadState reads them back in the same order. buildScreen and
 * buildOverlay rebuild entries of the shared screens array from that state, so they must be called
 * again after the state changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCHead extends BaseCanvas {
	/**
	 * Set by handleSystemEvent; while true, playSound plays nothing. tick clears it after running
	 * a queued event of type 0, or one of type 3 with code 0, 1 or 5.
	 */
	public boolean inputBlocked = false;
	public static boolean debugMode = false;
	/**
	 * initAfterLoad sets all three flags to false. While hasBonusA is false, the main menu gets a
	 * top-scores entry and screen 24 is built.
	 */
	private static boolean hasBonusA = false;
	private static boolean hasBonusB = false;
	private static boolean hasBonusC = false;
	/**
	 * tick calls initAfterLoad for as long as this is true. drawProgressBar draws its plain white
	 * style while it holds.
	 */
	private static boolean firstRun = true;
	/**
	 * Set at the end of every tick that gets past the 10 ms threshold. render returns at once
	 * while it is false, so calls between ticks repaint nothing.
	 */
	private boolean dirty = false;
	public static int elapsedMs = 0;
	/**
	 * tickMs is the latest frame delta, at least 1. frameAccum holds deltas that add up to less
	 * than 10 ms until enough time has built up to run a real tick.
	 */
	public static int tickMs = 0, frameAccum = 0;
	private int screenTimer = 0;
	public static int screenWidth, screenHeight;
	/**
	 * Shared by the loading screen, resetGame and setProgress. Drawn bars show progress out of
	 * progressMax + 1.
	 */
	public static int progressMax = 100, progress = 0; // loading indicator
	/**
	 * Indexed by position in itemOrder, not by item id. 0 is a position past maxUnlockedIndex, 1
	 * is unlocked, 3 is picked for today and 2 is a pick that applyScore has scored. buildScreen
	 * uses the value as an index into its button frames.
	 */
	private static int[] itemStates = new int[12];
	/**
	 * itemScores keeps each position's three best scores, highest first (see recordScore).
	 * graphHistory rows hold [day, day score, image index], oldest first, and row 24 is the
	 * current day. The image index counts today's scored picks and selects a gaugeImages entry in
	 * the chart.
	 */
	private static int[][] itemScores = new int[12][3], graphHistory = new int[25][3];
	/**
	 * baseDay is the absolute day index taken at reset. currentDay counts from 1 on that base day.
	 * totalPoints counts the days on which all three picks were completed, and gaugeMilestones
	 * compares against it.
	 */
	private static int baseDay = 0, currentDay = 0, maxUnlockedIndex = 2, totalPoints = 0;
	public static boolean soundOn = false;
	private static boolean setupDone = false;
	/**
	 * Five best completed-day scores in descending order, kept by the insertion loop in tick.
	 */
	private static int[] topScores = new int[] { 0, 0, 0, 0, 0 };
	/**
	 * Each gauge starts at 10000, loses a tenth on every new day in prepareRound, and is blended
	 * with pick scores in applyScore. drawGaugeDial shows their shares as a pie.
	 */
	private static int[] gauges = new int[] { 10000, 10000, 10000 };
	/**
	 * One entry per pick slot 0-2. previousPicks keeps yesterday's pick so it is avoided today.
	 * forcedPicks holds a newly unlocked position, which wins its slot until it has been played.
	 */
	private static int[] previousPicks = { -1, -1, -1 }, forcedPicks = { -1, -1, -1 };
	private boolean rebuilding = false;
	private int[] lastPercents = new int[3];
	private int barMaxWidth;
	/**
	 * selectMode is 1 for a daily pick, 0 for free play that records per-item bests, and 2 for a
	 * multi-entry contest. selectedItem is a position in itemOrder.
	 */
	public static int selectMode = 0, selectedItem = 0;
	/**
	 * -1 until the first switchScreen call; queueEvent drops all input while it is -1.
	 */
	private static int currentScreen = -1;
	public TypingGameScreen activeGame;
	public int tutorialStep = 0;
	public boolean hintShown = false, vibrationOn = true;
	public boolean[] itemDone = new boolean[12];
	/**
	 * waitTimerA and waitTimerB are millisecond countdowns for the messages drawn over screens 5
	 * and 6, and queueEvent drops input while either one is above zero. numChoices and choicesMade
	 * track how far a contest has got.
	 */
	public int waitTimerA = 0, waitTimerB = 0, numChoices = 0, choicesMade = 0;
	/**
	 * One row per contest entry: [score this contest, contests won]. It is reallocated when the
	 * entry count is chosen.
	 */
	public int[][] choiceResults;
	public int bestChoice = 0;
	public boolean musicEnabled = true;
	private boolean showProgress = false;
	public int savedSlot = -1;
	public MenuPanel menu;
	public String[] entryNames, gaugeLabels;
	private int[] gaugeColorsFront = { 0xff7700, 0x5c33ff, 0xffff00 };
	private int[] gaugeColorsShadow = { 0x883300, 0x251888, 0x888800 };
	/**
	 * A one-slot input buffer, where -999 means empty. A second event queued before the next tick
	 * replaces the first.
	 */
	public int pendingCode = -999;
	public int pendingType = -999;
	/**
	 * Indexed by countCompleted() - 1 to choose the unit string in the daily gauge text.
	 */
	private static final int[] unitLabelKeys = { 72, 71, 70 };
	/**
	 * Selects the page that buildSubMenu builds. handleMenuEvent sets it from the chosen item's
	 * code, or from the panel's backScreen when going back.
	 */
	private static int subMenuMode = 0;
	/**
	 * Indexed by item id, meaning a value taken from itemOrder. Every entry is true here, but all
	 * position loops still check it so that disabled items are skipped and left out of the
	 * numbering.
	 */
	public static final boolean[] itemEnabled = { true, true, true, true, true,
			true, true, true, true, true, true, true };
	/**
	 * Maps position to item id. Positions group into threes, position = group * 3 + slot, which
	 * prepareRound uses to draw one pick per slot. The item id picks the game class in
	 * switchScreen and the name and description strings.
	 */
	public static final int[] itemOrder = { 8, 3, 0, 9, 5, 1, 4, 10, 11, 7, 6,
			2 };
	public static final int[] itemNameKeys = { 41, 42, 43, 44, 45, 46, 47, 48,
			49, 50, 51, 52 };
	public static final int[] itemDescKeys = { 53, 54, 55, 56, 57, 58, 59, 60,
			61, 62, 63, 64 };
	private boolean rewardPending = false;
	/**
	 * 26 panels, allocated on the first buildScreen call. When currentScreen is 4, activeScreen
	 * picks the one shown.
	 */
	public static MenuPanel[] screens;
	public static int activeScreen = 0;
	public int smallFontFace = 0;
	public int mediumFontFace = 0;
	public int boldFontFace = 0;
	public Font smallFont = Font.getFont(smallFontFace, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font mediumFont = Font.getFont(mediumFontFace, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public Font boldFont = Font.getFont(boldFontFace, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Image[] hintImages;
	/**
	 * Loaded one per tick during the loading screen. The index of each entry here is its index in
	 * gaugeImages.
	 */
	private static final int[] imageIds = { 720901, 720903, 720904, 720905, 720902, 917505, 786469, 917506, 917507 };
	public static Image[] gaugeImages;
	public static Image progressImage;
	private int animTimer = 0;

	/**
	 * Indexed by item position: the totalPoints value that unlocks that position. For example,
	 * position 3 opens after the first fully completed day and position 11 after twenty.
	 */
	public int[] gaugeMilestones = { 0, 0, 0, 1, 2, 3, 5, 8, 11, 14, 17, 20 };
	private int labelX = 0;
	private int[] lastValues = new int[3];
	/**
	 * Wrapped label lines for the three dial legends. updateBars recomputes them only when the
	 * percentages change or during a rebuild.
	 */
	private String[][] wrappedLabels = new String[3][];
	public boolean progressOnly = false;
	private int rngState = 0;

	/**
	 * Truncates the clock to int, so each launch seeds a different sequence.
	 */
	public final void seedRandom() {
		rngState = (int) System.currentTimeMillis();
	}

	// linear congruential generator, result in [0, max)
	public final int nextRandom(int max) {
		// The state advances as an LCG with the multiplier also used as the increment. Only its
		// low 16 bits feed the result.
		rngState = -1644122275 * rngState - 1644122275;
		// The low 16 bits (0-65535) are scaled by max and then divided by 65536. Example: low bits
		// 0x8000 with max 4 gives 0x20000 >>> 16 = 2.
		return ((rngState & 0xFFFF) * max) >>> 16;
	}

	private static final int[] daysPerMonth = new int[] { 31, 28, 31, 30, 31,
			30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Chooses today's three picks, shifts the score history forward to currentDay, decays the
	 * gauges and saves. Callers must set currentDay before calling it.
	 */
	public final void prepareRound() {
		// Returns every unlocked position to 1, so yesterday's picks (3) and completions (2) can
		// be picked again.
		for (int i = 0; i <= maxUnlockedIndex; i++) itemStates[i] = 1;
		for (int i = maxUnlockedIndex + 1; i < 12; i++)
			itemStates[i] = 0;
		for (int choice = 0; choice < 3; choice++) {
			// A0-A2, B3-B5, C6-C8, D9-D11
			int item = -1, failCheck = 0;
			// For slot c the candidates are positions c, c+3, c+6 and c+9. A candidate is rejected
			// if it is locked, disabled or already picked. For the first 50 tries a forced pick
			// wins, and yesterday's pick for the slot is refused. Example: with only positions 0-2
			// unlocked and slot 1's only open candidate being yesterday's pick, it is refused for
			// 50 tries and then accepted.
			while (item == -1 || itemStates[item] == 0 || !itemEnabled[itemOrder[item]] || itemStates[item] == 3) {
				int group = nextRandom(4);
				item = group * 3 + choice;
				if ((failCheck < 50) && forcedPicks[choice] != -1) item = forcedPicks[choice];
				else if ((failCheck < 50) && previousPicks[choice] == item) item = -1;
				// After 100 failed tries any unlocked position may be drawn, even one from a
				// different slot group.
				if (failCheck > 100) item = nextRandom(maxUnlockedIndex + 1);
				failCheck++;
			}
			itemStates[item] = 3;
			previousPicks[choice] = item;
		}
		// shift chart data left
		int shift = currentDay - graphHistory[24][0];
		shift = Math.min(shift, 25);
		for (int i = 0; i < 25 - shift; i++) {
			graphHistory[i][0] = graphHistory[i + shift][0];
			graphHistory[i][1] = graphHistory[i + shift][1];
			graphHistory[i][2] = graphHistory[i + shift][2];
		}
		for (int i = 25 - shift; i < 25; i++) {
			graphHistory[i][0] = currentDay - (25 - i - 1);
			graphHistory[i][1] = 0;
			graphHistory[i][2] = 4;
		}
		// Today's image index starts at 0; applyScore raises it by one for each scored pick.
		graphHistory[24][2] = 0;
		// decay reward gauges
		gauges[0] -= gauges[0] / 10;
		gauges[1] -= gauges[1] / 10;
		gauges[2] -= gauges[2] / 10;
		saveState();
	}

	/**
	 * Restores a fresh game. When showProgress is set, it paints a progress bar through 0, 20, 40,
	 * 60, 80 and 100 percent as it goes, each step only setting progressOnly and requesting a
	 * repaint.
	 */
	public final void resetGame() {
		progressMax = 100;
		if (showProgress) {
			progress = 0;
			progressOnly = true;
			Engine.requestRepaint();
		}
		maxUnlockedIndex = -1;
		int enabledCount = 0;
		// Stops at the position of the third enabled item, so the first three enabled positions
		// are unlocked. With every item enabled it ends at 2.
		while (enabledCount < 3) {
			maxUnlockedIndex++;
			if (itemEnabled[itemOrder[maxUnlockedIndex]]) {
				enabledCount++;
			}
		}
		// baseDay must be set before currentDay, because getDayIndex(false) subtracts it. That
		// makes currentDay 1.
		baseDay = getDayIndex(true);
		currentDay = getDayIndex(false);
		totalPoints = 0;
		topScores = new int[] { 0, 0, 0, 0, 0 };
		for (int i = 0; i < 12; i++) {
			// Value 3 is temporary, because prepareRound below sets unlocked positions back to 1
			// before it picks.
			if (i <= maxUnlockedIndex) itemStates[i] = 3;
			else itemStates[i] = 0;
			itemScores[i][0] = 0;
			itemScores[i][1] = 0;
			itemScores[i][2] = 0;
		}
		if (showProgress) {
			progress = 20;
			progressOnly = true;
			Engine.requestRepaint();
		}
		for (int i = 0; i < 25; i++) {
			graphHistory[i][0] = 0;
			graphHistory[i][1] = 0;
			graphHistory[i][2] = 4;
		}
		itemDone = new boolean[12];
		gauges = new int[] { 10000, 10000, 10000 };
		previousPicks = new int[] { -1, -1, -1 };
		forcedPicks = new int[] { -1, -1, -1 };
		if (showProgress) {
			progress = 40;
			progressOnly = true;
			Engine.requestRepaint();
		}
		// History rows were all zeroed, so the shift is currentDay (1), and row 24 becomes day 1.
		prepareRound();
		if (showProgress) {
			progress = 60;
			progressOnly = true;
			Engine.requestRepaint();
		}
		// Rebuilds only the panels that show progress. On the first launch screens is still null,
		// and the loading screen builds every panel later.
		if (screens != null) {
			buildScreen(3);
			buildScreen(4);
			if (showProgress) {
				progress = 80;
				progressOnly = true;
				Engine.requestRepaint();
			}
			buildScreen(13);
			buildScreen(6);
			buildScreen(12);
		}
		if (showProgress) {
			progress = 100;
			progressOnly = true;
			Engine.requestRepaint();
		}
	}

	/**
	 * Serializes all persisted state into one record; in debugMode nothing is written.
	 */
	public final void saveState() {
		if (debugMode) return;
		DataOutputStream del;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			del = new DataOutputStream(bytes);
			// loadState reads these values in exactly this order and with the same types, so both
			// methods must change together.
			del.writeInt(baseDay);
			del.writeInt(currentDay);
			del.writeInt(maxUnlockedIndex);
			del.writeInt(totalPoints);
			for (int i = 0; i < 12; i++) {
				del.writeInt(itemStates[i]);
				del.writeInt(itemScores[i][0]);
				del.writeInt(itemScores[i][1]);
				del.writeInt(itemScores[i][2]);
			}
			for (int i = 0; i < 25; i++) {
				del.writeInt(graphHistory[i][0]);
				del.writeInt(graphHistory[i][1]);
				del.writeInt(graphHistory[i][2]);
			}
			for (int i = 0; i < 12; i++)
				del.writeBoolean(itemDone[i]);
			del.writeBoolean(vibrationOn);
			del.writeBoolean(hintShown);
			del.writeInt(tutorialStep);
			del.writeBoolean(musicEnabled);
			del.writeInt(savedSlot);
			del.writeBoolean(soundOn);
			del.writeBoolean(setupDone);
			for (int i = 0; i < 5; i++)
				del.writeInt(topScores[i]);
			for (int i = 0; i < 3; i++) {
				del.writeInt(gauges[i]);
				del.writeInt(previousPicks[i]);
				del.writeInt(forcedPicks[i]);
			}
			// The bytes are taken before the streams close. Any IOException is ignored, so a
			// failed write is silent.
			byte[] record = bytes.toByteArray();
			del.close();
			bytes.close();
			Engine.saveRecord("SumeaHeadFull", record);
		}
		catch (IOException ex) {}
	}

	/**
	 * Returns true only when a record exists and every value was read; on false, initAfterLoad
	 * calls resetGame. The language is applied from the restored slot.
	 */
	public final boolean loadState() {
		try {
			byte[] recordData = Engine.loadRecord("SumeaHeadFull");
			if (recordData != null) {
				ByteArrayInputStream bytes = new ByteArrayInputStream(recordData);
				DataInputStream del = new DataInputStream(bytes);
				baseDay = del.readInt();
				currentDay = del.readInt();
				maxUnlockedIndex = del.readInt();
				totalPoints = del.readInt();
				for (int i = 0; i < 12; i++) {
					itemStates[i] = del.readInt();
					itemScores[i][0] = del.readInt();
					itemScores[i][1] = del.readInt();
					itemScores[i][2] = del.readInt();
				}
				for (int i = 0; i < 25; i++) {
					graphHistory[i][0] = del.readInt();
					graphHistory[i][1] = del.readInt();
					graphHistory[i][2] = del.readInt();
				}
				for (int i = 0; i < 12; i++)
					itemDone[i] = del.readBoolean();
				vibrationOn = del.readBoolean();
				hintShown = del.readBoolean();
				tutorialStep = del.readInt();
				musicEnabled = del.readBoolean();
				savedSlot = del.readInt();
				soundOn = del.readBoolean();
				setupDone = del.readBoolean();
				for (int i = 0; i < 5; i++)
					topScores[i] = del.readInt();
				for (int i = 0; i < 3; i++) {
					gauges[i] = del.readInt();
					previousPicks[i] = del.readInt();
					forcedPicks[i] = del.readInt();
				}
				if (savedSlot != -1) Engine.setLanguage(savedSlot);
				del.close();
				bytes.close();
				return true;
			}
		}
		catch (IOException ex) {}
		return false;
	}

	public final void buildScreen(int screenIndex) {
		// Button frame ids indexed by item state 0-3; index 3 is also used for every unlocked
		// entry in the free-play and contest lists.
		int[] buttonFrames = { 851988, 851990, 851991, 851989 };
		// The last addItem argument is the code handleMenuEvent receives in result[1]. Codes below
		// 26 that are not handled elsewhere become the next activeScreen, and 101 does nothing.
		if (screens == null) screens = new MenuPanel[26];
		switch (screenIndex) {
		case 0:
			// front menu
			screens[0] = new MenuPanel();
			screens[0].setup(0, 8, screenWidth, screenHeight, 0, 102);
			screens[0].setHeader(null, gaugeImages[5], 1);
			screens[0].addItem(1, 0, Engine.gameString(17), 852005, 1);
			screens[0].addItem(3, 0, Engine.gameString(19), 852004, 8);
			screens[0].addItem(6, 0, Engine.gameString(18), 852003, 9);
			screens[0].addItem(7, 0, Engine.gameString(8), 852007, 27);
			screens[0].setSelection(6, 1);
			break;
		case 1:
			screens[1] = new MenuPanel();
			screens[1].setup(0, 3, screenWidth, screenHeight, 0, 0);
			screens[1].setHeader(Engine.gameString(20), (Image) null, 0);
			screens[1].addItem(0, 0, Engine.gameString(21), 851992, 2);
			screens[1].addItem(1, 0, Engine.gameString(22), 851993, 19);
			screens[1].addItem(2, 0, Engine.gameString(99), 851994, 14);
			break;
		case 2:
			// main menu
			screens[2] = new MenuPanel();
			screens[2].setup(0, 6, screenWidth, screenHeight, 0, 1);
			screens[2].setHeader(Engine.gameString(148), (Image) null, 0);
			screens[2].addItem(0, 0, Engine.gameString(144), 852005, 3);
			screens[2].addItem(1, 0, Engine.gameString(23), 851986, 7);
			if (!hasBonusA) screens[2].addItem(2, 0, Engine.gameString(230), 852014, 24);
			screens[2].addItem(3, 0, Engine.gameString(149), 852012, 6);
			screens[2].addItem(4, 0, Engine.gameString(174), 851987, 21);
			screens[2].addItem(5, 0, Engine.gameString(88), 852006, 11);
			screens[2].setSelection(5, 1);
			break;
		case 3:
			// Daily pick list. Numbering counts only enabled items. Locked positions show a
			// placeholder name, and every entry not in state 3 is flagged.
			int enabledItemCount = 0;
			screens[3] = new MenuPanel();
			screens[3].setup(0, 12, screenWidth, screenHeight, 0, 2);
			screens[3].setHeader(Engine.formatString(Engine.gameString(26), new String[] { currentDay + "" }), (Image) null, 0);
			for (int i = 0; i < 12; i++) {
				if (itemEnabled[itemOrder[i]]) {
					enabledItemCount++;
					String itemText = enabledItemCount + ") " + Engine.gameString(234);
					if (i <= maxUnlockedIndex) itemText = enabledItemCount + ") " + Engine.gameString(itemNameKeys[itemOrder[i]]);
					screens[3].addItem(i, 0, itemText, buttonFrames[itemStates[i]], 150 + i);
					if (itemStates[i] != 3) screens[3].setItemFlag(i, 1);
				}
			}
			break;
		case 4:
			screens[4] = new MenuPanel();
			screens[4].setup(0, 12, screenWidth, screenHeight, 0, 19);
			screens[4].setHeader(Engine.gameString(27), (Image) null, 0);
			// Free-play list. Positions past maxUnlockedIndex stay placeholders unless debugMode
			// is on, and each item code is 150 plus the position.
			for (int drawCount = 0, i = 0; i < 12; i++) {
				if (itemEnabled[itemOrder[i]]) {
					drawCount++;
					if (i > maxUnlockedIndex && !debugMode) {
						String itemText = drawCount + ") " + Engine.gameString(234);
						screens[4].addItem(i, 0, itemText, buttonFrames[0], 150 + i);
						screens[4].setItemFlag(i, 1);
					}
					else {
						String itemText = drawCount + ") " + Engine.gameString(itemNameKeys[itemOrder[i]]);
						screens[4].addItem(i, 0, itemText, buttonFrames[3], 150 + i);
					}
				}
			}
			break;
		case 8:
			// options
			if (screens[8] == null || rebuilding) {
				screens[8] = new MenuPanel();
				screens[8].setup(0, 4, screenWidth, screenHeight, 0, 0);
				screens[8].setHeader(Engine.gameString(19), (Image) null, 0);
			}
			if (Engine.getSoundState() != 0) screens[8].addItem(0, 0, Engine.gameString(125), 851997, 106);
			else if (Engine.getSoundState() == 0) screens[8].addItem(0, 0, Engine.gameString(126), 851998, 106);
			if (Engine.isMusicOn()) screens[8].addItem(1, 0, Engine.gameString(127), 851999, 107);
			else if (!Engine.isMusicOn()) screens[8].addItem(1, 0, Engine.gameString(128), 852000, 107);
			if (vibrationOn) screens[8].addItem(2, 0, Engine.gameString(129), 851995, 114);
			else if (!vibrationOn) screens[8].addItem(2, 0, Engine.gameString(130), 851996, 114);
			screens[8].addItem(3, 0, Engine.gameString(131), 852002, 115);
			break;
		case 9:
			buildSubMenu();
			break;
		case 11:
			// reset
			screens[11] = new MenuPanel();
			screens[11].setup(2, 1, screenWidth, screenHeight, 1, 1);
			screens[11].addItem(0, 1, Engine.gameString(89), -1, 101);
			screens[11].setSelection(2, 0);
			screens[11].setSelection(7, 1);
			break;
		case 12:
			screens[12] = new MenuPanel();
			screens[12].setup(1, 1, screenWidth, screenHeight, 0, 19);
			screens[12].setHeader(Engine.gameString(152), (Image) null, 1);
			// Lines are joined with the two characters backslash and n, not a newline character,
			// for the panel text to split on.
			String bestScoresText = "";
			for (int i = 0; i < 12; i++) {
				if ((itemEnabled[itemOrder[i]] && maxUnlockedIndex >= i) || debugMode) {
					if (!bestScoresText.equals("")) bestScoresText += "\\n";
					bestScoresText += Engine.gameString(itemNameKeys[itemOrder[i]]) + " = " + formatScore(itemScores[i][0]);
				}
			}
			screens[12].addItem(0, 1, bestScoresText, -1, 101);
			break;
		case 13:
			screens[13] = new MenuPanel();
			screens[13].setup(0, 12, screenWidth, screenHeight, 0, 17);
			screens[13].setHeader(Engine.gameString(100), (Image) null, 0);
			for (int availableCount = 0, i = 0; i < 12; i++) {
				if (itemEnabled[itemOrder[i]]) {
					availableCount++;
					if (i > maxUnlockedIndex && !debugMode) {
						String itemText = availableCount + ") " + Engine.gameString(234);
						screens[13].addItem(i, 0, itemText, buttonFrames[0], 150 + i);
						screens[13].setItemFlag(i, 1);
					}
					else {
						String itemText = availableCount + ") " + Engine.gameString(itemNameKeys[itemOrder[i]]);
						screens[13].addItem(i, 0, itemText, buttonFrames[3], 150 + i);
					}
				}
			}
			break;
		case 14:
			screens[14] = new MenuPanel();
			screens[14].setup(0, 3, screenWidth, screenHeight, 0, 1);
			screens[14].setHeader(Engine.gameString(103), (Image) null, 0);
			// Offers 2, 3 and 4 entries with codes 111-113. handleMenuEvent turns code 112 into
			// numChoices 3.
			for (int i = 0; i < 3; i++) {
				screens[14].addItem(i, 0, (i + 2) + "", 851994, 109 + i + 2);
			}
			break;
		case 15:
			screens[15] = new MenuPanel();
			screens[15].setup(1, 2, screenWidth, screenHeight, 0, 1);
			screens[15].setHeader(Engine.gameString(101), (Image) null, 0);
			// Names the winner only after all entries have played; before that a different string
			// is shown. The score lines that follow cover only the entries played so far.
			if (choicesMade == numChoices) screens[15].addItem(0, 1, Engine.formatString(Engine.gameString(102), new String[] { entryNames[bestChoice] }), -1, 101);
			else screens[15].addItem(0, 1, Engine.gameString(104), -1, 101);
			String resultsText = "";
			for (int i = 0; i < choicesMade; i++) {
				if (i != 0) resultsText += "\\n";
				resultsText += entryNames[i] + ": " + formatScore(choiceResults[i][0]);
			}
			screens[15].addItem(1, 1, resultsText, -1, 101);
			screens[15].setSelection(-1, 1);
			screens[15].setSelection(1, 0);
			break;
		case 16:
			screens[16] = new MenuPanel();
			screens[16].setup(1, 2, screenWidth, screenHeight, 0, 17);
			screens[16].setHeader(Engine.gameString(141), (Image) null, 0);
			// Adds up each entry's won contests for the total, then lists them one line per entry.
			if (choiceResults != null) {
				int totalRounds = 0;
				for (int i = 0; i < choiceResults.length; i++)
					totalRounds += choiceResults[i][1];
				screens[16].addItem(0, 1, Engine.formatString(Engine.gameString(142), new String[] { totalRounds + "" }), -1, 101);
				String roundsBreakdown = "";
				for (int i = 0; i < choiceResults.length; i++) {
					if (i != 0) roundsBreakdown += "\\n";
					roundsBreakdown += entryNames[i] + ": " + choiceResults[i][1];
				}
				screens[16].addItem(1, 1, roundsBreakdown, -1, 101);
			}
			break;
		case 17:
			screens[17] = new MenuPanel();
			screens[17].setup(0, 2, screenWidth, screenHeight, 0, 1);
			screens[17].setHeader(Engine.gameString(143), (Image) null, 0);
			screens[17].addItem(0, 0, Engine.gameString(144), 852005, 13);
			screens[17].addItem(1, 0, Engine.gameString(145), 852013, 16);
			screens[17].setSelection(13, 1);
			break;
		case 19:
			screens[19] = new MenuPanel();
			screens[19].setup(0, 2, screenWidth, screenHeight, 0, 1);
			screens[19].setHeader(Engine.gameString(146), (Image) null, 0);
			screens[19].addItem(0, 0, Engine.gameString(144), 852005, 4);
			screens[19].addItem(1, 0, Engine.gameString(147), 852014, 12);
			screens[19].setSelection(5, 1);
			break;
		case 24:
			// top scores
			if (hasBonusA) break;
			screens[24] = new MenuPanel();
			screens[24].setup(1, 1, screenWidth, screenHeight, 0, 2);
			screens[24].setHeader(Engine.gameString(230), (Image) null, 1);
			String records = "\\n" + "1: " + formatScore(topScores[0]);
			for (int i = 1; i < 5; i++)
				records += "\\n" + (i + 1) + ": " + formatScore(topScores[i]);
			String topScoresText = records + "\\n\\n" + Engine.gameString(186);
			screens[24].addItem(0, 1, topScoresText, -1, 101);
			break;
		default:
			break;
		}
		// Every buildScreen call also passes through buildOverlay, so indices handled there (5, 6,
		// 18 and others) can be rebuilt through buildScreen. The command list is cleared last.
		buildOverlay(screenIndex);
		Engine.clearCommands();
	}

	/**
	 * Builds the message and result panels. Their contents are read at build time, so they must be
	 * rebuilt after the data they show has changed.
	 */
	public final void buildOverlay(int screenIndex) {
		int[] progressIcons = { -1, 786454, 786455, 786456 };
		switch (screenIndex) {
		case 5:
			// item score
			screens[5] = new MenuPanel();
			screens[5].setup(2, 1, screenWidth, screenHeight, 1, 1);
			screens[5].setHeader(Engine.gameString(28), (Image) null, 1);
			// Shows the selected position's three stored best scores in the order kept by
			// recordScore.
			String scoreText = Engine.formatString(Engine.gameString(29), new String[] { Engine.gameString(itemNameKeys[itemOrder[selectedItem]]), formatScore(itemScores[selectedItem][0]) + "",
					formatScore(itemScores[selectedItem][1]) + "", formatScore(itemScores[selectedItem][2]) + "" });
			screens[5].addItem(0, 1, scoreText, -1, 101);
			break;
		case 6:
			// daily gauge
			screens[6] = new MenuPanel();
			screens[6].setup(1, 4, screenWidth, screenHeight, 0, 2);
			// Chooses the header and lines by how many of today's picks are done (3, some or
			// none). The icon and unit string are indexed by that count.
			if (countCompleted() == 3) {
				screens[6].setHeader(Engine.gameString(24), (Image) null, 1);
				screens[6].addItem(0, 1, Engine.gameString(25), -1, 101);
				screens[6].addItem(1, 1, Engine.formatString(Engine.gameString(31), new String[] { formatScore(graphHistory[24][1]),
						Engine.gameString(unitLabelKeys[countCompleted() - 1]) }), progressIcons[countCompleted()], 101);
			}
			else if (countCompleted() > 0) {
				screens[6].setHeader(Engine.gameString(30), (Image) null, 1);
				screens[6].addItem(0, 1, Engine.formatString(Engine.gameString(31), new String[] { formatScore(graphHistory[24][1]),
						Engine.gameString(unitLabelKeys[countCompleted() - 1]) }), progressIcons[countCompleted()], 101);
				screens[6].addItem(1, 1, Engine.gameString(151), -1, 101);
			}
			else if (countCompleted() == 0) {
				screens[6].setHeader(Engine.gameString(150), (Image) null, 1);
				screens[6].addItem(1, 1, Engine.gameString(151), -1, 101);
			}
			// Example: maxUnlockedIndex 3 and totalPoints 1 make the next milestone position 4, so
			// the text reads 1 toward gaugeMilestones[4] = 2. With no milestone left, the text
			// depends on whether more than three items are enabled.
			if (nextMilestone() != -1) screens[6].addItem(3, 1, "\\n" + Engine.formatString(Engine.gameString(91), new String[] { totalPoints + "", gaugeMilestones[nextMilestone()] + "" }), -1, 101);
			else if (countEnabled() > 3) screens[6].addItem(3, 1, "\\n" + Engine.formatString(Engine.gameString(90), new String[] { totalPoints + "" }), -1, 101);
			else screens[6].addItem(3, 1, "\\n" + Engine.formatString(Engine.gameString(92), new String[] { totalPoints + "" }), -1, 101);
			break;
		case 7:
			screens[7] = new MenuPanel();
			screens[7].setup(1, 1, screenWidth, screenHeight, 0, 2);
			screens[7].addItem(0, 1, null, -1, 101);
			break;
		case 10:
			screens[10] = null;
			break;
		case 18:
			// tutorial
			screens[18] = new MenuPanel();
			screens[18].setup(2, 1, screenWidth, screenHeight, 0, 1);
			// tutorialStep is read when the panel is built. handleMenuEvent builds the panel
			// before raising the step, so each page shows the text for the step before the new
			// one.
			if (tutorialStep == 0) screens[18].addItem(0, 1, Engine.gameString(105), -1, 101);
			else if (tutorialStep == 1) screens[18].addItem(0, 1, Engine.gameString(106), -1, 101);
			else if (tutorialStep == 2) screens[18].addItem(0, 1, Engine.gameString(107), -1, 101);
			break;
		case 20:
			// Built only when at least one bonus flag is set.
			if (!hasBonusA && !hasBonusB && !hasBonusC) break;
			screens[20] = new MenuPanel();
			screens[20].setup(2, 1, screenWidth, screenHeight, 0, 1);
			screens[20].setSelection(2, 0);
			screens[20].setSelection(7, 1);
			break;
		case 21:
			screens[21] = new MenuPanel();
			screens[21].setup(1, 1, screenWidth, screenHeight, 0, 2);
			screens[21].addItem(0, 1, null, -1, 101);
			break;
		case 25:
			// a daily pick already played today
			screens[25] = new MenuPanel();
			screens[25].setup(1, 1, screenWidth, screenHeight, 0, 3);
			screens[25].addItem(0, 1, Engine.gameString(235), -1, 101);
			break;
		case 23:
			screens[23] = new MenuPanel();
			screens[23].setup(2, 1, screenWidth, screenHeight, 1, 1);
			screens[23].addItem(0, 1, Engine.gameString(233), -1, 101);
			screens[23].setSelection(2, 0);
			screens[23].setSelection(7, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds screen 9 for the current subMenuMode. Mode 6 lists unlocked items with codes 7 +
	 * position, and choosing one sets the mode to 7-18 for that item's description page.
	 */
	public static void buildSubMenu() {
		screens[9] = new MenuPanel();
		if (subMenuMode == 0) {
			screens[9].setup(0, 4, screenWidth, screenHeight, 0, 0);
			screens[9].setHeader(Engine.gameString(108), (Image) null, 0);
			screens[9].addItem(0, 0, Engine.gameString(109), 852003, 1);
			screens[9].addItem(1, 0, Engine.gameString(110), 851992, 2);
			screens[9].addItem(2, 0, Engine.gameString(111), 852005, 6);
			screens[9].addItem(3, 0, Engine.gameString(112), 852001, 19);
		}
		else if (subMenuMode == 1) {
			screens[9].setup(1, 1, screenWidth, screenHeight, 0, 0);
			screens[9].setHeader(Engine.gameString(113), (Image) null, 0);
			screens[9].addItem(0, 1, Engine.gameString(114), -1, 101);
		}
		else if (subMenuMode == 19) {
			screens[9].setup(1, 1, screenWidth, screenHeight, 0, 0);
			screens[9].setHeader(Engine.gameString(115), (Image) null, 0);
			screens[9].addItem(0, 1, Engine.gameString(116), -1, 101);
		}
		else if (subMenuMode == 3) {
			screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
			screens[9].setHeader(Engine.gameString(117), (Image) null, 0);
			screens[9].addItem(0, 1, Engine.gameString(118), -1, 101);
		}
		else if (subMenuMode == 4) {
			screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
			screens[9].setHeader(Engine.gameString(119), (Image) null, 0);
			screens[9].addItem(0, 1, Engine.gameString(120), -1, 101);
		}
		else if (subMenuMode == 5) {
			screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
			screens[9].setHeader(Engine.gameString(121), (Image) null, 0);
			screens[9].addItem(0, 1, Engine.gameString(122), -1, 101);
		}
		else if (subMenuMode == 2) {
			screens[9].setup(0, 3, screenWidth, screenHeight, 0, 0);
			screens[9].setHeader(Engine.gameString(123), (Image) null, 0);
			screens[9].addItem(0, 0, Engine.gameString(21), 851992, 3);
			screens[9].addItem(1, 0, Engine.gameString(22), 851993, 4);
			screens[9].addItem(2, 0, Engine.gameString(99), 851994, 5);
		}
		else if (subMenuMode == 6) {
			screens[9].setup(0, 12, screenWidth, screenHeight, 0, 0);
			screens[9].setHeader(Engine.gameString(124), (Image) null, 0);
			for (int i = 0; i < 12; i++) {
				// debugMode lists locked positions too; disabled items are never listed.
				if (itemEnabled[itemOrder[i]] && (i <= maxUnlockedIndex || debugMode)) screens[9].addItem(i, 0, Engine.gameString(itemNameKeys[itemOrder[i]]), 851989, 7 + i);
			}
		}
		else if (subMenuMode >= 7 && subMenuMode <= 18) {
			// Example: mode 10 is position 3, whose item id is itemOrder[3] = 9.
			int itemIndex = subMenuMode - 7;
			screens[9].setup(1, 1, screenWidth, screenHeight, 0, 6);
			// These positions get an extra string appended to their description.
			if (itemIndex == 0 || itemIndex == 2 || itemIndex == 8 || itemIndex == 10 || itemIndex == 11) {
				screens[9].setHeader(Engine.gameString(itemNameKeys[itemOrder[itemIndex]]), (Image) null, 0);
				screens[9].addItem(0, 1, Engine.gameString(itemDescKeys[itemOrder[itemIndex]]) + " " + Engine.gameString(68), -1, 101);
			}
			else {
				screens[9].setHeader(Engine.gameString(itemNameKeys[itemOrder[itemIndex]]), (Image) null, 0);
				screens[9].addItem(0, 1, Engine.gameString(itemDescKeys[itemOrder[itemIndex]]), -1, 101);
			}
		}
	}

	/**
	 * Runs once, from the first tick. It loads or resets the state, brings the day up to date,
	 * loads the images, then goes to the language picker, the sound prompt or the title screen.
	 */
	public final void initAfterLoad() {
		hasBonusA = false;
		hasBonusB = false;
		hasBonusC = false;
		progressImage = Engine.loadImage(917508);
		Engine.initResources();
		seedRandom();
		savedSlot = -1;
		// Day catch-up compares the saved currentDay c with today t. If c - 1 > t the game resets.
		// If t equals c or c - 1, nothing changes. Otherwise a new day starts. Example: c = 5 and
		// t = 7 runs prepareRound for day 7, while t = 3 resets.
		if (!loadState()) resetGame();
		else if (currentDay - 1 != getDayIndex(false)) {
			if (currentDay - 1 > getDayIndex(false)) {
				resetGame();
			}
			else if (currentDay != getDayIndex(false)) {
				currentDay = getDayIndex(false);
				prepareRound();
			}
		}
		hintImages = new Image[3];
		hintImages[0] = Engine.loadImage(720898);
		hintImages[1] = Engine.loadImage(720899);
		hintImages[2] = Engine.loadImage(720900);
		Engine.setMusicOn(musicEnabled);
		// On the first launch with no saved language, a matching locale language is chosen and
		// saved, which skips the language picker.
		if (Engine.findLocaleLanguage(7) != null && savedSlot == -1) {
			savedSlot = Engine.localeLanguageIndex();
			Engine.setLanguage(savedSlot);
			saveState();
		}
		// This routing matches the one in tick for screen 12: language picker, then the sound
		// prompt until setupDone is set, then the title screen.
		if (savedSlot == -1) {
			switchScreen(0);
		}
		else if (setupDone) {
			initTable();
			setSoundState(soundOn);
			switchScreen(2);
			if (soundOn) playSound(65537, -1, 1);
		}
		else {
			initTable();
			switchScreen(1);
		}
		firstRun = false;
	}

	// day number counted from the start of 2006, relative to the base day unless isBase
	public static int getDayIndex(boolean isBase) {
		// Example: baseDay 100 with today's absolute index 103 gives 103 - 99 = 4 when isBase is
		// false, so the base day itself is day 1.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int daysSinceEpoch = (year - 2006) * 365 + (year - 2005) / 4;
		int currentMonth = cal.get(Calendar.MONTH);
		for (int m = 0; m < currentMonth; m++) {
			daysSinceEpoch += daysPerMonth[m];
		}
		// For March onward in a year divisible by 4, one day is added for February 29.
		if (currentMonth > 1 && year % 4 == 0) {
			daysSinceEpoch++;
		}
		daysSinceEpoch += cal.get(Calendar.DAY_OF_MONTH);
		if (!isBase) daysSinceEpoch -= baseDay - 1;
		return daysSinceEpoch;
	}

	/**
	 * Sets up the given top-level screen, records it in currentScreen and drops any pending input
	 * so that it cannot act on the new screen.
	 */
	public final void switchScreen(int screenId) {
		switch (screenId) {
		case 0:
			Engine.addCommand(0, 3, null, 0);
			Engine.addCommand(5, 7, null, 2);
			menu = new MenuPanel();
			String[][] menuEntries = Engine.getLanguages();
			// Lists every language. The header and the back command (5) are added only once
			// screens exist, which happens when the language is changed later from the options.
			menu.setup(0, menuEntries.length, screenWidth, screenHeight, 3, 8);
			for (int i = 0; i < menuEntries.length; i++)
				menu.addItem(i, 0, menuEntries[i][0], -1, 101);
			menu.setSelection(0, 0);
			if (screens == null) menu.setSelection(-1, 1);
			else {
				menu.setHeader(Engine.gameString(131), (Image) null, 1);
				menu.setSelection(5, 1);
			}
			menu.reset();
			break;
		case 1:
			Engine.clearCommands();
			Engine.showCommand(2, 0);
			Engine.showCommand(7, 0);
			break;
		// Falls through into case 2, so both reset screenTimer.
		case 12:
			Engine.clearCommands();
			screenTimer = 0;
		case 2:
			Engine.clearCommands();
			screenTimer = 0;
			break;
		case 4:
			screens[activeScreen].reset();
			screens[activeScreen].activate();
			break;
		case 6:
			if (currentScreen == 2) activeScreen = 0;
			// Example on first load: progressMax is 35. tick loads images 0-8, then builds panels
			// 0-26 as progress goes from 9 to 35, and moves to screen 4 once progress reaches 36.
			progress = 0;
			// One step per entry in imageIds. A first load adds 26 more steps, one for
			// each screen.
			progressMax = imageIds.length;
			Engine.clearCommands();
			entryNames = new String[] { Engine.gameString(95), Engine.gameString(96), Engine.gameString(97), Engine.gameString(98) };
			gaugeLabels = new String[] { Engine.gameString(159), Engine.gameString(160), Engine.gameString(158) };
			if (gaugeImages == null) gaugeImages = new Image[imageIds.length];
			else progress = imageIds.length;
			if (screens == null) progressMax += 26;
			break;
		case 7:
			Engine.stopSounds();
			Engine.clearCommands();
			// The item id picks the game class. For the gauge game, the static gaugeMode is set
			// before construction.
			if (itemOrder[selectedItem] == 0) activeGame = new PressGame(this);
			else if (itemOrder[selectedItem] == 2) activeGame = new AimGame(this);
			else if (itemOrder[selectedItem] == 1) activeGame = new SwipeGame(this);
			else if (itemOrder[selectedItem] == 3) activeGame = new TimingGame(this);
			else if (itemOrder[selectedItem] == 4) activeGame = new TapGame(this);
			else if (itemOrder[selectedItem] == 5) activeGame = new CatchGame(this);
			else if (itemOrder[selectedItem] == 6) activeGame = new MatchGame(this);
			else if (itemOrder[selectedItem] == 7) activeGame = new PuzzleGame(this);
			else if (itemOrder[selectedItem] == 11) {
				GaugeGame.gaugeMode = 0;
				activeGame = new GaugeGame(this);
			}
			else if (itemOrder[selectedItem] == 10) {
				GaugeGame.gaugeMode = 3;
				activeGame = new GaugeGame(this);
			}
			else if (itemOrder[selectedItem] == 9) {
				GaugeGame.gaugeMode = 2;
				activeGame = new GaugeGame(this);
			}
			else if (itemOrder[selectedItem] == 8) {
				GaugeGame.gaugeMode = 1;
				activeGame = new GaugeGame(this);
			}
			break;
		case 8:
			Engine.clearCommands();
			menu = new MenuPanel();
			menu.setup(1, 1, screenWidth, screenHeight, 0, 8);
			menu.setHeader(Engine.gameString(131), (Image) null, 1);
			menu.addItem(0, 1, Engine.formatString(Engine.gameString(138), new String[] { Engine.getLanguages()[savedSlot][0] }), -1, 101);
			menu.setSelection(6, 1);
			menu.setSelection(13, 0);
			menu.reset();
			break;
		default:
			break;
		}
		currentScreen = screenId;
		pendingCode = -999;
		pendingType = -999;
	}

	/**
	 * Counts positions in state 2, meaning today's picks already scored.
	 */
	public static int countCompleted() {
		int completedCount = 0;
		for (int i = 0; i < 12; i++)
			if (itemStates[i] == 2) completedCount++;
		return completedCount;
	}

	public static int countEnabled() {
		int enabledCount = 0;
		for (int i = 0; i < 12; i++)
			if (itemEnabled[itemOrder[i]]) enabledCount++;
		return enabledCount;
	}

	/**
	 * Type 0 blocks input; type 1 leaves it unblocked and stops music. Either way a running game
	 * opens its menu.
	 */
	public final void handleSystemEvent(int eventType) {
		if (eventType == 0 || eventType == 1) {
			inputBlocked = true;
			if (currentScreen == 7) activeGame.menuOpen = true;
			if (eventType == 1) {
				inputBlocked = false;
				Engine.stopMusic();
			}
		}
	}

	/**
	 * Registers softkey commands. Their first arguments are the codes that handleEvent and
	 * handleMenuEvent compare when pointerPhase is 3.
	 */
	public static void initTable() {
		Engine.addCommand(0, 3, null, 0);
		Engine.addCommand(1, 2, null, 0);
		Engine.addCommand(2, 4, null, 0);
		Engine.addCommand(3, 5, null, 1);
		Engine.addCommand(4, 6, null, 1);
		Engine.addCommand(5, 7, null, 2);
		Engine.addCommand(6, 8, null, 3);
		Engine.addCommand(7, 9, null, 2);
		Engine.addCommand(8, 10, null, 4);
		Engine.addCommand(11, 175, null, 2);
		Engine.addCommand(9, 11, null, 2);
		Engine.addCommand(104, 157, null, 0);
		Engine.addCommand(12, 157, null, 0);
		Engine.addCommand(10, 12, null, 2);
		Engine.addCommand(13, 37, null, 2);
		Engine.addCommand(103, 155, null, 2);
	}

	/**
	 * Advances one frame. Deltas are raised to at least 1 ms and added up until they reach 10 ms.
	 * Example: deltas 4, 4 and 4 store 4 and then 8, and the third gives a 12 ms step. elapsedMs
	 * is capped at 200 so that a long stall does not become one huge step.
	 */
	public final void tick(int deltaTime) {
		int clamped = Math.max(1, deltaTime);
		tickMs = clamped;
		int accumulated = clamped + frameAccum;
		if (accumulated < 10) {
			frameAccum = accumulated;
			return;
		}
		frameAccum = 0;
		elapsedMs = Math.min(200, accumulated);
		tickMs = Math.max(tickMs, elapsedMs);
		// The buffer is cleared before handling, so that an event queued during handling is kept
		// for the next tick.
		if (pendingType != -999) {
			int savedCode = pendingCode, savedType = pendingType;
			pendingCode = -999;
			pendingType = -999;
			handleEvent(savedCode, savedType);
			if (inputBlocked && (savedType == 0 || ((savedCode == 0 || savedCode == 1 || savedCode == 5) && savedType == 3))) inputBlocked = false;
		}
		screenWidth = Engine.getScreenWidth();
		screenHeight = Engine.getScreenHeight();
		if (firstRun) {
			initAfterLoad();
		}
		else if (currentScreen == 0 || currentScreen == 8) {
			menu.tick(tickMs);
		}
		else if (currentScreen == 12) {
			screenTimer += elapsedMs;
			// True on the first tick, because elapsedMs is at least 1. A key press sets
			// screenTimer to 1 for the same effect.
			if (screenTimer > 0) {
				if (savedSlot == -1) switchScreen(0);
				else if (setupDone) {
					initTable();
					setSoundState(soundOn);
					switchScreen(2);
					if (soundOn) playSound(65537, -1, 1);
				}
				else {
					initTable();
					switchScreen(1);
				}
			}
		}
		else if (currentScreen == 2) {
			screenTimer += elapsedMs;
			// The title screen stays for 500 ms, then loading starts.
			if (screenTimer > 500) switchScreen(6);
		}
		else if (currentScreen == 6) {
			// One loading step per tick: an image while progress is below the image count, then
			// one panel per step.
			if (progress < imageIds.length && imageIds[progress] != -1) gaugeImages[progress] = Engine.loadImage(imageIds[progress]);
			else if (progress >= imageIds.length) {
				buildScreen(progress - imageIds.length);
			}
			progress++;
			if (progress > progressMax) switchScreen(4);
		}
		else if (currentScreen == 4) {
			animTimer += tickMs;
			// Each message countdown runs only while its own panel is shown.
			if (activeScreen == 5 && waitTimerA > 0) waitTimerA -= tickMs;
			if (activeScreen == 6 && waitTimerB > 0) waitTimerB -= tickMs;
			int[] menuResult = screens[activeScreen].tick(tickMs);
			if (menuResult != null) handleMenuEvent(menuResult);
		}
		else if (currentScreen == 7) {
			activeGame.update(elapsedMs, tickMs);
			if (activeGame.state == 4) {
				if (selectMode == 1) {
					// A forced pick has been played, so it is not forced on later days.
					if (forcedPicks[selectedItem % 3] == selectedItem) forcedPicks[selectedItem % 3] = -1;
					int newBadges = applyScore(activeGame.score);
					screens[6].setSelection(-1, 1);
					screens[6].setSelection(1, 0);
					// insert into top scores
					int j;
					// Runs only once all three picks are done. Example: topScores {50,40,30,20,10}
					// and a day score of 35 shift down to {50,40,35,30,20}, leaving j at 1. j
					// stays 4 only when the score entered nowhere, and then screen 24 is not
					// rebuilt.
					for (j = 4; countCompleted() == 3 && j >= 0 && graphHistory[24][1] > topScores[j]; j--) {
						if (j < 4) topScores[j + 1] = topScores[j];
						topScores[j] = graphHistory[24][1];
					}
					if (j != 4) buildScreen(24);
					activeScreen = 6;
					saveState();
					// applyScore returns 2 when a new item unlocked and 1 when the day was
					// completed without an unlock.
					if (newBadges == 1) {
						playSound(65544, 1, 2);
					}
					else if (newBadges == 2) {
						playSound(65540, 1, 2);
					}
				}
				else if (selectMode == 0) {
					recordScore(activeGame.score);
					buildScreen(5);
					activeScreen = 5;
				}
				else if (selectMode == 2) {
					// Contest entries all play the same item. The first strictly higher score
					// wins, so ties keep the earlier entry.
					choiceResults[choicesMade][0] = activeGame.score;
					if (choiceResults[choicesMade][0] > choiceResults[bestChoice][0]) bestChoice = choicesMade;
					choicesMade++;
					buildScreen(15);
					activeScreen = 15;
				}
				activeGame = null;
				switchScreen(4);
				screens[activeScreen].reset();
				// Marks that the return sound is still owed; a later confirm on screen 7, 21 or 23
				// plays it.
				rewardPending = true;
			}
			else if (activeGame.state == TypingGameScreen.STATE_QUIT) {
				activeScreen = 0;
				playSound(65537, -1, 1);
				switchScreen(4);
				screens[activeScreen].reset();
				activeGame = null;
			}
		}
		dirty = true;
	}

	/**
	 * result[0] == 1 means a panel item was chosen and result[1] is its code. Any other value
	 * means result[1] is a command code. After handling, a changed activeScreen is reset,
	 * activated and restarts animTimer.
	 */
	public final void handleMenuEvent(int[] result) {
		int prevScreen = activeScreen;
		if (result[0] == 1) { // button select
			if (result[1] == 102) {
				exitRequested = true;
			}
			else if (result[1] == 27) {
				exitRequested = true;
			}
			else if (result[1] == 115) {
				switchScreen(0);
			}
			else if (result[1] >= 150 && result[1] < 162) { // game item select
				selectedItem = result[1] - 150;
				boolean itemSelected = false;
				// On the daily list, only a state 3 pick starts a game. A finished pick (2) opens
				// screen 25, whose back returns to this list.
				if (activeScreen == 3) {
					if (itemStates[selectedItem] == 3) {
						selectMode = 1;
						itemSelected = true;
					}
					else if (itemStates[selectedItem] == 2) {
						screens[25].backScreen = prevScreen;
						activeScreen = 25;
					}
				}
				else if (activeScreen == 4) {
					if (itemStates[selectedItem] > 0 || debugMode) {
						selectMode = 0;
						itemSelected = true;
					}
				}
				else if (activeScreen == 13) {
					// Starting a contest clears the scores and the winner, but keeps the won
					// counts in column 1.
					choicesMade = 0;
					bestChoice = 0;
					for (int i = 0; i < numChoices; i++)
						choiceResults[i][0] = 0;
					if (itemStates[selectedItem] > 0 || debugMode) {
						selectMode = 2;
						itemSelected = true;
					}
				}
				if (itemSelected) switchScreen(7); // transition to game screen
			}
			else if (result[1] > 109 && result[1] < 114) { // select number of entries
				activeScreen = 17;
				numChoices = result[1] - 109;
				choiceResults = new int[numChoices][2];
				buildScreen(16);
			}
			else if (activeScreen == 0 && result[1] == 1 && tutorialStep == 0) {
				buildScreen(18);
				tutorialStep = 1;
				activeScreen = 18;
			}
			else if (activeScreen == 9) {
				subMenuMode = result[1];
				buildScreen(9);
				screens[activeScreen].reset();
				screens[activeScreen].activate();
			}
			else if (result[1] == 106) { // toggle sound
				Engine.stopSounds();
				// The requested state is the opposite of the current level, and soundOn is then
				// read back from the engine.
				setSoundState(Engine.getSoundState() == 0);
				soundOn = Engine.getSoundState() != 0;
				saveState();
				if (Engine.getSoundState() != 0) playSound(65537, -1, 1);
				buildScreen(8);
				screens[activeScreen].reset();
				screens[activeScreen].highlight(0);
			}
			else if (result[1] == 107) { // toggle background music
				Engine.setMusicOn(!Engine.isMusicOn());
				musicEnabled = Engine.isMusicOn();
				saveState();
				buildScreen(8);
				screens[activeScreen].reset();
				screens[activeScreen].highlight(1);
			}
			else if (result[1] == 114) { // toggle vibration
				vibrationOn = !vibrationOn;
				buildScreen(8);
				saveState();
				screens[activeScreen].reset();
				screens[activeScreen].highlight(2);
			}
			else if (result[1] == 6) {
				screens[6].backScreen = 2; // main menu
				activeScreen = result[1];
			}
			else if (result[1] == 3 && countCompleted() == 3) {
				screens[6].backScreen = 2;
				activeScreen = 6;
			}
			else if (result[1] != 101) {
				activeScreen = result[1];
			}
		}
		else {
			switch (result[1]) {
			case 1:
				if (activeScreen == 5) { // item score
					waitTimerA = 0;
					activeScreen = 19;
					playSound(65537, -1, 1);
				}
				else if (activeScreen == 7) {
					activeScreen = 2; // main
					if (tutorialStep == 2) {
						buildScreen(18);
						activeScreen = 18; // tutorial
						tutorialStep = 3;
						saveState();
					}
					else if (rewardPending) {
						playSound(65537, -1, 1);
						rewardPending = false;
					}
					screens[7].setSelection(-1, 0);
					screens[7].setSelection(5, 1);
				}
				else if (activeScreen == 21) {
					activeScreen = 2; // main
					screens[21].setSelection(-1, 0);
					screens[21].setSelection(5, 1);
					if (rewardPending) {
						playSound(65537, -1, 1);
						rewardPending = false;
					}
				}
				else if (activeScreen == 6) { // daily gauge
					// At tutorial step 1 the gauge leads to tutorial page two instead. When the
					// day is done it leads to the history chart; otherwise it leads back to the
					// main menu.
					if (tutorialStep == 1) {
						buildScreen(18);
						activeScreen = 18; // tutorial
						tutorialStep = 2;
						saveState();
					}
					else if (countCompleted() == 3) {
						activeScreen = 7;
						screens[7].setSelection(-1, 1);
						screens[7].setSelection(1, 0);
					}
					else {
						activeScreen = 2; // main
						playSound(65537, -1, 1);
					}
					screens[6].setSelection(-1, 0);
					screens[6].setSelection(5, 1);
				}
				else if (activeScreen == 15) {
					// The next entry plays with selectMode still 2 and the same selectedItem;
					// after the last entry the winner gets one won contest.
					if (choicesMade < numChoices) {
						switchScreen(7);
					}
					else {
						choiceResults[bestChoice][1]++;
						buildScreen(16);
						playSound(65537, -1, 1);
						activeScreen = 17;
					}
				}
				else if (activeScreen == 18) { // tutorial
					// Step 2 leads to the history chart and step 3 to the gauge dial.
					if (tutorialStep == 1) {
						selectedItem = 0;
						selectMode = 1;
						while (!itemEnabled[itemOrder[selectedItem]]) {
							selectedItem++;
						}
						switchScreen(7);
					}
					else if (tutorialStep == 2) {
						activeScreen = 7;
						screens[7].setSelection(-1, 1);
						screens[7].setSelection(1, 0);
					}
					else if (tutorialStep == 3) {
						activeScreen = 21;
						screens[21].setSelection(-1, 1);
						screens[21].setSelection(1, 0);
					}
				}
				break;
			case 2:
				if (activeScreen == 11) { // confirm reset
					Engine.clearCommands();
					// showProgress makes resetGame paint its progress steps during the reset.
					showProgress = true;
					resetGame();
					activeScreen = 2; // main
					showProgress = false;
				}
				else if (activeScreen == 22) {
					exitRequested = true;
				}
				else if (activeScreen == 23) {
					activeScreen = 0; // menu
					if (rewardPending) {
						playSound(65537, -1, 1);
						rewardPending = false;
					}
				}
				else if (activeScreen == 20) {
					activeScreen = 7;
					screens[7].setSelection(-1, 1);
					screens[7].setSelection(1, 0);
				}
				break;
			case 5: // back
				// In a sub page, back rebuilds the page named by the panel's backScreen instead of
				// leaving screen 9.
				if (activeScreen == 9 && subMenuMode != 0) {
					subMenuMode = screens[activeScreen].backScreen;
					buildScreen(9);
					screens[activeScreen].reset();
					break;
				}
				activeScreen = screens[activeScreen].backScreen;
				break;
			case 6:
				exitRequested = true;
				break;
			case 7:
				if (activeScreen == 11) { // reset
					activeScreen = 2; // main
					break;
				}
				else if (activeScreen == 22) {
					activeScreen = 0; // menu
					break;
				}
				else if (activeScreen == 23) {
					activeScreen = 17;
					break;
				}
				else if (activeScreen == 20) {
					activeScreen = 7;
					screens[7].setSelection(-1, 1);
					screens[7].setSelection(1, 0);
				}
				break;
			case 13:
				if (activeScreen == 17) {
					activeScreen = 23;
				}
				else {
					activeScreen = 0; // top menu
				}
				break;
			case 14:
				if (activeScreen == 11) { // reset
					activeScreen = 2; // main
				}
				break;
			default:
				break;
			}
		}
		if (currentScreen == 4 && activeScreen != prevScreen) {
			screens[activeScreen].reset();
			screens[activeScreen].activate();
			animTimer = 0;
		}
	}

	/**
	 * Piecewise linear map: 0-1000 goes to 0-3000, 1000-7000 goes to 3000-9000 and 7000-15000 goes
	 * to 9000-11000. Examples: 500 gives 1500, 4000 gives 6000 and 11000 gives 10000.
	 */
	public static int mapValue(int input) {
		int result = 0;
		if (input > 7000) result = 9000 + ((input - 7000) * 2000) / 8000;
		else if (input > 1000) result = 3000 + ((input - 1000) * 6000) / 6000;
		else result = 0 + ((input - 0) * 3000) / 1000;
		return result;
	}

	/**
	 * Scores the current daily pick, updates its slot's gauge and today's history row, unlocks the
	 * next item on a milestone day, and then rebuilds the dependent panels.
	 */
	public final int applyScore(int score) {
		int result = 0;
		int gaugeIndex = selectedItem % 3;
		// Example: gauge 9000 and score 2500 give 7200 + 2500 = 9700.
		gauges[gaugeIndex] = gauges[gaugeIndex] * 4 / 5 + score;
		// Today's score is an average in which the n-th pick counts (20 + n) / 20 of its score.
		// Example: 3000 first gives 3150, then 2000 second gives (3150 + 2200) / 2 = 2675. Column
		// 2 doubles as the pick count and the chart image index.
		graphHistory[24][1] = graphHistory[24][1] * graphHistory[24][2];
		graphHistory[24][2]++;
		graphHistory[24][1] += score * (20 + graphHistory[24][2]) / 20;
		graphHistory[24][1] /= graphHistory[24][2];
		itemStates[selectedItem] = 2;
		waitTimerB = 0;
		if (countCompleted() == 3) {
			totalPoints++;
			// Example: the first full day makes totalPoints 1, and with maxUnlockedIndex 2 the
			// next milestone is position 3 at 1. Position 3 unlocks and is forced into slot 0 for
			// the next round, and a 3 s message is shown.
			if (nextMilestone() != -1 && totalPoints == gaugeMilestones[nextMilestone()]) {
				maxUnlockedIndex = nextMilestone();
				gaugeIndex = maxUnlockedIndex % 3;
				forcedPicks[gaugeIndex] = maxUnlockedIndex;
				itemStates[maxUnlockedIndex] = 1;
				waitTimerB = 3000;
				result = 2;
			}
			else result = 1;
		}
		// Each rebuild is preceded by a progress paint, so the player sees a bar while the panels
		// are recreated.
		setProgress(10);
		buildScreen(12);
		setProgress(30);
		buildScreen(3);
		setProgress(50);
		buildScreen(4);
		setProgress(70);
		buildScreen(13);
		setProgress(90);
		buildScreen(6);
		return result;
	}

	/**
	 * Returns the first enabled position after maxUnlockedIndex, or -1 when none remains.
	 */
	public static int nextMilestone() {
		int unlockCheck = maxUnlockedIndex + 1;
		while (unlockCheck < 12 && !itemEnabled[itemOrder[unlockCheck]]) {
			unlockCheck++;
		}
		if (unlockCheck >= 12 || !itemEnabled[itemOrder[unlockCheck - 1]]) unlockCheck = -1;
		return unlockCheck;
	}

	public final void recordScore(int score) {
		int scoreRank = 3;
		// Inserts into the descending three-score list. Example: {500,300,100} with 400 becomes
		// {500,400,300}, and scoreRank ends at 1. A score that does not beat the third leaves
		// scoreRank at 3.
		while (scoreRank > 0 && score > itemScores[selectedItem][scoreRank - 1]) {
			if (scoreRank < 3) itemScores[selectedItem][scoreRank] = itemScores[selectedItem][scoreRank - 1];
			itemScores[selectedItem][scoreRank - 1] = score;
			scoreRank--;
		}
		boolean isImprovement = false;
		// A new best shows the 3 s message only if a best existed before; the displaced best is
		// now in slot 1.
		if (scoreRank == 0) { // top score
			if (itemScores[selectedItem][1] > 0) {
				waitTimerA = 3000;
				isImprovement = true;
			}
			buildScreen(12);
		}
		// Saves only when the score entered the list; otherwise the message timer is cleared.
		if (scoreRank < 3) saveState();
		else waitTimerA = 0;
		if (isImprovement) playSound(65539, 1, 2);
	}

	public final void queueEvent(int eventType, int pointerPhase) {
		// Input is dropped before any screen exists and while a message countdown runs. Phase 1
		// events are never queued.
		if (currentScreen == -1 || (waitTimerA > 0 || waitTimerB > 0)) return;
		if (pointerPhase != 1) {
			pendingCode = eventType;
			pendingType = pointerPhase;
		}
	}

	public final void handleEvent(int keyLongCode, int pointerPhase) {
		int keyCode = 0;
		// Only phase 0 events go through mapKey; other phases use the raw code.
		if (pointerPhase == 0) keyCode = Engine.mapKey(keyLongCode);
		switch (currentScreen) {
		case 0:
			if (pointerPhase == 3 && keyLongCode == 5) {
				switchScreen(4);
			}
			else if ((pointerPhase == 3 && keyLongCode == 0) || (pointerPhase == 0 && keyCode == 53)) {
				// On the first launch, picking a language saves it and goes to the sound prompt.
				// Later, every panel is rebuilt in the new language.
				if (screens == null) {
					savedSlot = menu.selectedValue;
					Engine.setLanguage(savedSlot);
					saveState();
					initTable();
					switchScreen(1);
				}
				else {
					savedSlot = menu.selectedValue;
					Engine.clearCommands();
					Engine.setLanguage(savedSlot);
					saveState();
					initTable();
					entryNames = new String[] { Engine.gameString(95), Engine.gameString(96), Engine.gameString(97), Engine.gameString(98) };
					gaugeLabels = new String[] { Engine.gameString(159), Engine.gameString(160), Engine.gameString(158) };
					rebuilding = true;
					updateBars(lastPercents, barMaxWidth);
					progressMax = 35;
					// Rebuilds panels 0 to 26 (i - imageIds.length), painting the progress bar
					// after each one because this loop never returns to tick.
					for (int i = imageIds.length; i < progressMax + 1; i++) {
						buildScreen(i - imageIds.length);
						progress = i - imageIds.length;
						progressOnly = true;
						Engine.requestRepaint();
					}
					switchScreen(4);
					rebuilding = false;
				}
			}
			else if (pointerPhase == 0 && (keyCode == 50 || keyCode == 56)) {
				menu.onKey(keyLongCode, pointerPhase);
				// While screens do not exist, scrolling switches the language live and re-adds
				// command 0 so that its label updates.
				if (screens == null) {
					Engine.setLanguage(menu.selectedValue);
					Engine.addCommand(0, 3, null, 0);
					menu.setSelection(0, 0);
					menu.setSelection(-1, 1);
					menu.reset();
				}
			}
			if (pointerPhase == 3 && keyLongCode == 14) {
				exitRequested = true;
				return;
			}
			break;
		case 1:
			if (pointerPhase == 3) {
				if (keyLongCode == 2) {
					inputBlocked = false;
					setSoundState(true);
					setupDone = true;
					soundOn = true;
					saveState();
					playSound(65537, -1, 1);
				}
				else if (keyLongCode == 7) {
					setSoundState(false);
					setupDone = true;
					soundOn = false;
					saveState();
				}
				switchScreen(2); // main
			}
			if (pointerPhase == 3 && keyLongCode == 14) {
				exitRequested = true;
				return;
			}
			break;
		case 4:
			screens[activeScreen].onKey(keyLongCode, pointerPhase);
			return;
		case 5:
			return;
		case 6:
			if (pointerPhase == 3 && keyLongCode == 14) {
				exitRequested = true;
				return;
			}
			break;
		case 7:
			activeGame.onKey(keyLongCode, pointerPhase);
			break;
		case 8:
			if (pointerPhase == 3 && keyLongCode == 13) {
				activeScreen = 0; // top
				switchScreen(4);
				return;
			}
			else if (pointerPhase == 3 && keyLongCode == 6) {
				exitRequested = true;
				return;
			}
			else if (pointerPhase == 0 && (keyCode == 50 || keyCode == 56)) {
				menu.onKey(keyLongCode, pointerPhase);
				return;
			}
			break;
		case 9:
			return;
		case 10:
			return;
		case 12:
			if (pointerPhase == 0) {
				screenTimer = 1;
			}
			if (pointerPhase == 3 && keyLongCode == 14) {
				exitRequested = true;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Level 5 means on and 0 means off. It is sent both as the stored level and as the applied
	 * volume.
	 */
	public static void setSoundState(boolean enabled) {
		int level;
		if (enabled) level = 5;
		else level = 0;
		Engine.setSoundLevel(level);
		Engine.applyVolume(level);
	}

	public final String[][] getBonusItems() {
		String[][] items = new String[][] {
				{ Engine.gameString(230), Engine.gameString(231) }
		};
		return items;
	}

	/**
	 * A progressOnly call draws just the bar and clears the flag but leaves dirty alone, so the
	 * next call still paints the full screen.
	 */
	public final void render(Graphics g) {
		if (progressOnly) {
			drawProgressBar(g);
			progressOnly = false;
			return;
		}
		if (!dirty) return;
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (currentScreen) {
		case 0:
			if (screens != null) MenuPanel.drawBackground(g, 0, 0, screenWidth, screenHeight, 0x89b70c, 0xafe90f, 4);
			menu.draw(g, 0, 0);
			break;
		case 1:
			drawHelpText(g);
			break;
		case 2:
			drawTitle(g);
			break;
		case 4:
			MenuPanel.drawBackground(g, 0, 0, screenWidth, screenHeight, 0x89b70c, 0xafe90f, 4);
			screens[activeScreen].draw(g, 0, 0);
			// These overlays draw on top of the panel; the two messages show only while their
			// countdowns run.
			if (activeScreen == 7) drawHistoryChart(g);
			if (activeScreen == 21) drawGaugeDial(g);
			if (activeScreen == 5 && waitTimerA > 0) drawMessage(g, Engine.gameString(66), waitTimerA);
			if (activeScreen == 6 && waitTimerB > 0) drawMessage(g, Engine.gameString(87), waitTimerB);
			break;
		case 6:
			drawLoading(g);
			break;
		case 7:
			g.setColor(0xffffb2);
			g.fillRect(0, 0, screenWidth, screenHeight);
			activeGame.paint(g);
			break;
		case 8:
			MenuPanel.drawBackground(g, 0, 0, screenWidth, screenHeight, 0x89b70c, 0xafe90f, 4);
			menu.draw(g, 0, 0);
			break;
		case 12:
			drawTopImage(g);
			break;
		default:
			break;
		}
		if (debugMode) {
			g.setColor(0xff0000);
			g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		}
		dirty = false;
	}

	public final void drawMessage(Graphics g, String text, int blinkTimer) {
		Font dlgFont = boldFont;
		// Tries the bold font first. If any wrapped line is still wider than the screen less 8 px,
		// it wraps again in the medium font and, if that still overflows, uses the small font
		// without wrapping again.
		String[] lines = MenuPanel.wrapText(text, dlgFont, (screenWidth - 8));
		boolean fitLarge = true;
		for (int i = 0; i < lines.length; i++) {
			if (dlgFont.stringWidth(lines[i]) > (screenWidth - 8)) {
				dlgFont = mediumFont;
				fitLarge = false;
			}
		}
		if (!fitLarge) {
			lines = MenuPanel.wrapText(text, dlgFont, (screenWidth - 8));
			for (int i = 0; i < lines.length; i++) {
				if (dlgFont.stringWidth(lines[i]) > (screenWidth - 8)) dlgFont = smallFont;
			}
		}
		int boxY = (screenHeight - lines.length * (dlgFont.getHeight() + 2)) / 2;
		g.setColor(0xffff00);
		g.setFont(dlgFont);
		g.fillRect(2, boxY - 4, screenWidth - 4, lines.length * (dlgFont.getHeight() + 2) + 6);
		g.setColor(0x318000);
		// The text turns lighter during the second half of each second, so it blinks once per
		// second.
		if (blinkTimer % 1000 > 500) g.setColor(0x4ecc00);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], screenWidth / 2, boxY + i * (dlgFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Caches the wrapped legend labels and their left edge, recomputing them only when the
	 * percentages change or when rebuilding after a language change. Example: width 176, barHeight
	 * 17 and widest text 100 give labelX (176 - 17 - 100) / 2 = 29.
	 */
	private void updateBars(int[] percents, int barHeight) {
		boolean noChange = true;
		int textRightEdge = 0;
		for (int i = 0; i < 3; i++) {
			if (lastValues[i] != percents[i]) noChange = false;
			lastValues[i] = percents[i];
		}
		if (noChange && !rebuilding) return;
		for (int i = 0; i < 3; i++) {
			String barText = gaugeLabels[i] + " " + percents[i] + "%";
			textRightEdge = Math.max(mediumFont.stringWidth(barText), textRightEdge);
			wrappedLabels[i] = MenuPanel.wrapText(barText, mediumFont, (screenWidth - barHeight));
		}
		for (int i = 0; i < 3; i++) {
			lastPercents[i] = percents[i];
		}
		barMaxWidth = barHeight;
		if (textRightEdge < (screenWidth - barHeight)) labelX = (screenWidth - barHeight - textRightEdge) >> 1;
		else labelX = 6;
	}

	public final void drawGaugeDial(Graphics g) {
		Font labelFont = mediumFont;
		g.setFont(labelFont);
		MenuPanel.drawBackground(g, 0, 0, screenWidth, screenHeight, 0x89b70c, 0xafe90f, 4);
		int val;
		// Turns the low 13 clock bits into 0-359 degrees, one full turn every 8192 ms.
		int rotation = ((int) System.currentTimeMillis() & 8191) * 360 / 8192;
		int lineH = Math.min(screenHeight, screenWidth) / 11;
		int rowH = Math.max(Math.min(screenHeight, screenWidth) / 10 + 1, labelFont.getHeight());
		int legendH = rowH * 3;
		int totalVal = gauges[0] + gauges[1] + gauges[2];
		int[] gaugeSweeps = new int[3];
		// Each slice gets at least 10 degrees, and slice 0 takes what remains of 360. Example:
		// gauges 9000, 6000 and 3000 give sweeps of 180, 120 and 60.
		gaugeSweeps[2] = gauges[2] * 360 / totalVal;
		gaugeSweeps[2] = Math.max(10, gaugeSweeps[2]);
		gaugeSweeps[1] = gauges[1] * 360 / totalVal;
		gaugeSweeps[1] = Math.max(10, gaugeSweeps[1]);
		gaugeSweeps[0] = 360 - gaugeSweeps[1] - gaugeSweeps[2];
		gaugeSweeps[0] = Math.max(10, gaugeSweeps[0]);
		int[] percents = new int[3];
		percents[2] = gauges[2] * 100 / totalVal;
		percents[1] = gauges[1] * 100 / totalVal;
		// Percentage 0 takes the rounding loss. For the same example the percentages are 51, 33
		// and 16.
		percents[0] = 100 - percents[2] - percents[1];
		updateBars(percents, rowH + 1);
		Image logoImg = gaugeImages[6];
		int centerXL = logoImg.getWidth() / 2;
		int topYL = logoImg.getHeight();
		int centerX2 = ((screenWidth) - centerXL) >> 1;
		centerX2 -= 4;
		// The logo is clipped to half its width and shifted by that half every 250 ms, so its two
		// halves alternate.
		boolean clippedT = ((animTimer % 500) < 250);
		int visibleWidth = 0;
		if (clippedT) visibleWidth = 1;
		g.setClip(centerX2, 8, (centerXL), topYL);
		g.drawImage(logoImg, centerX2 - visibleWidth * (centerXL), 8, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		int startY = 8 + topYL;
		int heightAvailable = screenHeight - startY - legendH - Engine.getSoftkeyHeight();
		// The radius is chosen so that the ellipse height, 9/20 of its width, equals
		// heightAvailable, limited to a third of the width per half.
		int ellipseRadius = Math.min(heightAvailable * 20 / 9 >> 1, screenWidth / 3);
		int ellipseHalfWidth = 9 * ellipseRadius / 20;
		int startX = (screenWidth >> 1) - ellipseRadius;
		val = 0;
		for (int i = 0; i < 3; i++) {
			g.setColor(gaugeColorsShadow[i]);
			// The darker slices are drawn 6 px lower first, so the front slices look raised.
			g.fillArc(startX, startY + (heightAvailable >> 1) + 6 - ellipseHalfWidth, ellipseRadius * 2, ellipseHalfWidth * 2, (val + rotation) % 360, gaugeSweeps[i]);
			val += gaugeSweeps[i];
		}
		val = 0;
		for (int i = 0; i < 3; i++) {
			g.setColor(gaugeColorsFront[i]);
			g.fillArc(startX, startY + (heightAvailable >> 1) - ellipseHalfWidth, ellipseRadius * 2, ellipseHalfWidth * 2, (val + rotation) % 360, gaugeSweeps[i]);
			val += gaugeSweeps[i];
		}
		int boxY = startY + heightAvailable;
		int boxX = labelX;
		for (int i = 0; i < 3; i++) {
			g.setColor(gaugeColorsShadow[i]);
			g.drawRect((boxX), (boxY + 1), (lineH), (lineH));
			g.setColor(gaugeColorsFront[i]);
			g.fillRect((boxX + 1), (boxY + 2), (lineH - 1), (lineH - 1));
			g.setColor(0x000000);
			// cycle through the wrapped lines of the label
			int cycleMs = ((int) System.currentTimeMillis() & 4095);
			// Splits each 4096 ms cycle evenly across the label's wrapped lines. With 2 lines each
			// shows for 2048 ms, and the shift keeps the index below the line count.
			int lineIndex = (cycleMs * wrappedLabels[i].length) >> 12;
			g.drawString(wrappedLabels[i][lineIndex], (boxX + rowH + 4), (boxY + (lineH)), Graphics.BASELINE | Graphics.LEFT);
			boxY += rowH;
		}
	}

	public final void drawHistoryChart(Graphics g) {
		MenuPanel.drawBackground(g, 0, 0, screenWidth, screenHeight, 0x89b70c, 0xafe90f, 4);
		Font labelFont = smallFont;
		g.setFont(labelFont);
		int rightMargin = labelFont.stringWidth("100");
		int centerX = (screenWidth - 4 - rightMargin);
		int sidePadding = (gaugeImages[3].getWidth() + 2);
		// Column count comes from the width and one image per column, plus one when fewer than 8
		// fit, and is capped at the 25 history rows.
		int gridCols = centerX / sidePadding;
		if (gridCols < 8) gridCols++;
		gridCols = Math.min(gridCols, 25);
		int topY = 3 * labelFont.getHeight() / 2;
		int lineBaseY = screenHeight - Engine.getSoftkeyHeight() - gaugeImages[3].getHeight();
		int leftX = 2 + labelFont.stringWidth("100");
		// Scores are in hundredths, so 12000 is the top of the axis, labelled 120, with 80 and 40
		// at the thirds.
		int maxy = 12000;
		// vertical axis
		g.setColor(0xffffff);
		g.fillRect(leftX + sidePadding / 2, topY, 2, (lineBaseY - topY));
		g.fillRect(leftX + sidePadding / 2, lineBaseY - 2, (leftX + sidePadding / 2 + (gridCols - 1) * sidePadding) - (leftX + sidePadding / 2), 2);
		for (int i = 0; i < 7; i++) {
			g.drawLine((leftX + sidePadding / 2 - 2), (topY + (i * (lineBaseY - topY) / 6)), (leftX + sidePadding / 2 + 2), (topY + (i * (lineBaseY - topY) / 6)));
		}
		g.setColor(0x000000);
		g.drawString("80", (leftX + sidePadding / 2 - 2), topY + 1 * (lineBaseY - topY) / 3, Graphics.TOP | Graphics.RIGHT);
		g.drawString("40", (leftX + sidePadding / 2 - 2), topY + 2 * (lineBaseY - topY) / 3, Graphics.TOP | Graphics.RIGHT);
		g.drawString("120", (leftX + sidePadding / 2 - 2), topY + 2, Graphics.TOP | Graphics.RIGHT);
		g.drawString(Engine.gameString(154), (leftX + sidePadding / 2), (topY - labelFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
		// Today sits in column gridCols - 3. Example: 10 columns on day 30 give startDay 23, today
		// in column 7, and future placeholders in columns 8 and 9.
		int startDay = Math.max(0, graphHistory[24][0] - (gridCols - 3));
		int animOffset = 3000;
		for (int i = 0; i < 25; i++) {
			int pos = graphHistory[i][0] - startDay;
			if (pos > 0 && pos < gridCols) {
				// Older rows still holding image 0 are changed to 4, and the array is written
				// while drawing.
				if (graphHistory[i][2] == 0 && i != 24) graphHistory[i][2] = 4;
				g.drawImage(gaugeImages[graphHistory[i][2]], leftX + pos * sidePadding, lineBaseY, Graphics.TOP | Graphics.HCENTER);
			}
			if (pos > 0) {
				int x = leftX + pos * sidePadding;
				// A score above 12000 is clamped to the top of the chart.
				int y = Math.max(topY, lineBaseY - 2 - (graphHistory[i][1] * (lineBaseY - topY - 4)) / maxy);
				g.setColor(0x4d99bb);
				if (i == 24) {
					// Today's bar grows over 3000 ms times score / 12000 (6000 takes 1500 ms). 500
					// ms later animTimer jumps past 10000, and the tooltip then shows one line per
					// second.
					int animOffset3 = (animOffset * graphHistory[i][1]) / maxy;
					g.setColor(0xFD0000);
					// after the bar has grown, jump to the tooltip phase
					if (animTimer > animOffset3 + 500 && animTimer < 10000) animTimer = 10001;
					if (animTimer > 10000) {
						Font tipFont = mediumFont;
						String tiptext = Engine.gameString(132) + ": " + graphHistory[i][0] + "\\n" + Engine.gameString(133) + ": " + (graphHistory[i][1] / 100);
						String[] tiplines = MenuPanel.wrapText(tiptext, tipFont, screenWidth - (x - sidePadding / 3));
						int seconds = (animTimer - 10000) / 1000;
						int lineIndex = seconds % tiplines.length;
						int txtX = Math.min((x - sidePadding / 3), screenWidth - tipFont.stringWidth(tiplines[lineIndex]));
						// Drawing in black at four 1 px offsets, then in red, outlines the tooltip
						// text.
						g.setColor(0);
						g.drawString(tiplines[lineIndex], (txtX + 1), (y - tipFont.getHeight()), Graphics.TOP | Graphics.LEFT);
						g.drawString(tiplines[lineIndex], (txtX - 1), (y - tipFont.getHeight()), Graphics.TOP | Graphics.LEFT);
						g.drawString(tiplines[lineIndex], (txtX), (y - tipFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
						g.drawString(tiplines[lineIndex], (txtX), (y - tipFont.getHeight() - 1), Graphics.TOP | Graphics.LEFT);
						g.setColor(0xFD0000);
						g.drawString(tiplines[lineIndex], (txtX), (y - tipFont.getHeight()), Graphics.TOP | Graphics.LEFT);
					}
					else if (animTimer < animOffset3) {
						int barHeight = (graphHistory[i][1] * (lineBaseY - topY - 4)) / maxy;
						y = lineBaseY - 2 - barHeight * animTimer / animOffset3;
					}
				}
				g.fillRect(x - sidePadding / 3, y, 2 * sidePadding / 3, lineBaseY - 2 - y);
			}
		}
		for (int i = graphHistory[24][0] + 1 - startDay; i < gridCols; i++) {
			if (i > 0 && i < gridCols) g.drawImage(gaugeImages[0], leftX + i * sidePadding, lineBaseY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Sets progress as a percentage of progressMax (30 of 100 gives 30) and asks for a repaint
	 * that draws only the bar.
	 */
	public final void setProgress(int percent) {
		progressOnly = true;
		if (progressMax == 0) progressMax = 100;
		progress = percent * progressMax / 100;
		Engine.clearCommands();
		Engine.requestRepaint();
	}

	public static void drawProgressBar(Graphics g) {
		if (firstRun || currentScreen == 6) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		else {
			MenuPanel.drawBackground(g, 0, 0, screenWidth, screenHeight, 0x89b70c, 0xafe90f, 4);
		}
		int base, offset;
		// Percentage of progressMax + 1, so it stays below 100 until progress passes progressMax.
		base = (100 * progress) / (progressMax + 1);
		if ((firstRun || currentScreen == 6) == false) {
			// Beads are half-image-wide slots 4 px apart. Example: width 176 and image width 20
			// give 12 beads. At 50% the first 7 beads draw the image shifted by half its width,
			// showing its other half.
			int beadCount = (screenWidth - 4) / (progressImage.getWidth() / 2 + 4);
			offset = base * beadCount / 100 + 1;
			int firstBeadX = (screenWidth - (progressImage.getWidth() / 2 + 4) * beadCount) / 2;
			for (int i = 0; i < beadCount; i++) {
				g.setClip(firstBeadX + 2 + i * (progressImage.getWidth() / 2 + 4), 0, (progressImage.getWidth() / 2), screenHeight);
				if (i >= offset) g.drawImage(progressImage, firstBeadX + 2 + i * (progressImage.getWidth() / 2 + 4), 3 * screenHeight / 4, Graphics.TOP | Graphics.LEFT);
				else g.drawImage(progressImage, firstBeadX + 2 + i * (progressImage.getWidth() / 2 + 4) - progressImage.getWidth() / 2, 3 * screenHeight / 4, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		else {
			offset = (4 * screenWidth / 5);
			base = offset * base / 100;
			g.setColor(0x000000);
			g.fillRect((screenWidth - 4 * screenWidth / 5) / 2 - 1, 3 * screenHeight / 4 + 2, (4 * screenWidth / 5 + 2), 10);
			g.setColor(0xffffff);
			g.fillRect((screenWidth - 4 * screenWidth / 5) / 2, 3 * screenHeight / 4 + 3, base, 8);
		}
	}

	public final void drawLoading(Graphics g) {
		if (hintImages[1] != null) {
			if (hintImages[0] != null) {
				g.drawImage(hintImages[1], screenWidth / 2, screenHeight / 2 - 40, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(hintImages[0], screenWidth / 2, screenHeight - 60, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				g.drawImage(hintImages[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		// Example: progress 18 with progressMax 35 gives 100 * 18 / 36 = 50%.
		int percent = 100 * progress / (progressMax + 1);
		int barWidth = 4 * screenWidth / 5;
		int filled = barWidth * percent / 100;
		g.setColor(0x000000);
		g.fillRect((screenWidth - barWidth) / 2 - 1, screenHeight - 15 - 1, barWidth, 10);
		g.setColor(0xffffff);
		g.fillRect((screenWidth - barWidth) / 2, screenHeight - 15, filled, 8);
	}

	public final void drawTopImage(Graphics g) {
		if (hintImages[0] != null) g.drawImage(hintImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawTitle(Graphics g) {
		// With both images it uses the same layout as drawLoading. Without the main image it draws
		// a wrapped, centred text.
		if (hintImages[1] != null) {
			if (hintImages[0] != null) {
				g.drawImage(hintImages[1], screenWidth / 2, screenHeight / 2 - 40, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(hintImages[0], screenWidth / 2, screenHeight - 60, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				g.drawImage(hintImages[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else {
			Font font = boldFont;
			g.setFont(font);
			g.setColor(0x000000);
			String[] lines = MenuPanel.wrapText(Engine.gameString(16), font, screenWidth - 4);
			int lineHeight = font.getHeight() + 2 * 2;
			int textHeight = lines.length * lineHeight;
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], screenWidth / 2, ((screenHeight - textHeight) / 2) + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public final void drawHelpText(Graphics g) {
		Font font = mediumFont;
		g.setFont(font);
		g.setColor(0x000000);
		int imageHeight;
		String hint = Engine.gameString(33);
		// The optional image sits above the wrapped text, and the whole block is centred
		// vertically.
		String[] lines = MenuPanel.wrapText(hint, font, screenWidth - 4);
		int lineHeight = font.getHeight() + 2 * 2;
		int blockHeight = lines.length * lineHeight;
		imageHeight = 0;
		if (hintImages != null && hintImages[2] != null) {
			imageHeight = hintImages[2].getHeight() + 2 * 2;
		}
		blockHeight += imageHeight;
		if (hintImages != null && hintImages[2] != null) g.drawImage(hintImages[2], screenWidth / 2, ((screenHeight - blockHeight) / 2), Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], screenWidth / 2, ((screenHeight - blockHeight) / 2) + imageHeight + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Scores are in hundredths: 1234 gives "12.34" and 5 gives "0.05", each followed by the unit
	 * string.
	 */
	public static String formatScore(int score) {
		int dec = score % 100;
		String sdec = (score % 100) < 10 ? "0" + dec : Integer.toString(dec);
		return score / 100 + "." + sdec + " " + Engine.gameString(154);
	}

	public final void playSound(int code, int loops, int priority) {
		if (inputBlocked) return;
		// Priority 2 plays without holding up the caller, anything else at once. While input is
		// blocked, nothing plays.
		if (priority == 2) Engine.playSoundLater(code, loops);
		else Engine.playSound(code, loops);
	}

}
