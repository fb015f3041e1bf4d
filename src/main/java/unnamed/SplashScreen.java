/*
 * Shows a series of images centred on a 240x320 screen, one per 30 ticks, then hands the engine to
 * the game scene. While showWarning is set, paint draws a red message instead and tick checks each
 * key press against cheatCode: a wrong key quits, and the full sequence clears the warning. hide
 * drops both arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Scene {

    private Image frames[];
    private byte frameCount;
    private byte frameIndex;
    private int frameTimer;
    private boolean showWarning;
    private short cheatCode[];
    private byte cheatIndex;
        
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // With no frames the screen stays black; otherwise the images sit on white.
        g.setColor(0 == frameCount ? 0x0 : 0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        if (showWarning) {
            g.setColor(0xFF0000);
            g.drawString("请勿使用模拟器运行游戏！", 240 >> 1, 320 >> 1,
                    Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("按任意键退出！", 240 >> 1, 320 >> 1, Graphics.TOP
                    | Graphics.HCENTER);
            return;
        }
        if (frameIndex < frameCount) {
            g.drawImage(frames[frameIndex], 240 >> 1, 320 >> 1, Graphics.VCENTER
                    | Graphics.HCENTER);
        }
    }

    public final void tick() {
        if (showWarning) {
            // Ticks with no key held leave cheatIndex unchanged.
            if (!(KeyState.getKeys() != 0)) {
                return;
            }
            // the warning is dismissed only by entering the whole key sequence
            if (KeyState.getKeys() == cheatCode[cheatIndex++]) {
                if (cheatIndex == cheatCode.length) {
                    showWarning = false;
                }
            } else {
                engine.quit();
            }
            KeyState.clearKeys();
            return;
        }
        // With zero frames the index passes the count on the first tick; three frames last 90
        // ticks before the switch.
        if (++frameTimer >= 0x1e || (frameCount == 0)) {
            frameIndex++;
            frameTimer = 0;
            if (frameIndex >= frameCount) {
                engine.setScene(engine.gameScene);
            }
        }
    }

    public final void show() {
    }

    public final void hide() {
        frames = null;
        cheatCode = null;
    }
}
