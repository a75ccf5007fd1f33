import javax.microedition.lcdui.Graphics;

/**
 * Mini-game kind 1: an arrow points up, down, left or right and the player presses that
 * direction (keypad 2, 8, 4, 6 or the arrow keys). Right answers make the arrow smaller and move
 * it off the centre, and later add a pale decoy arrow; wrong answers undo one step.
 */
public class SwipeGame extends TypingGameScreen {

	// Directions by index: 0 up, 1 down, 2 left, 3 right (CatchGame and PuzzleGame use them too).
	static final int[] DIGITS = { 2, 8, 4, 6 };
	static final int[] DX = { 0, 0, -1, 1 };
	static final int[] DY = { -1, 1, 0, 0 };

	private int level;
	// level when the question was made, so the arrow keeps its size while the answer is shown
	private int qLevel;
	// -1 before the first question
	private int dir;
	// arrow centres, in thousandths of the free room either side of the panel centre
	private int offX, offY;
	// -1 when there is no decoy
	private int decoyDir;
	private int decoyX, decoyY;

	public SwipeGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		panelVisible = true;
		penaltyEnabled = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		qLevel = 0;
		dir = -1;
		decoyDir = -1;
	}

	public boolean isAllowed(String s) {
		return isDirection(s);
	}

	// the direction digits 2, 4, 6 and 8 (CatchGame and PuzzleGame accept only these too)
	static boolean isDirection(String s) {
		return s.equals("2") || s.equals("4") || s.equals("6") || s.equals("8");
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		qLevel = level;
		dir = host.nextRandom(4);
		offX = 0;
		offY = 0;
		decoyDir = -1;
		if (level >= 2) {
			offX = host.nextRandom(2001) - 1000;
			offY = host.nextRandom(2001) - 1000;
		}
		if (level >= 5) {
			decoyDir = (dir + 1 + host.nextRandom(3)) % 4;
			decoyX = host.nextRandom(2001) - 1000;
			decoyY = host.nextRandom(2001) - 1000;
		}
		targetText = "" + DIGITS[dir];
	}

	public void onAnswered(boolean correct) {
		if (correct) level = Math.min(8, level + 1);
		else level = Math.max(0, level - 1);
	}

	public void paintLayer(Graphics g) {
		if (dir < 0) return;
		// half the arrow's length: a third of the panel at level 0, a fifteenth at level 8
		int s = Math.min(panelWidth, panelHeight) * (10 - qLevel) / 30;
		int roomX = Math.max(0, panelWidth / 2 - s - 4);
		int roomY = Math.max(0, panelHeight / 2 - s - 4);
		int cx = originX + panelWidth / 2;
		int cy = originY + panelHeight / 2;
		if (decoyDir >= 0) {
			g.setColor(0xb4b4b4);
			drawArrow(g, cx + decoyX * roomX / 1000, cy + decoyY * roomY / 1000, s, decoyDir);
		}
		// while the answer is shown the arrow turns green (right) or red (wrong)
		if (state != STATE_PENALTY) g.setColor(0x1c3c9c);
		else if (lastCorrect) g.setColor(0x00a000);
		else g.setColor(0xe00000);
		drawArrow(g, cx + offX * roomX / 1000, cy + offY * roomY / 1000, s, dir);
	}

	// An arrow 2s long centred on (cx, cy): a shaft from the tail, then a triangular head.
	private static void drawArrow(Graphics g, int cx, int cy, int s, int d) {
		int dx = DX[d];
		int dy = DY[d];
		// (px, py) is at right angles to the direction
		int px = -dy;
		int py = dx;
		int w = Math.max(1, s / 5);
		int h = s * 3 / 5;
		int bx = cx + dx * s / 5;
		int by = cy + dy * s / 5;
		int ax = cx - dx * s + px * w;
		int ay = cy - dy * s + py * w;
		int ex = bx - px * w;
		int ey = by - py * w;
		g.fillRect(Math.min(ax, ex), Math.min(ay, ey), Math.abs(ax - ex) + 1, Math.abs(ay - ey) + 1);
		g.fillTriangle(cx + dx * s, cy + dy * s, bx + px * h, by + py * h, bx - px * h, by - py * h);
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
