/*
 * Stand-in for the SMS billing service calvirex.bwPaySMS, which is not
 * rebuilt. It has only the members PaySmsConfig and RpgGame call. It shows
 * its screen with the project's own UiComponents and always answers unpaid:
 * once the player dismisses it, update() reports cancelled ("3"). Only a
 * test's own call may set "answer" to "2" (paid).
 */
package calvirex;

import java.util.Vector;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class bwPaySMS {

	static String answer = "3";

	private final int width;
	private final int height;
	private final int leftSoftKey;
	private final int rightSoftKey;
	private final Font font;
	private final int[] theme = new int[21];
	private Hashtable box;
	private String[] result;

	public bwPaySMS(String cpid, int timeout, int width, int height, MIDlet midlet, Canvas canvas,
			int leftSoftKey, int rightSoftKey, Font font, boolean debug) {
		this.width = width;
		this.height = height;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.font = font;
	}

	public void setColorGroup(int[] colors) {
		for (int i = 0; i < theme.length; i++) {
			theme[i] = colors[i % colors.length];
		}
	}

	public void doBwPay(int code, int pointId, String text, boolean confirm, boolean limitReached) {
		box = UiComponents.buildProgressBar("n", width, height, font.getHeight());
		String message = text == null || text.length() == 0 ? "\u77ed\u4fe1\u8ba1\u8d39\u670d\u52a1\u4e0d\u53ef\u7528" : text;
		UiComponents.setMessageBody(box, message, "alert");
		// one row for each line that fits the box's text area (the box less its icon and borders)
		Vector lines = new Vector();
		for (int start = 0, i = 1; i <= message.length(); i++) {
			if (i == message.length() || font.stringWidth(message.substring(start, i + 1)) > width / 4 * 3 - 30) {
				lines.addElement(message.substring(start, i));
				start = i;
			}
		}
		box.put("body", lines);
		box.put("isfinish", "y");
		result = null;
	}

	public void keyPressed(int gameAction) {
		if (box != null && (gameAction == Canvas.FIRE || gameAction == leftSoftKey || gameAction == rightSoftKey)) {
			box = null;
			result = new String[] { answer };
		}
	}

	public String[] update() {
		String[] r = result;
		result = null;
		return r;
	}

	public void paint(Graphics g) {
		if (box == null) {
			return;
		}
		g.setClip(0, 0, width, height);
		g.setColor(theme[0]);
		g.fillRect(0, 0, width, height);
		g.setFont(font);
		UiComponents.paintMessageBox(g, box, font.getHeight() + 2, theme, (Vector) box.get("body"));
		g.setClip(0, 0, width, height);
		UiComponents.paintFooter(g, width, height, font.getHeight() + 4, theme, "\u786e\u5b9a", "\u8fd4\u56de");
	}
}
