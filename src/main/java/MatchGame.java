import javax.microedition.lcdui.Graphics;

/**
 * Matching places (kind 6): two rows of symbols (circle, square, triangle, cross) are shown one
 * above the other and the player types in how many places both rows hold the same symbol.
 */
public class MatchGame extends TypingGameScreen {
	// 0 to 10: one up after a right answer, one down after a wrong one. The rows are 3 + level / 2
	// symbols long.
	private int level;
	// Symbol per place, 0 circle, 1 square, 2 triangle, 3 cross. null until the first finishRound.
	private int[] upper;
	private int[] lower;

	public MatchGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		countdownMode = true;
		blinkOnFail = true;
		panelVisible = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		upper = null;
		lower = null;
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		int n = 3 + level / 2;
		int same = 0;
		upper = new int[n];
		lower = new int[n];
		for (int i = 0; i < n; i++) {
			upper[i] = host.nextRandom(4);
			// Each place matches with even odds; otherwise it gets one of the three other symbols.
			if (host.nextRandom(2) == 0) {
				lower[i] = upper[i];
				same++;
			} else {
				lower[i] = (upper[i] + 1 + host.nextRandom(3)) % 4;
			}
		}
		targetText = "" + same;
	}

	public void onAnswered(boolean correct) {
		level = Math.max(0, Math.min(10, level + (correct ? 1 : -1)));
	}

	public void paintLayer(Graphics g) {
		int bottom = drawAnswerField(g);
		if (upper == null) return;
		int n = upper.length;
		int cw = panelWidth / n;
		int areaH = bottom - originY;
		int s = Math.min(cw * 2 / 3, areaH / 4);
		// the two rows sit one symbol apart, around the middle of the space above the answer
		int y1 = originY + areaH / 2 - s;
		int y2 = y1 + 2 * s;
		int left = originX + (panelWidth - cw * n) / 2;
		for (int i = 0; i < n; i++) {
			int x = left + cw * i;
			// every other place gets a pale band so the two symbols of a place line up
			if (i % 2 == 1) {
				g.setColor(0xeeee9a);
				g.fillRect(x, y1 - s, cw, y2 - y1 + 2 * s);
			}
			g.setColor(0x004387);
			drawSymbol(g, upper[i], x + cw / 2, y1, s);
			drawSymbol(g, lower[i], x + cw / 2, y2, s);
		}
	}

	// Draws symbol k, s pixels wide, centred on (x, y).
	private void drawSymbol(Graphics g, int k, int x, int y, int s) {
		int h = s / 2;
		if (k == 0) {
			g.fillArc(x - h, y - h, s, s, 0, 360);
		} else if (k == 1) {
			g.fillRect(x - h, y - h, s, s);
		} else if (k == 2) {
			g.fillTriangle(x, y - h, x - h, y + h, x + h, y + h);
		} else {
			g.fillRect(x - h, y - s / 8, s, s / 4 + 1);
			g.fillRect(x - s / 8, y - h, s / 4 + 1, s);
		}
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
