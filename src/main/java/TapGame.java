import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Missing digit (kind 4): nine of the ten digits 0-9 are shown in a shuffled order and the player
 * types the one that is missing.
 */
public class TapGame extends TypingGameScreen {
	// 0 to 10: one up after a right answer, one down after a wrong one. Below 4 the digits sit in
	// a neat 3x3 grid, from 4 they are scattered, from 8 they are also drawn smaller.
	private int level;
	// The nine digits shown, null until the first finishRound.
	private int[] digits;
	// Centre of each digit, from originX / originY.
	private int[] posX;
	private int[] posY;
	private Font font;

	public TapGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		panelVisible = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		digits = null;
		posX = null;
		posY = null;
		font = null;
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		int missing = host.nextRandom(10);
		int j = 0;
		digits = new int[9];
		for (int d = 0; d < 10; d++) {
			if (d != missing) digits[j++] = d;
		}
		for (int i = 8; i > 0; i--) {
			int k = host.nextRandom(i + 1);
			int t = digits[i];
			digits[i] = digits[k];
			digits[k] = t;
		}
		// A 3x3 grid of cells holds the nine digits in order; when scattered, each digit takes a
		// random free cell of a 4x4 grid and a random shift inside it.
		int cols = level < 4 ? 3 : 4;
		int cw = panelWidth / cols;
		int ch = (panelHeight - host.boldFont.getHeight() - 10) / cols;
		boolean[] taken = new boolean[cols * cols];
		posX = new int[9];
		posY = new int[9];
		for (int i = 0; i < 9; i++) {
			int k = i;
			int dx = 0;
			int dy = 0;
			if (cols == 4) {
				k = host.nextRandom(16);
				while (taken[k]) k = (k + 1) % 16;
				taken[k] = true;
				dx = host.nextRandom(cw / 2 + 1) - cw / 4;
				dy = host.nextRandom(ch / 2 + 1) - ch / 4;
			}
			posX[i] = (k % cols) * cw + cw / 2 + dx;
			posY[i] = (k / cols) * ch + ch / 2 + dy;
		}
		font = level < 8 ? host.boldFont : host.mediumFont;
		targetText = "" + missing;
	}

	public void onAnswered(boolean correct) {
		level = Math.max(0, Math.min(10, level + (correct ? 1 : -1)));
	}

	public void paintLayer(Graphics g) {
		drawAnswerField(g);
		if (digits == null) return;
		g.setFont(font);
		for (int i = 0; i < 9; i++) {
			g.drawString("" + digits[i], originX + posX[i], originY + posY[i] - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
