import javax.microedition.lcdui.Graphics;

/**
 * Count the dots (kind 2): dots are scattered over the panel and the player types how many there
 * are.
 */
public class AimGame extends TypingGameScreen {
	// 0 to 15: one up after a right answer, one down after a wrong one.
	private int level;
	// Dot centres from originX / originY, null until the first finishRound.
	private int[] dotX;
	private int[] dotY;
	private int radius;

	public AimGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		countdownMode = true;
		blinkOnFail = true;
		panelVisible = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		dotX = null;
		dotY = null;
		radius = 0;
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		// The space above the answer field is cut into square cells; each dot takes a cell of
		// its own and sits at a random spot inside it, so no two dots touch.
		int areaH = panelHeight - host.boldFont.getHeight() - 10;
		int cell = Math.min(panelWidth, areaH) / 9;
		if (cell < 10) cell = 10;
		int cols = panelWidth / cell;
		int cells = cols * (areaH / cell);
		radius = cell * 3 / 10;
		int slack = cell - 2 * radius - 2;
		int ox = (panelWidth - cols * cell) / 2;
		int oy = (areaH - (cells / cols) * cell) / 2;
		// 3-7 dots at level 0, 18-37 at level 15
		int n = 3 + level + host.nextRandom(5 + level);
		if (n > cells) n = cells;
		boolean[] taken = new boolean[cells];
		dotX = new int[n];
		dotY = new int[n];
		for (int i = 0; i < n; i++) {
			int k = host.nextRandom(cells);
			while (taken[k]) k = (k + 1) % cells;
			taken[k] = true;
			dotX[i] = ox + (k % cols) * cell + 1 + radius + host.nextRandom(slack + 1);
			dotY[i] = oy + (k / cols) * cell + 1 + radius + host.nextRandom(slack + 1);
		}
		targetText = "" + n;
	}

	public void onAnswered(boolean correct) {
		level = Math.max(0, Math.min(15, level + (correct ? 1 : -1)));
	}

	public void paintLayer(Graphics g) {
		drawAnswerField(g);
		if (dotX == null) return;
		g.setColor(0xc02020);
		for (int i = 0; i < dotX.length; i++) {
			g.fillArc(originX + dotX[i] - radius, originY + dotY[i] - radius, 2 * radius, 2 * radius, 0, 360);
		}
	}

	public void paintPause(Graphics g) {
		paintLayer(g);
	}

	public void paintMenuBack(Graphics g) {
		paintLayer(g);
	}
}
