import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game kind 3: a sequence of digits 1 to 9 is shown for a moment (with the timer ring),
 * then hidden, and the player types it back from memory. Each right digit pauses briefly to show
 * what is typed so far. The sequence grows by one digit every two right answers (3 up to 8) and
 * loses one after a wrong answer.
 */
public class TimingGame extends TypingGameScreen {

	// sequence length is 3 + level / 2
	private int level;

	public TimingGame(DCHead host) {
		super(host);
	}

	public void onEnter() {
		panelVisible = true;
		speedMode = true;
		feedbackEnabled = true;
		penaltyEnabled = true;
		tileIds = new int[0];
		DCHead.progressMax = 0;
		level = 0;
		targetText = "";
	}

	public void tick(int ticks, int ms) {
	}

	public void finishRound() {
		int len = Math.min(8, 3 + level / 2);
		String s = "";
		for (int i = 0; i < len; i++) s += (1 + host.nextRandom(9));
		targetText = s;
	}

	public void onAnswered(boolean correct) {
		if (correct) level = Math.min(10, level + 1);
		else level = Math.max(0, level - 2);
	}

	// STATE_PAUSE: the whole sequence, before the base draws the timer ring.
	public void paintPause(Graphics g) {
		drawRow(g, 0x202020, false);
	}

	// While typing the boxes show only what is typed; after the answer the rest shows in grey.
	public void paintLayer(Graphics g) {
		drawRow(g, state == STATE_TYPING ? -1 : 0x909090, false);
	}

	// STATE_CHAIN, the short pause after each right digit: what is typed so far, newest marked.
	public void paintMenuBack(Graphics g) {
		drawRow(g, -1, true);
	}

	/**
	 * One box per digit of targetText: typed digits in blue (red where wrong), the other digits
	 * in hideColour or left empty when it is -1; markLast fills the newest typed box green.
	 */
	private void drawRow(Graphics g, int hideColour, boolean markLast) {
		int len = targetText.length();
		if (len == 0) return;
		Font f = host.boldFont;
		int gap = 4;
		int bw = Math.min(f.stringWidth("8") + 12, (panelWidth - 8) / len - gap);
		int bh = f.getHeight() + 8;
		int x = originX + (panelWidth - len * (bw + gap) + gap) / 2;
		int y = originY + panelHeight / 3 - bh / 2;
		int typed = Math.min(len, typedText.length());
		g.setFont(f);
		for (int i = 0; i < len; i++) {
			g.setColor(markLast && i == typed - 1 ? 0xb0f0b0 : 0xffffff);
			g.fillRect(x, y, bw, bh);
			g.setColor(0x404040);
			g.drawRect(x, y, bw, bh);
			char c = targetText.charAt(i);
			if (i < typed) {
				g.setColor(typedText.charAt(i) == c ? 0x1c3c9c : 0xe00000);
				c = typedText.charAt(i);
			} else if (hideColour != -1) {
				g.setColor(hideColour);
			} else {
				c = 0;
			}
			if (c != 0) g.drawChar(c, x + bw / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
			x += bw + gap;
		}
	}
}
