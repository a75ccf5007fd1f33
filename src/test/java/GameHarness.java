import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host inside the test JVM and drives its
 * canvas with keys and softkey commands, while its own frame loop keeps time.
 */
public class GameHarness {
	public static DCHead canvas;

	public static DCHead start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DCMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent() instanceof DCHead) {
				canvas = (DCHead) Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent();
				return canvas;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("the MIDlet did not show its canvas");
	}

	public static void sleep(int ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	public static void key(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		sleep(150);
	}
}
