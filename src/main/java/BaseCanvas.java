import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas under the game: hands keys, softkey commands and system events to the game as
 * queueEvent/handleSystemEvent calls, and runs the frame loop that ticks and repaints it.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener, Runnable {
	public boolean exitRequested = false;

	public abstract void tick(int deltaTime);

	public abstract void render(Graphics g);

	public abstract void queueEvent(int eventType, int pointerPhase);

	public abstract void handleSystemEvent(int eventType);

	protected void paint(Graphics g) {
		render(g);
	}

	protected void keyPressed(int keyCode) {
		queueEvent(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		queueEvent(keyCode, 1);
	}

	public void commandAction(Command c, Displayable d) {
		int id = Engine.commandId(c);
		if (id != -1) queueEvent(id, 3);
	}

	protected void hideNotify() {
		handleSystemEvent(1);
	}

	// frame loop: tick with the measured milliseconds, draw any paint the device queued (softkey
	// changes), then paint and wait for the paint
	public void run() {
		long last = System.currentTimeMillis();
		while (!exitRequested) {
			long now = System.currentTimeMillis();
			tick((int) (now - last));
			last = now;
			serviceRepaints();
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				Thread.sleep(Math.max(1, 40 - spent));
			}
			catch (InterruptedException ex) {}
		}
		Engine.exit();
	}
}
