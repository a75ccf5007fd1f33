/*
 * Lays out and drives one menu screen, whose type decides how it draws. A list draws icon-and-text
 * buttons under a header and scrolls by pixels to keep the highlighted button in view. A text page
 * or a dialog box draws wrapped lines and images in a rounded box and scrolls by whole rows. The
 * caller calls setup, then setHeader and addItem, then activate and reset to show the panel's
 * softkeys. Key and command input goes to onKey, which stores one pending result. tick returns
 * that result once, and draw paints the panel each frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen of the game's menus: a list of buttons, a text page or a dialog box, with a header,
 * its two softkeys and its own key handling. tick() hands the last choice to the caller once.
 */
public class MenuPanel {
	public int backScreen, selectedValue, width, height;
	/**
	 * scroll is in pixels for lists and in rows for text pages and dialogs; maxScroll is only
	 * recomputed by draw.
	 */
	private int type, style, scroll, maxScroll, leftCommand, rightCommand, headerAnchor;
	private String header;
	private Image headerImage;
	private String[] texts;
	private Image[] icons;
	/**
	 * result is a pending {kind, value} pair, or null when there is nothing new.
	 */
	private int[] actions, result;
	private boolean[] present, greyed;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	// type 0 list of buttons, 1 text page, 2 dialog box; style 1 draws a confirm dialog
	public void setup(int type, int count, int width, int height, int style, int backScreen) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.style = style;
		this.backScreen = backScreen;
		texts = new String[count];
		icons = new Image[count];
		// The item arrays keep their size; an index stays absent until addItem sets present.
		actions = new int[count];
		present = new boolean[count];
		greyed = new boolean[count];
		header = null;
		headerImage = null;
		selectedValue = -1;
		scroll = 0;
		result = null;
		// A list's left softkey is command 0, which onKey turns into choosing the highlighted
		// button. A dialog starts with command 1 on the left and no right command. The other types
		// get 5 on the right.
		leftCommand = type == 0 ? 0 : (type == 2 ? 1 : -1);
		rightCommand = type == 2 ? -1 : 5;
	}

	// anchor 0 left, 1 (Graphics.HCENTER) centred
	public void setHeader(String text, Image image, int anchor) {
		// Lists and text pages draw the header above their content. A dialog wraps the header text
		// into its box as the first lines and never draws the image.
		header = text;
		headerImage = image;
		headerAnchor = anchor;
	}

	// the panel's own type decides how an item draws, so the item type is not kept
	public void addItem(int index, int itemType, String text, int iconImageId, int action) {
		texts[index] = text;
		// A failed image load leaves the icon null, and the row is drawn without one.
		icons[index] = iconImageId == -1 ? null : Engine.loadImage(iconImageId);
		actions[index] = action;
		present[index] = true;
		greyed[index] = false;
		// Only the first item added becomes selected; activate later moves the selection to the
		// lowest present index.
		if (selectedValue == -1) selectedValue = index;
	}

	// flag 1: drawn greyed, still selectable
	public void setItemFlag(int index, int flag) {
		// Any flag other than 1 clears the grey.
		greyed[index] = flag == 1;
	}

	// side 0 left, 1 right; command -1 none
	public void setSelection(int commandId, int side) {
		if (side == 0) leftCommand = commandId;
		else if (side == 1) rightCommand = commandId;
	}

	public void highlight(int index) {
		selectedValue = index;
	}

	// shows this panel's two softkeys in place of those on screen
	public void reset() {
		// Commands missing from Engine's table are skipped by showCommand, so they must be
		// registered with Engine.addCommand first.
		Engine.clearCommands();
		if (leftCommand != -1) Engine.showCommand(leftCommand, 0);
		if (rightCommand != -1) Engine.showCommand(rightCommand, 0);
	}

	public void activate() {
		selectedValue = -1;
		// Scanning downward leaves the lowest present index selected, or -1 when nothing is
		// present.
		for (int i = texts.length - 1; i >= 0; i--)
			if (present[i]) selectedValue = i;
		scroll = 0;
		result = null;
	}

	// phase 0 a key press, 3 a softkey command
	public void onKey(int code, int phase) {
		if (phase == 3) {
			// In a list, command 0 chooses the highlighted button; any other command, or any
			// command on another panel type, is returned as {0, code}.
			if (type == 0 && code == 0) choose();
			else result = new int[] { 0, code };
			return;
		}
		if (phase != 0) return;
		int key = Engine.mapKey(code);
		// 53, 50 and 56 are the codes of the keypad keys 5, 2 and 8, which mapKey also gives for
		// fire, up and down. On a text page or dialog, 5 acts as the left softkey.
		if (key == 53) {
			if (type == 0) choose();
			else if (leftCommand != -1) result = new int[] { 0, leftCommand };
		}
		else if (key == 50 || key == 56) {
			int step = key == 50 ? -1 : 1;
			// The clamp uses maxScroll from the last draw, which is 0 before the panel has been
			// drawn.
			if (type != 0) scroll = Math.max(0, Math.min(maxScroll, scroll + step));
			else if (selectedValue != -1) {
				int i = selectedValue;
				// Adding texts.length before the modulo keeps the index non-negative. With present
				// {T, F, T}, step +1 from 2 gives 0, and step -1 from 0 gives 2.
				do
					i = (i + step + texts.length) % texts.length;
				while (!present[i]);
				selectedValue = i;
			}
		}
	}

	private void choose() {
		// Greyed items can still be chosen.
		if (selectedValue != -1 && present[selectedValue]) result = new int[] { 1, actions[selectedValue] };
	}

	// the last choice once: {1, action} for a button, {0, commandId} for a softkey; else null
	public int[] tick(int ms) {
		// Clearing result hands each choice to the caller only once; ms is not used.
		int[] chosen = result;
		result = null;
		return chosen;
	}

	public void draw(Graphics g, int x, int y) {
		// The clip is saved here because the box drawing narrows it with clipRect.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int top = y;
		if (type != 2) top += drawHeader(g, x, y, width);
		if (type == 0) drawList(g, x, y, top);
		else {
			Vector rows = new Vector();
			if (type == 2 && header != null) addLines(rows, header, width - 24);
			for (int i = 0; i < texts.length; i++) {
				if (!present[i]) continue;
				if (icons[i] != null) rows.addElement(icons[i]);
				if (texts[i] != null) addLines(rows, texts[i], width - 24);
			}
			int boxH = height - (top - y) - 8;
			// A dialog shrinks to its content plus 8 pixels, but never past the space left below
			// the header.
			if (type == 2) boxH = Math.min(boxH, rowsHeight(rows, 0) + 8);
			if (type == 1 && rows.size() == 0) return;
			// Dialogs are centred vertically in the panel; text pages start just under the header.
			int boxY = type == 2 ? y + (height - boxH) / 2 : top + 4;
			g.setColor(style == 1 ? 0xffff99 : 0xffffff);
			g.fillRoundRect(x + 8, boxY, width - 16, boxH, 12, 12);
			g.setColor(0x318000);
			g.drawRoundRect(x + 8, boxY, width - 16, boxH, 12, 12);
			// scroll counts rows; the last one may be scrolled to the top of the box
			maxScroll = 0;
			// maxScroll is the first row from which the remaining rows fit in boxH - 8. With ten
			// 15-pixel rows and a box 100 high, 92 pixels are free; rows 4 to 9 need 90, so
			// maxScroll is 4.
			while (rowsHeight(rows, maxScroll) > boxH - 8)
				maxScroll++;
			scroll = Math.min(scroll, maxScroll);
			g.clipRect(x + 8, boxY + 2, width - 16, boxH - 4);
			g.setColor(0x000000);
			g.setFont(font);
			int rowY = boxY + 4;
			for (int i = scroll; i < rows.size(); i++) {
				Object row = rows.elementAt(i);
				if (row instanceof Image) g.drawImage((Image) row, x + width / 2, rowY, Graphics.TOP | Graphics.HCENTER);
				else g.drawString((String) row, x + 12, rowY, Graphics.TOP | Graphics.LEFT);
				rowY += rowHeight(row);
			}
			g.setClip(clipX, clipY, clipW, clipH);
			// The arrows are drawn after the clip is restored, so they can sit on the box border.
			if (scroll > 0) drawArrow(g, x + width - 16, boxY + 6, -1);
			if (scroll < maxScroll) drawArrow(g, x + width - 16, boxY + boxH - 6, 1);
		}
	}

	/**
	 * Returns the pixel height used, 0 when there is no header; an image replaces the text.
	 */
	private int drawHeader(Graphics g, int x, int y, int w) {
		int anchor = headerAnchor == 0 ? Graphics.LEFT : Graphics.HCENTER;
		int anchorX = headerAnchor == 0 ? x + 8 : x + w / 2;
		if (headerImage != null) {
			g.drawImage(headerImage, anchorX, y + 2, Graphics.TOP | anchor);
			return headerImage.getHeight() + 4;
		}
		if (header == null) return 0;
		String[] lines = wrapText(header, headerFont, w - 16);
		g.setColor(0x000000);
		g.setFont(headerFont);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], anchorX, y + 2 + i * headerFont.getHeight(), Graphics.TOP | anchor);
		return lines.length * headerFont.getHeight() + 4;
	}

	private void drawList(Graphics g, int x, int y, int top) {
		// Rows are at least the font height plus 6, grow to fit the tallest icon plus 4, and are
		// spaced rowH + 3 apart.
		int area = y + height - top - 2;
		int rowH = font.getHeight() + 6;
		for (int i = 0; i < texts.length; i++)
			if (present[i] && icons[i] != null) rowH = Math.max(rowH, icons[i].getHeight() + 4);
		// keep the selected button inside the area
		int count = 0, selectedTop = 0;
		for (int i = 0; i < texts.length; i++) {
			if (!present[i]) continue;
			if (i == selectedValue) selectedTop = count * (rowH + 3);
			count++;
		}
		if (selectedTop < scroll) scroll = selectedTop;
		// scroll is kept between draws. With rowH 20, the fifth present button selected and area
		// 80, selectedTop is 92; 92 + 20 > 80 gives scroll 32.
		if (selectedTop + rowH > scroll + area) scroll = selectedTop + rowH - area;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, top, width, area + 2);
		g.setFont(font);
		int rowY = top + 1 - scroll;
		for (int i = 0; i < texts.length; i++) {
			if (!present[i]) continue;
			g.setColor(i == selectedValue ? 0xffffff : 0xd8f0a0);
			g.fillRoundRect(x + 6, rowY, width - 12, rowH, 10, 10);
			g.setColor(0x318000);
			g.drawRoundRect(x + 6, rowY, width - 12, rowH, 10, 10);
			if (i == selectedValue) g.drawRoundRect(x + 7, rowY + 1, width - 14, rowH - 2, 10, 10);
			int textX = x + 12;
			if (icons[i] != null) {
				g.drawImage(icons[i], textX, rowY + rowH / 2, Graphics.VCENTER | Graphics.LEFT);
				textX += icons[i].getWidth() + 4;
			}
			g.setColor(greyed[i] ? 0x808080 : 0x000000);
			if (texts[i] != null) g.drawString(texts[i], textX, rowY + (rowH - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			rowY += rowH + 3;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawArrow(Graphics g, int x, int y, int direction) {
		g.setColor(0x318000);
		// A direction of -1 puts the apex 2 pixels above y, pointing up; 1 points down.
		g.fillTriangle(x - 4, y - 2 * direction, x + 4, y - 2 * direction, x, y + 2 * direction);
	}

	private static void addLines(Vector rows, String text, int w) {
		String[] lines = wrapText(text, font, w);
		for (int i = 0; i < lines.length; i++)
			rows.addElement(lines[i]);
	}

	private static int rowHeight(Object row) {
		// Image rows get 2 extra pixels; text rows are one font height.
		return row instanceof Image ? ((Image) row).getHeight() + 2 : font.getHeight();
	}

	private static int rowsHeight(Vector rows, int from) {
		int h = 0;
		for (int i = from; i < rows.size(); i++)
			h += rowHeight(rows.elementAt(i));
		return h;
	}

	// n-pixel stripes of the two colours
	public static void drawBackground(Graphics g, int x, int y, int w, int h, int colour1, int colour2, int n) {
		g.setColor(colour1);
		g.fillRect(x, y, w, h);
		g.setColor(colour2);
		// n must be above 0, or i never advances. With h = 10 and n = 2, colour2 covers rows 0-1,
		// 4-5 and 8-9.
		for (int i = 0; i < h; i += 2 * n)
			g.fillRect(x, y + i, w, Math.min(n, h - i));
	}

	// breaks at the two-character marker \n, then at spaces, so that only a single word wider than
	// width makes a line wider than width
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf("\\n", start);
			String part = end == -1 ? text.substring(start) : text.substring(start, end);
			String line = "";
			int from = 0;
			// Going up to part.length also handles the word after the last space. An empty part
			// still adds one empty line, and double spaces add empty words.
			while (from <= part.length()) {
				int space = part.indexOf(' ', from);
				if (space == -1) space = part.length();
				String word = part.substring(from, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word only starts a new line when the current line already holds text, so a
				// word wider than width gets a line to itself.
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				}
				else line = joined;
				from = space + 1;
			}
			lines.addElement(line);
			if (end == -1) break;
			// Skipping two characters steps over the backslash and the "n" of the marker; a marker
			// at the end adds a final empty line.
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
