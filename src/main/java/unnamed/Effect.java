package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen or positioned screen effect: transitions, colour fades,
 * colour layers and the battle skill backdrops.
 *
 * Types: 0 closing, 1 opening, 2 fade to colour, 3 fade from colour,
 * 4 colour layer, 8 battle entry,
 * 20-28 battle backdrops.
 *
 * A blocking effect holds the script (blockCount and activeCount) until
 * its blocking phase ends; the hold is dropped exactly once.
 */
public final class Effect {

    public int id;
    public byte sceneIndex;
    public boolean overlay;
    public boolean blocking;
    public byte speed = 15;
    /** 0 running, 1 holding on screen, 7 end requested (command 98), 8 ending */
    public byte state;
    public boolean finished;
    public short posX;
    public short posY;

    private int type;
    private int color;
    private int color2;
    private int progress;          // 0..256
    private int timer;
    private boolean shook;
    private int[] pixels;

    /** Colours of the battle backdrops 20-28 */
    private static final int[] BATTLE_COLORS = { 0x000000, 0xFFFFFF, 0xFF0000, 0x0000FF, 0xFFFF00,
            0x00FF00, 0xFFFFFF, 0x000000, 0x000000 };

    public Effect(byte sceneIndex, int id, int type, boolean overlay, boolean blocking, int color, int color2) {
        this.sceneIndex = sceneIndex;
        this.id = id;
        this.type = type;
        this.overlay = overlay;
        this.color = color & 0xFFFFFF;
        this.color2 = color2 & 0xFFFFFF;

        // opening, fade from colour and the colour layer start fully covered
        if (type == 1 || type == 3 || type == 4) {
            this.progress = 256;
        }

        if (blocking && Midlet.canvas != null && Midlet.canvas.gameScene != null) {
            this.blocking = true;
            Midlet.canvas.gameScene.blockCount++;
            Midlet.canvas.gameScene.activeCount++;
        }
    }

    /** Drops the script hold if this effect still has it */
    private void releaseHold() {
        if (this.blocking) {
            this.blocking = false;
            if (Midlet.canvas != null && Midlet.canvas.gameScene != null) {
                Midlet.canvas.gameScene.blockCount--;
                Midlet.canvas.gameScene.activeCount--;
            }
        }
    }

    private void end() {
        this.finished = true;
        this.releaseHold();
    }

    /** Lowers progress by step; the effect ends when it reaches 0 */
    private void fadeOut(int step) {
        this.progress -= step;
        if (this.progress <= 0) {
            this.progress = 0;
            this.end();
        }
    }

    public final void update() {
        if (this.finished) {
            this.releaseHold();
            return;
        }
        this.timer++;
        int step = (this.speed + 1) << 1;
        if (this.state == 7) {
            this.state = 8;
        }

        switch (this.type) {
            case 0:
            case 2:
                // close / fade in, then stay until the end is requested
                if (this.state == 8) {
                    this.fadeOut(step);
                } else if (this.state == 0) {
                    this.progress += step;
                    if (this.progress >= 256) {
                        this.progress = 256;
                        this.state = 1;
                        this.releaseHold();
                    }
                }
                break;
            case 1:
            case 3:
                this.fadeOut(step);
                break;
            case 4:
                // a plain layer; an end request fades it out
                if (this.state == 8) {
                    this.fadeOut(step);
                } else {
                    this.releaseHold();
                }
                break;
            case 8:
                // flashes of the second colour, then blinds of the first
                if (this.timer > 8) {
                    this.progress += step;
                    if (this.progress >= 256) {
                        this.progress = 256;
                        this.end();
                    }
                }
                break;
            default:
                if (this.type >= 20 && this.type <= 28) {
                    this.releaseHold();
                    if (this.state == 8) {
                        this.end();
                    } else if (this.type >= 27 && !this.shook && Midlet.canvas != null && Midlet.canvas.gameScene != null) {
                        this.shook = true;
                        Midlet.canvas.gameScene.shaking = true;
                    }
                } else {
                    // unknown type: nothing to show
                    this.end();
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.finished) {
            return;
        }
        switch (this.type) {
            case 0:
            case 1: {
                int h = (160 * this.progress) >> 8;
                g.setColor(this.color);
                g.fillRect(0, 0, 240, h);
                g.fillRect(0, 320 - h, 240, h);
                break;
            }
            case 2:
            case 3:
            case 4:
                this.pixels = fillScreen(g, this.pixels, this.color, this.progress);
                break;
            case 8:
                if (this.timer <= 8) {
                    if ((this.timer & 2) != 0) {
                        g.setColor(this.color2);
                        g.fillRect(0, 0, 240, 320);
                    }
                } else {
                    int h = (40 * this.progress) >> 8;
                    g.setColor(this.color);
                    for (int y = 0; y < 320; y += 40) {
                        g.fillRect(0, y, 240, h);
                    }
                }
                break;
            default:
                if (this.type >= 20 && this.type <= 28 && this.type != 27) {
                    int alpha = 128;
                    if (this.type >= 21 && this.type <= 25) {
                        // pulse 0..127 over 16 ticks
                        alpha = (this.timer << 4) & 255;
                        if (alpha > 127) {
                            alpha = 255 - alpha;
                        }
                    } else if (this.type == 26) {
                        alpha = (this.timer & 2) != 0 ? 200 : 0;
                    }
                    this.pixels = fillScreen(g, this.pixels, BATTLE_COLORS[this.type - 20], alpha);
                }
                break;
        }
    }

    public final void finish() {
        this.finished = true;
        this.releaseHold();
    }

    public final void release() {
        this.releaseHold();
        if (this.shook) {
            this.shook = false;
            if (Midlet.canvas != null && Midlet.canvas.gameScene != null) {
                Midlet.canvas.gameScene.shaking = false;
            }
        }
        this.pixels = null;
    }

    /**
     * Covers the screen with a colour; alpha 0..255 (256 counts as opaque).
     * Translucent fills go through drawRGB with a 240x16 band buffer, which
     * is created when null and returned for reuse.
     */
    static int[] fillScreen(Graphics g, int[] buffer, int rgb, int alpha) {
        if (alpha <= 0) {
            return buffer;
        }
        g.setClip(0, 0, 240, 320);
        if (alpha >= 255) {
            g.setColor(rgb);
            g.fillRect(0, 0, 240, 320);
            return buffer;
        }
        int argb = alpha << 24 | rgb & 0xFFFFFF;
        if (buffer == null) {
            buffer = new int[240 * 16];
        }
        if (buffer[0] != argb) {
            for (int i = buffer.length - 1; i >= 0; i--) {
                buffer[i] = argb;
            }
        }
        for (int y = 0; y < 320; y += 16) {
            g.drawRGB(buffer, 0, 240, 0, y, 240, 16, true);
        }
        return buffer;
    }
}
