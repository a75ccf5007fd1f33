import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mental arithmetic (kinds 11, 8, 9, 10): a sum, a difference, a product or an exact quotient is
 * shown and the player types the result. gaugeMode picks the operation: 0 a + b, 1 a - b (never
 * below 0), 2 a x b, 3 a / b with no remainder.
 */
public class GaugeGame extends TypingGameScreen {
	// Set by DCHead.switchScreen(7) before the constructor runs.
	public static int gaugeMode;
	// 0 to 18: one up after a right answer, one down after a wrong one; it widens the operands.
	private int level;
	// The question as drawn, without the "=". null until the first finishRound.
	private String question;

	public GaugeGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		countdownMode = gaugeMode <= 1;
		panelVisible = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		question = null;
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		int a;
		int b;
		int c;
		if (gaugeMode == 0) {
			// level 0: 1-5 + 1-5; level 18: up to 95 + 95
			a = 1 + host.nextRandom(5 + 5 * level);
			b = 1 + host.nextRandom(5 + 5 * level);
			c = a + b;
			question = a + " + " + b;
		} else if (gaugeMode == 1) {
			// b is 1 to a, so the result is 0 to a - 1
			a = 2 + host.nextRandom(5 + 5 * level);
			b = 1 + host.nextRandom(a);
			c = a - b;
			question = a + " - " + b;
		} else if (gaugeMode == 2) {
			// level 0: 2-3 x 2-3; level 18: up to 21 x 21
			a = 2 + host.nextRandom(2 + level);
			b = 2 + host.nextRandom(2 + level);
			c = a * b;
			question = a + " \u00d7 " + b;
		} else {
			// divisor and quotient first, so the division is exact
			b = 2 + host.nextRandom(2 + level);
			c = 1 + host.nextRandom(3 + level);
			question = (b * c) + " \u00f7 " + b;
		}
		targetText = "" + c;
	}

	public void onAnswered(boolean correct) {
		level = Math.max(0, Math.min(18, level + (correct ? 1 : -1)));
	}

	public void paintLayer(Graphics g) {
		Font f = host.boldFont;
		int cx = originX + panelWidth / 2;
		int bottom = drawAnswerField(g);
		if (question == null) return;
		g.drawString(question + " =", cx, (originY + bottom - f.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
