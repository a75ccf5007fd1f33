import javax.microedition.lcdui.Graphics;

/**
 * Mini-game kind 5: a ball starts at the centre of the panel and flies towards one edge; the
 * player presses the direction it flies (keypad 2, 8, 4, 6 or the arrow keys). Right answers make
 * the next ball faster and smaller, wrong answers slower and bigger.
 */
public class CatchGame extends TypingGameScreen {

	private int level;
	// -1 before the first question
	private int dir;
	// distance of the ball from the centre along dir, in thousandths of a pixel
	private int dist;
	// pixels per second
	private int speed;
	private int radius;

	public CatchGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		panelVisible = true;
		penaltyEnabled = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		dir = -1;
		dist = 0;
	}

	public boolean isAllowed(String s) {
		return SwipeGame.isDirection(s);
	}

	public void finishRound() {
		int base = Math.min(panelWidth, panelHeight);
		dir = host.nextRandom(4);
		dist = 0;
		// on a 200-pixel panel: 60 px/s and radius 16 at level 0, 220 px/s and radius 5 at level 8
		speed = base * (3 + level) / 10;
		radius = Math.max(4, base * (12 - level) / 150);
		targetText = "" + SwipeGame.DIGITS[dir];
	}

	public void tick(int ticks, int ms) {
		if (state != STATE_TYPING || dir < 0) return;
		int half = (SwipeGame.DX[dir] != 0 ? panelWidth : panelHeight) / 2 - radius - 2;
		if (half <= 0) return;
		dist += speed * ms;
		// Past the edge the ball comes back in at the opposite edge, still flying the same way.
		while (dist > half * 1000) dist -= 2 * half * 1000;
	}

	public void onAnswered(boolean correct) {
		if (correct) level = Math.min(8, level + 1);
		else level = Math.max(0, level - 1);
	}

	public void paintLayer(Graphics g) {
		if (dir < 0) return;
		int cx = originX + panelWidth / 2;
		int cy = originY + panelHeight / 2;
		// a cross where every ball starts
		g.setColor(0x9c9c9c);
		g.drawLine(cx - 5, cy, cx + 5, cy);
		g.drawLine(cx, cy - 5, cx, cy + 5);
		int x = cx + SwipeGame.DX[dir] * dist / 1000;
		int y = cy + SwipeGame.DY[dir] * dist / 1000;
		// while the answer is shown the ball turns green (right) or red (wrong)
		if (state != STATE_PENALTY) g.setColor(0x2050d0);
		else if (lastCorrect) g.setColor(0x00a000);
		else g.setColor(0xe00000);
		g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
		g.setColor(0x303030);
		g.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
