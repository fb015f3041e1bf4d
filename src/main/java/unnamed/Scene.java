package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class representing a self-contained screen/state in the engine.
 */
public abstract class Scene {

    public byte index = -1;
    public GameCanvas engine;

    /** Draws a character unless it is a half-width or full-width space */
    public static final void drawChar(Graphics g, char ch, int x, int y) {
        if (ch != ' ' && ch != '\u3000') {
            g.drawChar(ch, x, y, 20);
        }
    }

    // === Lifecycle ===

    /** Called each tick to update state */
    public void tick() {}

    /** Called to draw the scene UI */
    public void paint(Graphics g) {}

    /** Handle key input */
    public void handleKey(int keyCode) {}

    // === Translation ===

    /** Translate a menu item or key to a string */
    public String translate(MenuItem item, String text) { return text; }

    /** show scene */
    public void show(){};

    /** hide scene */
    public void hide(){};
}
