/*
 * Holds the static engine state that the canvas and the mini-games share: the MIDlet and Canvas
 * from setup, registered and shown softkey commands, the loaded language strings, and one cached
 * Player per sound code. setup must run before any call that touches the canvas or the MIDlet.
 * initResources must run before gameString, setLanguage or findLocaleLanguage, because they read
 * the languages table. Commands are first registered with addCommand and only appear once
 * showCommand adds them. Their presses come back through BaseCanvas.commandAction, which calls
 * commandId.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The static engine both the canvas and the mini-games call: screen, keys, softkey commands,
 * saved records, strings, images and sound, all through MIDP's own classes.
 */
public class Engine {
	private static MIDlet midlet;
	private static Canvas canvas;
	private static Hashtable commands = new Hashtable();
	private static Vector shownCommands = new Vector();
	private static String[][] languages;
	private static int languageIndex = 0, localeIndex = -1;
	private static Hashtable strings = new Hashtable();
	private static int soundLevel = 0;
	private static boolean musicOn = true;
	// sound code to its Player, or Boolean.FALSE for a sound that could not be made
	private static Hashtable players = new Hashtable();

	/**
	 * The canvas must be a BaseCanvas, or the cast fails; its commandAction turns each softkey
	 * press into queueEvent(id, 3).
	 */
	public static void setup(MIDlet m, Canvas c) {
		midlet = m;
		canvas = c;
		c.setCommandListener((BaseCanvas) c);
	}

	// called when the frame loop ends
	public static void exit() {
		stopSounds();
		stopMusic();
		midlet.notifyDestroyed();
	}

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	// the canvas is never full screen, so the device draws the softkey bar outside it
	public static int getSoftkeyHeight() {
		return 0;
	}

	/**
	 * The first serviceRepaints flushes any paint already queued; the second blocks until this
	 * repaint has been drawn.
	 */
	public static void requestRepaint() {
		canvas.serviceRepaints();
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Keypad digits, star and pound pass through unchanged. Arrow and fire keys become the digit
	 * keys 2, 8, 4, 6 and 5, so callers only test digit codes. getGameAction throws
	 * IllegalArgumentException for a code it does not know; action then stays 0 and the raw code
	 * is returned.
	 */
	public static int mapKey(int keyCode) {
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) return keyCode;
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException ex) {}
		if (action == Canvas.UP) return Canvas.KEY_NUM2;
		if (action == Canvas.DOWN) return Canvas.KEY_NUM8;
		if (action == Canvas.LEFT) return Canvas.KEY_NUM4;
		if (action == Canvas.RIGHT) return Canvas.KEY_NUM6;
		if (action == Canvas.FIRE) return Canvas.KEY_NUM5;
		return keyCode;
	}

	public static void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	// commands: kind 0 OK, 1 SCREEN, 2 BACK, 3 EXIT, 4 HELP
	public static void addCommand(int id, int labelStringId, Image image, int kind) {
		// A kind outside 0 to 4 overruns types. The label is read now, so a later setLanguage does
		// not relabel the command until it is added again.
		int[] types = { Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.HELP };
		Integer key = new Integer(id);
		Command old = (Command) commands.get(key);
		// A replaced command that is on screen is taken off. The new one stays hidden until
		// showCommand.
		if (old != null && shownCommands.removeElement(old)) canvas.removeCommand(old);
		commands.put(key, new Command(gameString(labelStringId), types[kind], 1));
	}

	public static int commandId(Command c) {
		// The lookup compares by identity. It returns -1 for a command not made here, and
		// BaseCanvas then drops the press.
		for (Enumeration e = commands.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			if (commands.get(key) == c) return key.intValue();
		}
		return -1;
	}

	public static void clearCommands() {
		for (int i = 0; i < shownCommands.size(); i++)
			canvas.removeCommand((Command) shownCommands.elementAt(i));
		shownCommands.removeAllElements();
	}

	// shows command id; a Command keeps the priority it was made with, so priority changes nothing
	public static void showCommand(int id, int priority) {
		Command c = (Command) commands.get(new Integer(id));
		if (c == null || shownCommands.contains(c)) return;
		shownCommands.addElement(c);
		canvas.addCommand(c);
	}

	// one record in the record store of that name
	public static void saveRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// A new store gets its first record. Otherwise the record whose id is one below
			// getNextRecordID is overwritten. Any failure is swallowed, so the caller is never
			// told.
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception ex) {}
	}

	public static byte[] loadRecord(String name) {
		try {
			// With create set to false, a missing store throws and gives null. An existing empty
			// store also gives null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = null;
			if (rs.getNumRecords() > 0) data = rs.getRecord(rs.getNextRecordID() - 1);
			rs.closeRecordStore();
			return data;
		}
		catch (Exception ex) {
			return null;
		}
	}

	public static Image loadImage(int id) {
		try {
			// A missing or undecodable image makes createImage throw, and the method returns null.
			return Image.createImage("/img/" + id + ".png");
		}
		catch (Exception ex) {
			return null;
		}
	}

	// strings: /lang/languages.txt lists "code=name" lines, /lang/<code>.txt holds "id=text" lines
	private static Vector readLines(String path) {
		Vector lines = new Vector();
		InputStream in = Engine.class.getResourceAsStream(path);
		if (in == null) return lines;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			in.close();
			// The whole resource is read before decoding, so a multi-byte UTF-8 character is never
			// split across buffer reads.
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) end = text.length();
				// trim also drops the carriage return of CRLF files and the spaces around the
				// value, so "  12=Hello \r" becomes "12=Hello".
				String line = text.substring(start, end).trim();
				// Blank lines, lines starting with "#" and lines with no key before "=" are
				// dropped.
				if (line.length() > 0 && line.charAt(0) != '#' && line.indexOf('=') > 0) lines.addElement(line);
				start = end + 1;
			}
		}
		catch (Exception ex) {}
		return lines;
	}

	public static void initResources() {
		Vector lines = readLines("/lang/languages.txt");
		languages = new String[lines.size()][];
		for (int i = 0; i < languages.length; i++) {
			String line = (String) lines.elementAt(i);
			int eq = line.indexOf('=');
			// "en=English" is stored as {"English", "en"}, display name first. At least one line
			// must ship, or setLanguage(0) indexes an empty array.
			languages[i] = new String[] { line.substring(eq + 1), line.substring(0, eq) };
		}
		setLanguage(0);
	}

	public static String[][] getLanguages() {
		return languages;
	}

	public static void setLanguage(int index) {
		languageIndex = index;
		strings = new Hashtable();
		// The new table replaces the old one whole, so ids missing from this language fall back to
		// "#id" in gameString.
		Vector lines = readLines("/lang/" + languages[index][1] + ".txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int eq = line.indexOf('=');
			// Only the first "=" splits, so "3=a=b" maps 3 to "a=b". A key that is not a number
			// throws NumberFormatException, and nothing here catches it.
			strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
		}
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	// the language that the device's locale names, or null when it names none that ships; DCHead
	// passes 7, which the lookup does not need
	public static String[] findLocaleLanguage(int hint) {
		String locale = System.getProperty("microedition.locale");
		// The result is reset on each call, so localeLanguageIndex reflects only the latest
		// lookup.
		localeIndex = -1;
		if (locale == null || locale.length() < 2) return null;
		for (int i = 0; i < languages.length; i++) {
			String code = languages[i][1];
			// The first code in file order that prefixes the locale wins, ignoring case: the
			// locale "en-US" with codes "de" then "en" gives index 1.
			if (locale.toLowerCase().startsWith(code.toLowerCase())) {
				localeIndex = i;
				return languages[i];
			}
		}
		return null;
	}

	public static int localeLanguageIndex() {
		return localeIndex;
	}

	public static String gameString(int id) {
		String text = (String) strings.get(new Integer(id));
		return text == null ? "#" + id : text;
	}

	// fills the placeholders {0}, {1}... from args
	public static String formatString(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String mark = "{" + i + "}";
			int at;
			// Every occurrence of the mark is replaced before the next index is done: "{0} of {1}"
			// with {"3", "5"} gives "3 of 5". A "{1}" inside args[0] is filled in by the pass for
			// index 1.
			while ((at = text.indexOf(mark)) != -1)
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
		}
		return text;
	}

	// sound: level 0 off, 5 on; code 65537 is the music
	public static void setSoundLevel(int level) {
		soundLevel = level;
		// A nonzero level does not change the volume of Players already made; applyVolume does
		// that.
		if (level == 0) {
			stopSounds();
			stopMusic();
		}
	}

	public static int getSoundState() {
		return soundLevel;
	}

	public static void applyVolume(int level) {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			Object p = e.nextElement();
			if (p instanceof Player) try {
				VolumeControl volume = (VolumeControl) ((Player) p).getControl("VolumeControl");
				// The level times 20 maps level 5 to 100, the top of the VolumeControl scale.
				if (volume != null) volume.setLevel(level * 20);
			}
			catch (Throwable ex) {}
		}
	}

	public static void setMusicOn(boolean on) {
		musicOn = on;
		if (!on) stopMusic();
	}

	public static boolean isMusicOn() {
		return musicOn;
	}

	// plays sound code now, loops times (-1 for ever); a sound that can't be played is skipped
	public static synchronized void playSound(int code, int loops) {
		// synchronized keeps two playSoundLater threads from building two Players for one code.
		if (soundLevel == 0 || (code == 65537 && !musicOn)) return;
		Integer key = new Integer(code);
		Object p = players.get(key);
		try {
			if (p == null) {
				InputStream in = Engine.class.getResourceAsStream("/snd/" + code + ".wav");
				// The missing marker is set first, so a code with no file, or one whose Player
				// fails to build, is cached as FALSE and never retried.
				p = Boolean.FALSE;
				if (in != null) {
					Player player = Manager.createPlayer(in, "audio/x-wav");
					player.realize();
					player.prefetch();
					VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
					if (volume != null) volume.setLevel(soundLevel * 20);
					p = player;
				}
			}
			if (p instanceof Player) {
				Player player = (Player) p;
				// The Player is stopped first, because a started Player rejects setLoopCount; this
				// also makes a repeat call restart the sound.
				if (player.getState() == Player.STARTED) player.stop();
				player.setLoopCount(loops);
				player.start();
			}
		}
		catch (Throwable ex) {
			// Any failure, including a loops value of 0 that setLoopCount rejects, marks the code
			// FALSE for good.
			p = Boolean.FALSE;
		}
		players.put(key, p);
	}

	// plays sound code without holding up the caller
	public static void playSoundLater(final int code, final int loops) {
		// Each call starts its own thread, so two calls in a row may play in either order.
		new Thread() {
			public void run() {
				playSound(code, loops);
			}
		}.start();
	}

	// stops every sound but the music
	public static void stopSounds() {
		for (Enumeration e = players.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			if (key.intValue() != 65537) stop(players.get(key));
		}
	}

	public static void stopMusic() {
		stop(players.get(new Integer(65537)));
	}

	private static void stop(Object p) {
		try {
			// A null or FALSE entry is skipped, and a failing stop is ignored.
			if (p instanceof Player) ((Player) p).stop();
		}
		catch (Throwable ex) {}
	}
}
