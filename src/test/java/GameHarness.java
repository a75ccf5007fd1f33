import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host inside the test JVM and drives its
 * canvas with keys and softkey commands, while its own frame loop keeps time.
 */
public class GameHarness {
	public static DCHead canvas;

	public static DCHead start() throws Exception {
		return start("memory");
	}

	public static DCHead start(String rms) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "DCMIDlet" });
		waitFor("the game's canvas", 20000, () -> {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof DCHead;
		});
		canvas = (DCHead) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		waitFor("the first screen", 20000, () -> screen() != -1);
		return canvas;
	}

	// a first start up to the front menu: the only language, sound off
	public static void firstStart() throws Exception {
		start();
		press("Select");
		press("No");
		waitFor("the front menu", 10000, () -> screen() == 4);
	}

	public static void sleep(int ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	public static void waitFor(String what, int ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	// the game drops input while a message times out; the next tick takes the event (and clears
	// it first), and the pause lets that tick finish
	private static void send(Runnable input) throws InterruptedException {
		waitFor("the message to time out", 5000, () -> canvas.waitTimerA <= 0 && canvas.waitTimerB <= 0);
		input.run();
		waitFor("the event to be handled", 5000, () -> canvas.pendingType == -999);
		sleep(60);
	}

	public static void key(int keyCode) throws InterruptedException {
		send(() -> {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		});
	}

	public static void action(int gameAction) throws InterruptedException {
		key(canvas.getKeyCode(gameAction));
	}

	public static void type(String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); i++)
			key(digits.charAt(i));
	}

	static Vector commands() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
	}

	// the labels of the softkeys the device shows, as "|Select|Exit|"
	public static String softkeys() {
		String labels = "|";
		Vector shown = commands();
		for (int i = 0; i < shown.size(); i++)
			labels += ((CommandUI) shown.elementAt(i)).getCommand().getLabel() + "|";
		return labels;
	}

	// presses the softkey of that label once the device shows it
	public static void press(String label) throws InterruptedException {
		waitFor("softkey " + label, 6000, () -> softkeys().contains("|" + label + "|"));
		Vector shown = commands();
		for (int i = 0; i < shown.size(); i++) {
			Command c = ((CommandUI) shown.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				send(() -> canvas.commandAction(c, canvas));
				return;
			}
		}
	}

	// the list on screen: the in-game menu during a mini-game, else the canvas's panel
	public static MenuPanel panel() {
		return game() != null ? game().optionsMenu : DCHead.screens[DCHead.activeScreen];
	}

	// moves the selection of the list on screen to item index, up past the top for the last ones, and fires it
	public static void choose(int index) throws InterruptedException {
		for (int i = 0; i < 12 && panel().selectedValue != index; i++)
			action(index > 6 ? Canvas.UP : Canvas.DOWN);
		if (panel().selectedValue != index) throw new AssertionError("no item " + index + " on screen " + DCHead.activeScreen);
		action(Canvas.FIRE);
	}

	public static TypingGameScreen game() {
		return canvas.activeGame;
	}

	public static void waitForState(int state) throws InterruptedException {
		waitFor("mini-game state " + state, 8000, () -> game() != null && game().state == state);
	}

	// from the front menu: the tutorial's mini-game at the first Play, else Practice item index
	public static void startMiniGame(int index) throws Exception {
		choose(1);
		if (DCHead.activeScreen == 18) press("Continue");
		else {
			choose(1);
			choose(0);
			choose(index);
		}
		waitForState(TypingGameScreen.STATE_READY);
	}

	// types an answer digit by digit while the question waits for it, until the game checks it
	public static void answer(String digits) throws InterruptedException {
		int attempts = game().attempts;
		for (int i = 0; i < digits.length() && game().attempts == attempts; i++) {
			waitForState(TypingGameScreen.STATE_TYPING);
			key(digits.charAt(i));
		}
		waitFor("the answer to be checked", 3000, () -> game().attempts > attempts);
		// the check goes on after counting the attempt
		sleep(60);
	}

	// plays the round from its ready page: the first answer right (if asked), then out of time
	public static void playRound(boolean answerRight) throws Exception {
		press("Continue");
		waitForState(TypingGameScreen.STATE_TYPING);
		if (answerRight) answer(game().targetText);
		waitFor("the time to run out", 10000, () -> game().timeRemaining < 0 && game().state == TypingGameScreen.STATE_TYPING);
		press("Skip");
		waitForState(TypingGameScreen.STATE_ENDED);
		press("Continue");
		waitForState(TypingGameScreen.STATE_TABLE);
		press("Continue");
		waitFor("the menus", 5000, () -> game() == null);
	}

	public static void quitMiniGame() throws InterruptedException {
		press("Menu");
		press("Quit");
		press("Yes");
		waitFor("the front menu", 5000, () -> game() == null && DCHead.activeScreen == 0);
	}

	// a private field of DCHead: what the render switch reads
	static Object field(String name, Object value) {
		try {
			Field f = DCHead.class.getDeclaredField(name);
			f.setAccessible(true);
			if (value != null) f.set(canvas, value);
			return f.get(canvas);
		}
		catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// DCHead's screen: 0 language list, 1 sound question, 2 title, 6 loading, 4 menus, 7 mini-game
	public static int screen() {
		return ((Integer) field("currentScreen", null)).intValue();
	}

	// the text the canvas draws now, a line per drawString
	public static String shown() {
		final StringBuffer text = new StringBuffer();
		Graphics g = new Graphics() {
			int[] clip = { 0, 0, 176, 176 };

			public void drawString(String s, int x, int y, int a) {
				text.append(s).append('\n');
			}

			public void drawChar(char c, int x, int y, int a) {
				text.append(c).append('\n');
			}

			public void setClip(int x, int y, int w, int h) {
				clip = new int[] { x, y, w, h };
			}

			public int getClipX() {
				return clip[0];
			}

			public int getClipY() {
				return clip[1];
			}

			public int getClipWidth() {
				return clip[2];
			}

			public int getClipHeight() {
				return clip[3];
			}

			public void clipRect(int x, int y, int w, int h) {}

			public void setColor(int c) {}

			public void setFont(Font f) {}

			public void drawImage(Image i, int x, int y, int a) {}

			public void drawLine(int x, int y, int x2, int y2) {}

			public void drawRect(int x, int y, int w, int h) {}

			public void fillRect(int x, int y, int w, int h) {}

			public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}

			public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}

			public void drawArc(int x, int y, int w, int h, int a, int b) {}

			public void fillArc(int x, int y, int w, int h, int a, int b) {}

			public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) {}
		};
		// a progress-only frame draws just the bar, so the screen is drawn a second time
		for (int i = 0; i < 2; i++) {
			text.setLength(0);
			field("dirty", Boolean.TRUE);
			canvas.render(g);
		}
		return text.toString();
	}

	// the same text with its lines joined by spaces, as the wrapping leaves none at the ends
	public static String shownText() {
		return shown().replace('\n', ' ');
	}

	// the saved record in DCHead.saveState's field order, booleans as 0 or 1
	public static final int UNLOCKED = 2, DAYS_DONE = 3, STATES = 4, TODAY_SCORE = 52 + 3 * 24 + 1, VIBRATION = 139, TUTORIAL = 141, MUSIC = 142, LANGUAGE = 143, SOUND = 144, SETUP = 145, TOP = 146;

	public static int[] saved() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.loadRecord("SumeaHeadFull")));
		int[] r = new int[160];
		for (int i = 0; i < r.length; i++)
			r[i] = (i >= 127 && i <= 140) || i == MUSIC || i == SOUND || i == SETUP ? (in.readBoolean() ? 1 : 0) : in.readInt();
		return r;
	}

	// runs main of that class in a JVM of its own on the test classpath, in this home and that time zone
	public static Process spawn(Class main, String timeZone, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"), "-Duser.timezone=" + timeZone, main.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	public interface Steps {
		void run() throws Exception;
	}

	// the body of a main that spawn runs: exit 0, or print the failure and exit 1
	public static void runAndExit(Steps steps) {
		try {
			steps.run();
			System.exit(0);
		}
		catch (Throwable failure) {
			failure.printStackTrace(System.out);
			System.exit(1);
		}
	}

	// what the process printed once it has ended, with its exit code as the last line
	public static String output(Process process) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8") + "exit " + process.waitFor();
	}
}
