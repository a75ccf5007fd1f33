import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start: creates the DCHead canvas, hands it to Engine, shows it and starts its frame
 * loop.
 */
public class DCMIDlet extends MIDlet {
	private DCHead canvas;

	protected void startApp() {
		if (canvas != null) return;
		canvas = new DCHead();
		Engine.setup(this, canvas);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		if (canvas != null) canvas.handleSystemEvent(0);
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) canvas.exitRequested = true;
		Engine.stopSounds();
		Engine.stopMusic();
	}
}
