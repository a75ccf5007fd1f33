import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Largest number (kind 0): three to five different numbers are shown one under the other, each
 * shifted sideways, and the player types the largest.
 */
public class PressGame extends TypingGameScreen {
	// 0 to 20: one up after a right answer, one down after a wrong one.
	private int level;
	// The numbers shown, null until the first finishRound.
	private int[] numbers;
	// Centre x of each number, from originX.
	private int[] xs;

	public PressGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		countdownMode = true;
		panelVisible = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		numbers = null;
		xs = null;
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		// 3 numbers at first, 4 from level 3, 5 from level 6. All lie in [range, 2 * range), so
		// they have about as many digits and must really be compared: 20-39 at level 0, 820-1639
		// at level 20.
		int n = 3 + level / 3;
		if (n > 5) n = 5;
		int range = 20 + 40 * level;
		int best = 0;
		numbers = new int[n];
		xs = new int[n];
		for (int i = 0; i < n; i++) {
			int v;
			boolean taken;
			do {
				v = range + host.nextRandom(range);
				taken = false;
				for (int j = 0; j < i; j++) {
					if (numbers[j] == v) taken = true;
				}
			} while (taken);
			numbers[i] = v;
			xs[i] = panelWidth / 4 + host.nextRandom(panelWidth / 2 + 1);
			if (v > best) best = v;
		}
		targetText = "" + best;
	}

	public void onAnswered(boolean correct) {
		level = Math.max(0, Math.min(20, level + (correct ? 1 : -1)));
	}

	public void paintLayer(Graphics g) {
		Font f = host.boldFont;
		int bottom = drawAnswerField(g);
		if (numbers == null) return;
		// one row each, spread over the space above the answer field
		int rowH = (bottom - originY) / numbers.length;
		for (int i = 0; i < numbers.length; i++) {
			g.drawString("" + numbers[i], originX + xs[i], originY + rowH * i + (rowH - f.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
