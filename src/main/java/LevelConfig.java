/**
 * Round settings per mini-game kind (the values of DCHead.itemOrder, 0 to 11).
 */
public class LevelConfig {
	// ms the question stays shown in speed mode (TimingGame); never 200, paintTimerRing divides by pauseTime - 200
	public static int[] pauseTimes = { 3000, 3000, 3000, 2500, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000 };
	// length of a round in ms
	public static int[] maxTimes = { 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000 };
	// delay before the demo starts typing, in ticks
	public static int[] typingTimes = { 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800 };
	// delay between two characters typed by the demo, in ticks
	public static int[] charCooldownTimes = { 500, 500, 500, 400, 500, 500, 500, 500, 500, 500, 500, 500 };
	// false hides the keypad the demo highlights
	public static boolean[] levelAvailable = { true, true, true, true, true, true, true, true, true, true, true, true };
	// the round score is multiplied by this over 9, so a good round ends near 4000 before DCHead.mapValue
	public static int[] scoreMultipliers = { 160, 80, 160, 240, 120, 80, 160, 80, 160, 180, 180, 140 };
	// a time bonus every this many right answers in a row; never 0
	public static int[] bonusIntervals = { 5, 8, 5, 3, 5, 8, 5, 8, 5, 5, 5, 5 };
}
