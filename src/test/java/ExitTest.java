/*
 * Presses Exit on the front menu and waits until MicroEmulator drops the MIDlet's context, then
 * checks the canvas's exit flag and that no DCMIDlet is current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		firstStart();
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		assertTrue(game instanceof DCMIDlet);
		press("Exit");
		waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getMIDletContext(game) == null);
		assertTrue(canvas.exitRequested);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DCMIDlet);
	}
}
