/*
 * Calls three static helpers directly, after start has parked the frame loop so that no other
 * thread runs game code while they are checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text and key rules every screen rests on: MenuPanel.wrapText, Engine.formatString and
 * Engine.mapKey.
 */
public class MenuPanelAndEngineRulesTest extends RulesFixture {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void wrapTextBreaksAtTheMarkerThenAtSpacesAndNeverSplitsAWord() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// The width fits "aa bb" exactly, so "cc" wraps; the two literal backslash-n markers give
		// a break and then an empty line; the twelve-letter word stays whole although it is wider
		// than the limit.
		String[] lines = MenuPanel.wrapText("aa bb cc\\n\\nabcdefghijkl dd", font, font.stringWidth("aa bb"));
		assertArrayEquals(new String[] { "aa bb", "cc", "", "abcdefghijkl", "dd" }, lines);
	}

	@Test
	public void formatStringFillsEveryNumberedPlaceholder() {
		assertEquals("b of a, b!", Engine.formatString("{1} of {0}, {1}!", new String[] { "a", "b" }));
	}

	@Test
	public void mapKeyTurnsGameActionsIntoDigitsAndPassesOtherKeys() {
		Canvas c = GameHarness.canvas;
		int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
		// Key codes 50, 56, 52, 54 and 53 are the characters '2', '8', '4', '6' and '5'.
		int[] digits = { 50, 56, 52, 54, 53 };
		for (int i = 0; i < actions.length; i++)
			assertEquals(digits[i], Engine.mapKey(c.getKeyCode(actions[i])));
		assertEquals(-7, Engine.mapKey(-7));
	}
}
