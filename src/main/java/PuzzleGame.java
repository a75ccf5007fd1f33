import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game kind 7: a colour word is written in another colour, and the four colours are shown
 * as bars at the four edges in a new order each time; the player presses the direction (keypad
 * 2, 8, 4, 6 or the arrow keys) of the bar in the colour of the ink, not of the word. Right
 * answers make the word's font and the bars smaller, wrong answers bigger.
 */
public class PuzzleGame extends TypingGameScreen {

	// Edges by index as SwipeGame's directions: 0 up, 1 down, 2 left, 3 right.
	// Colours by index: red, green, blue, yellow, named by strings 167 to 170.
	private static final int[] INKS = { 0xe01818, 0x18a018, 0x3c64ff, 0xf0d000 };

	private int level;
	// level when the question was made, so the drawing keeps its size while the answer is shown
	private int qLevel;
	// colour the word names, and colour it is written in (never the same)
	private int word, ink;
	// colour shown at each edge
	private int[] edges;
	// null before the first question
	private String wordText;

	public PuzzleGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		panelVisible = true;
		penaltyEnabled = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		qLevel = 0;
		edges = new int[4];
		wordText = null;
	}

	public boolean isAllowed(String s) {
		return SwipeGame.isDirection(s);
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		int i;
		qLevel = level;
		word = host.nextRandom(4);
		ink = (word + 1 + host.nextRandom(3)) % 4;
		for (i = 0; i < 4; i++) edges[i] = i;
		for (i = 3; i > 0; i--) {
			int j = host.nextRandom(i + 1);
			int t = edges[i];
			edges[i] = edges[j];
			edges[j] = t;
		}
		wordText = Engine.gameString(167 + word);
		for (i = 0; i < 4; i++) {
			if (edges[i] == ink) targetText = "" + SwipeGame.DIGITS[i];
		}
	}

	public void onAnswered(boolean correct) {
		if (correct) level = Math.min(6, level + 1);
		else level = Math.max(0, level - 1);
	}

	public void paintLayer(Graphics g) {
		if (wordText == null) return;
		int cx = originX + panelWidth / 2;
		int cy = originY + panelHeight / 2;
		// bar thickness: 28 pixels at level 0 on a 200-pixel panel, down to 6
		int t = Math.max(6, Math.min(panelWidth, panelHeight) * (7 - qLevel) / 50);
		for (int i = 0; i < 4; i++) {
			int x, y, w, h;
			if (i < 2) {
				w = panelWidth / 2;
				h = t;
				x = cx - w / 2;
				y = i == 0 ? originY + 4 : originY + panelHeight - 4 - t;
			} else {
				w = t;
				h = panelHeight / 2;
				x = i == 2 ? originX + 4 : originX + panelWidth - 4 - t;
				y = cy - h / 2;
			}
			g.setColor(INKS[edges[i]]);
			g.fillRect(x, y, w, h);
			g.setColor(0x303030);
			g.drawRect(x, y, w, h);
			// while the answer is shown the right bar gets a thick frame
			if (state == STATE_PENALTY && edges[i] == ink) {
				g.drawRect(x - 2, y - 2, w + 4, h + 4);
				g.drawRect(x - 3, y - 3, w + 6, h + 6);
			}
		}
		Font f = qLevel < 2 ? host.boldFont : qLevel < 4 ? host.mediumFont : host.smallFont;
		int pw = f.stringWidth(wordText) + 16;
		int ph = f.getHeight() + 8;
		// a dark plate keeps every ink readable, yellow included
		g.setColor(0x303030);
		g.fillRoundRect(cx - pw / 2, cy - ph / 2, pw, ph, 8, 8);
		g.setColor(INKS[ink]);
		g.setFont(f);
		g.drawString(wordText, cx, cy - f.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
