/*
 * Runs the game's full-screen canvas: a ten-slot scene table, a tick that RefreshTask drives on a
 * timer, a separate repaint thread, and a loading screen shown while a scene switch is in
 * progress. Scene changes enter through setScene or requestScene and go through switchScene.
 * switchScene defers to pendingScene while a tick is running; otherwise it swaps currentScene and
 * starts a SceneLoader. RefreshTask later clears loading and transitionPending once progress
 * passes 100. The static accessors let RefreshTask read and change the private flags, so both
 * classes share this state. state goes from 0 to 1 to 2 during initGame, to 3 when the canvas is
 * hidden while unpaused, and to 4 on the first key after that.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

	/**
	 * Set to this in the constructor; quit goes through it.
	 */
	public GameCanvas self;
	public MidiPlayer music;
	private int keyCode;
	private byte frameCounter = 0;
	/**
	 * -1 means no deferred switch. Otherwise it holds the scene index that RefreshTask passes to
	 * switchScene on its next run.
	 */
	private byte pendingScene = -1;
	private long lastTime;
	private long tickCount;
	private long reportTime;
	
    /**
     * Slot i holds the scene whose index is i, because addScene assigns it that way; null marks a
     * free slot.
     */
    private Scene[] scenes = new Scene[10];

    private Scene currentScene;

	private Scene nextScene = null;
	
	private boolean visible;
	/**
	 * True while RefreshTask ticks the current scene; switchScene stores its target in
	 * pendingScene instead of swapping then.
	 */
	private boolean busy;
	public boolean loading;
	private boolean painting;
	private boolean paused;

	/**
	 * 0 not initialized, 1 initializing, 2 running, 3 suspended by hideNotify with the resume
	 * prompt shown, 4 running again after a key resumed it.
	 */
	private byte state = 0;
	/**
	 * Set by setLoading(true). While it or loading is set, input is ignored and paint draws the
	 * loading screen.
	 */
	private boolean transitionPending;
	private boolean alive = true;
	/**
	 * While this is true, RefreshTask neither repaints nor ends the loading screen.
	 */
	private boolean repaintNeeded;
	/**
	 * Toggled by reloadCurrentScene; while it is true, updateScene skips ticks.
	 */
	private boolean updating;
	public RpgGame gameScene;
	public Level levelScene;
	public BattleScreen battleScene;
	private SplashScreen titleScene;
	public MenuScreen overlay;
	private Effect flashEffect;
	private Sprite loadingSprite;
	
	private Image loadingImage;

	/**
	 * Grows by 3 on each loading-screen paint and is held at 105.
	 */
	public byte progress;
	private byte loadingIndex;
	/**
	 * Per-line x offsets that centre each wrapped line of the chosen tip inside its box.
	 */
	private short[] offsets;
	private boolean loaded;

	private Timer timer;
	private Thread repaintThread = new RepaintThread(this);
	private TimerTask refreshTask = new RefreshTask(this);
	/**
	 * The MIDP constants 0, 0, 8 select the system face, plain style and small size.
	 */
	public static final Font smallFont = Font.getFont(0, 0, 8);

	public GameCanvas() {
		this.self = this;
		for (byte i = 0; i < 10; i++)
			this.scenes[i] = null;
		this.state = 0;
		this.painting = false;
		this.music = new MidiPlayer();
	}

	/**
	 * Stores the scene in the first free slot and sets its index to that slot number, so index and
	 * slot stay equal. When all ten slots are used, the scene is not stored.
	 */
	private void addScene(Scene scene) {
		for (byte i = 0; i < 10; i++)
			if (this.scenes[i] == null) {
				this.scenes[i] = scene;
				this.scenes[i].index = i;
				this.scenes[i].engine = this;
				return;
			}
	}

	private void loadLoadingAssets() {
		if (loadingImage != null) /* already loaded */ return;
		// loaded stays false until every asset below exists, so paint never draws a partly built
		// loading screen.
		this.loaded = false;

		loadingImage = ImageLoader.loadImage("system/25");
		loadingSprite = new Sprite();
		loadingSprite.load("905");
		flashEffect = new Effect((byte)-1, 0, loadingSprite.getPartOffset(0, 0, 0), true, false, 0, 0);

		// Picks a random tip and precomputes its centring offsets. For example, a box width of 100
		// and a line width of 60 give (100 - 60) >> 1 = 20.
		loadingIndex = (byte)GameUtils.randomInt(GameUtils.loadingTips.length);
		String s = GameUtils.loadingTips[loadingIndex];
		short[] r = GameUtils.boxBounds;
		GameUtils.getTileBounds(loadingSprite, 0, 0, r);
		IntList u = GameUtils.computeLineWidths(s, r[2]);
		offsets = new short[u.size];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = (short)(r[2] - u.data[i] >> 1);
		}

		// Restarting at 0 makes the percentage count up again each time these assets are created.
		this.progress = 0;

		this.loaded = true;
	}

	/**
	 * Frees what loadLoadingAssets created. Setting loadingImage back to null lets the next
	 * loadLoadingAssets call rebuild everything. RefreshTask calls this when a transition ends.
	 */
	public final void releaseLoadingAssets() {
		if (loadingImage != null) {
			ImageLoader.releaseImage("system/25");
			loadingImage = null;
		}
		if (loadingSprite != null) {
			loadingSprite.release();
			loadingSprite = null;
		}
		if (flashEffect != null) {
			flashEffect.release();
			flashEffect = null;
		}
		offsets = null;
	}

	/**
	 * The splash screen is shown without the loading screen, so these assets are not loaded for
	 * it.
	 */
	public final void setScene(Scene scene) {
		if (!(scene instanceof SplashScreen)) {
			loadLoadingAssets();
		}
		switchScene(scene.index);
	}

	/**
	 * Does nothing while a switch is already running. During a tick, the index is stored in
	 * pendingScene and replayed by RefreshTask afterwards. Otherwise it sets loading, marks the
	 * target as nextScene, hides the old scene before making the target current, and starts a
	 * SceneLoader.
	 */
	private void switchScene(byte targetIndex) {
		try {
			if (this.loading || transitionPending) {
				return;
			}
			if (this.busy) {
				pendingScene = targetIndex;
				return;
			}
			this.loading = true;
			int sceneSlot = 0;
			for (int i = 0; i < 10; i++) {
				if (this.scenes[i] != null && this.scenes[i].index == targetIndex) {
					sceneSlot = i;
					nextScene = this.scenes[i];
					repaintNeeded = true;
					break;
				}
			}
			if (currentScene != null) {
				currentScene.hide();
				currentScene = null;
				System.gc();
			}
			if (this.scenes[sceneSlot] != null) {
				currentScene = null;
				currentScene = this.scenes[sceneSlot];
			}
			SceneLoader loader = new SceneLoader(this);
			loader.start();
			// Clearing the held key lets keyPressed accept input in the new scene.
			keyCode = 0;
		} catch (Exception ex) {
		}
		System.gc();
	}

	public final void quit() {
		this.self.music.stop();
		Midlet.quit();
	}

	/**
	 * true starts a transition: it loads the loading assets unless nextScene is the splash screen,
	 * then sets repaintNeeded and transitionPending. false only clears repaintNeeded, which lets
	 * RefreshTask end the transition once progress passes 100; it is ignored when no transition is
	 * pending.
	 */
	public final void setLoading(boolean loading) {
		if (loading) {
			if (transitionPending) return;
			if (this.loading || transitionPending) return;
			if (!(nextScene instanceof SplashScreen)) {
				loadLoadingAssets();
			}
			repaintNeeded = true;
			transitionPending = true;
		} else {
			if (!transitionPending) return;
			repaintNeeded = false;
		}
	}

	public final void startLoop() {
		timer = new Timer();
		// The timer first runs RefreshTask after 1 ms and then every 41 ms.
		timer.schedule(refreshTask, 1L, 41L);
		repaintThread.start();
	}

	/**
	 * Cancels the timer and its task, and clears alive, which isAlive reports to other classes.
	 */
	public final void stop() {
		visible = false;
	 
		timer.cancel();
		timer = null;
		
		refreshTask.cancel();
		refreshTask = null;
		
		alive = false;
		repaintThread = null;
		
		music.stop();
		music = null;
	}

	public final void paint(Graphics g) {
		// The painting flag drops reentrant calls. finally resets it even if a scene throws, and
		// RefreshTask skips its run while the flag is set.
		if (painting) return;
		painting = true;
		try {
		g.setFont(smallFont);
		boolean drewLoading = false;
		// A scene is drawn only when no switch is deferred, loading or pending. In state 3 a
		// centred prompt on black replaces the scene.
		if (pendingScene == -1 && !loading && currentScene != null && !transitionPending) {
			if (state == 3) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xFFFFFF);
				g.drawString("按任意键继续", 120, 151, 17);
			} else {
				currentScene.paint(g);
			}
		} else {
			/* loading screen */
			GameCanvas y = this;
			Graphics g2 = g;
			if (y.loadingImage != null && y.loaded) {
				// Each paint adds 3 to progress, while the shown percentage stops at 100. Starting
				// from 0, the 34th paint reaches 102, which lets RefreshTask finish the
				// transition.
				y.progress += 3;
				byte v = y.progress;
				if (y.progress > 100) v = 100;
				byte t = v;
				g2.setClip(0, 0, 240, 320);
				g2.setColor(0);
				g2.fillRect(0, 0, 240, 320);

				GameUtils.drawScene(g2, y.loadingSprite, 0, 3);
				short[] x0 = GameUtils.boxBounds;
				GameUtils.getTileBounds(y.loadingSprite, 0, 0, x0);
				GameUtils.drawFormattedText(g2, GameUtils.loadingTips[y.loadingIndex], x0[0], x0[1], x0[2], x0[3], y.offsets);

				GameUtils.getTileBounds(y.loadingSprite, 0, 1, x0);
				g2.setClip(x0[0], x0[1], x0[2], x0[3]);
				// Tile 1 of the loading sprite holds the percentage, drawn from the tile's
				// horizontal centre.
				int pw = x0[0] + (x0[2] >> 1);
				GameUtils.digitSprite.drawTile(g2, pw, x0[1], 10);
				GameUtils.drawNumber(g2, GameUtils.digitSprite, pw, x0[1], t, false, false);

				GameUtils.getTileBounds(y.loadingSprite, 0, 2, x0);
				// The bar image is drawn in two clipped halves that move apart by t. With a
				// 300-wide image, halfBar is 100, so at t = 50 the left clip is 150 wide and the
				// right half is right-anchored at x0[0] + 250.
				int barW = y.loadingImage.getWidth() - 100;
				int halfBar = barW >> 1;
				g2.setClip(x0[0], x0[1], halfBar + t, x0[3]);
				g2.drawImage(y.loadingImage, x0[0], x0[1], Graphics.LEFT | Graphics.TOP);
				g2.setClip(x0[0] + halfBar + t, x0[1], halfBar, x0[3]);
				g2.drawImage(y.loadingImage, (halfBar << 1) + x0[0] + t, x0[1], Graphics.RIGHT | Graphics.TOP);

				y.flashEffect.paint(g2);
				y.flashEffect.update();

				// Holding progress at 105 keeps this byte far from overflowing while paints
				// continue.
				if (y.progress > 105) y.progress = 105;
				drewLoading = true;
			}
			// Without loaded assets, as during the splash screen, the screen is only cleared to
			// black.
			if (!drewLoading) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}
		}

		} finally {
		painting = false;
		}
	}

	public final int getGameAction(int keyCode) {
		// The soft-key codes -6 and -7 are returned unchanged instead of being mapped to a game
		// action.
		if (keyCode == -7 || keyCode == -6) {
			return keyCode;
		}
		return super.getGameAction(keyCode);
	}

	public final void keyPressed(int keyCode) {
		try {
			// Only one key is tracked at a time: a press is ignored until the previous key is
			// released, and also while the canvas is hidden, loading, transitioning or has a
			// deferred switch.
			if (this.keyCode != 0) return;
			if (!visible) return;
			if (currentScene == null) return;
			if (loading) return;
			if (transitionPending) return;
			if (pendingScene != -1) return;
			this.keyCode = keyCode;
			// While suspended, the first press only resumes the music and moves to state 4; the
			// scene does not see that press.
			if (state == 3) {
				music.resume();
				state = 4;
				return;
			}
			KeyState.setKeyState(keyCode, true);
			currentScene.handleKey(keyCode);

		} catch (Exception ex) {

		}
	}

	public final void keyReleased(int keyCode) {
		try {
			// keyCode is cleared before any check, so every release lets keyPressed accept input
			// again.
			this.keyCode = 0;
			if (!visible) return;
			if (currentScene == null) return;
			if (pendingScene != -1) return;
			if (transitionPending) return;
			if (state != 3) {
				KeyState.setKeyState(keyCode, false);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * When the canvas is hidden while not paused, it enters state 3, which stops ticks and shows
	 * the prompt, and it releases the music. A key still held is passed to keyReleased, which
	 * clears keyCode.
	 */
	public final void hideNotify() {
		if (!visible) return;
		visible = false;
		KeyState.clearKeys();
		if (!paused) {
			state = 3;
			if (music != null) music.release();
		}
		if (this.keyCode != 0) this.keyReleased(this.keyCode);
	}

	public final void showNotify() {
		if (visible) return;
		visible = true;
		KeyState.clearKeys();
		this.keyCode = 0;
	}

	public final void setPaused(boolean paused) {
		if (this.paused == paused) return;
		this.paused = paused;
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * These static accessors let RefreshTask read and change this canvas's private state; each
	 * setter returns the value it stored.
	 */
	static Scene setNextScene(GameCanvas gc, Scene next) {
		gc.nextScene = next;
		return next;
	}

	static Scene getCurrentScene(GameCanvas gc) {
		return gc.currentScene;
	}

	static byte clearPendingScene(GameCanvas gc) {
		gc.pendingScene = -1;
		return -1;
	}

	static boolean clearRepaintNeeded(GameCanvas gc) {
		gc.repaintNeeded = false;
		return false;
	}

	static boolean isAlive(GameCanvas gc) {
		return gc.alive;
	}

	static boolean needsRepaint(GameCanvas gc) {
		return gc.repaintNeeded;
	}

	static byte getState(GameCanvas gc) {
		return gc.state;
	}

	static byte setState(GameCanvas gc, byte v) {
		gc.state = v;
		return v;
	}

	/**
	 * Registers the game scene in slot 0 and the title scene in slot 1, reads /bin/cfg.par field
	 * by field, then shows the title scene. The reads must follow the file's layout exactly.
	 * Values read into unused locals still advance the stream, so later fields stay aligned.
	 */
	static void initGame(GameCanvas gc) {
		gc.titleScene = new SplashScreen();
		gc.gameScene = new RpgGame();
		gc.titleScene.engine = gc;
		gc.gameScene.engine = gc;
		gc.addScene(gc.gameScene);
		gc.addScene(gc.titleScene);
		ImageLoader.init();
		GameUtils.openResource("/bin/cfg.par");
		/* byte block */
		GameUtils.defaultDialogTimeout = GameUtils.readByte();
		byte t1 = GameUtils.readByte();
		byte t2 = GameUtils.readByte();
		GameUtils.partyDefeatEvent = GameUtils.readByte();
		GameUtils.specialAttackEvent = GameUtils.readByte();
		GameUtils.insufficientFundsEvent = GameUtils.readByte();
		GameUtils.enemyHitFormula = GameUtils.readByte();
		GameUtils.partyHitFormula = GameUtils.readByte();
		byte t4 = GameUtils.readByte();
		byte t5 = GameUtils.readByte();
		GameUtils.openingEffectType = GameUtils.readByte();
		GameUtils.lastTime = GameUtils.readByte();
		GameUtils.enemyDamageFormula = GameUtils.readByte();
		GameUtils.partyDamageFormula = GameUtils.readByte();
		GameUtils.enemyCritFormula = GameUtils.readByte();
		GameUtils.partyCritFormula = GameUtils.readByte();
		GameUtils.defaultActorSpeed = GameUtils.readByte();
		GameUtils.defaultWanderRadius = GameUtils.readByte();
		byte t6 = GameUtils.readByte();

		/* short block */
		GameUtils.frameX = GameUtils.readShort();
		GameUtils.frameY = GameUtils.readShort();
		GameUtils.scrollX = GameUtils.readShort();
		GameUtils.scrollY = GameUtils.readShort();
		GameUtils.cursorX = GameUtils.readShort();
		GameUtils.cursorY = GameUtils.readShort();
		GameUtils.targetX = GameUtils.readShort();
		GameUtils.targetY = GameUtils.readShort();

		/* strings */
		int count = GameUtils.readByte();
		GameUtils.formulaTable = new String[count];
		for (int i = 0; i < count; i++) {
			GameUtils.formulaTable[i] = GameUtils.readUtf();
		}
		GameUtils.highlightColor = GameUtils.readInt();
		GameUtils.defaultTextColor = GameUtils.readInt();
		GameUtils.shadowColor = GameUtils.readInt();

		/* skip */
		int skip1 = GameUtils.readInt();
		int skip2 = GameUtils.readInt();

		// Exactly ten colour ints follow, with no count before them.
		for (int i = 0; i < 10; i++) {
			GameUtils.digitColors[i] = GameUtils.readInt();
		}

		GameUtils.skillSlotCount = GameUtils.readByte();
		GameUtils.stringTable = new String[GameUtils.skillSlotCount];
		for (int i = 0; i < GameUtils.skillSlotCount; i++) {
			GameUtils.stringTable[i] = GameUtils.readUtf();
		}

		/* more byte block */
		byte m1 = GameUtils.readByte();
		byte m2 = GameUtils.readByte();
		byte m3 = GameUtils.readByte();
		byte m4 = GameUtils.readByte();

		// Each row of spriteIdTable starts with an image id, followed by the sprite ids that use
		// that image; Sprite.load searches it this way. A count of 0 leaves the table as it was.
		byte gLen = GameUtils.readByte();
		if (gLen != 0) {
			GameUtils.spriteIdTable = new short[gLen][];
			for (int i = 0; i < gLen; i++) {
				int tLen = GameUtils.readByte();
				GameUtils.spriteIdTable[i] = new short[tLen];
				for (int j = 0; j < tLen; j++) {
					GameUtils.spriteIdTable[i][j] = GameUtils.readShort();
				}
			}
		}

		int n2 = GameUtils.readByte();
		String[] p = GameUtils.loadingTips = new String[n2];
		for (int i = 0; i < n2; i++) {
			p[i] = GameUtils.readUtf();
		}

		// levelUpGains rows hold 8 bytes each, and levelUpRewards rows hold 3 shorts each.
		n2 = GameUtils.readByte();
		byte n3 = 8;
		byte[][] s = GameUtils.levelUpGains = new byte[n2][];
		for (int i = 0; i < n2; i++) {
			s[i] = new byte[n3];
			byte[] t = s[i];
			for (int j = 0; j < n3; j++) {
				t[j] = GameUtils.readByte();
			}
		}

		n2 = GameUtils.readByte();
		n3 = 3;
		short[][] ps = GameUtils.levelUpRewards = new short[n2][];
		for (int i = 0; i < n2; i++) {
			ps[i] = new short[n3];
			short[] ds = ps[i];
			for (int j = 0; j < n3; j++) {
				ds[j] = GameUtils.readShort();
			}
		}

		n2 = GameUtils.readByte();
		String[] ss = GameUtils.scriptTable = new String[n2];
		for (int i = 0; i < n2; i++) {
			String strloop = GameUtils.readUtf();
			ss[i] = strloop;
		}

		// The count is in groups of six, so a count of 4 reads 24 shorts.
		n2 = GameUtils.readByte() * 6;
		short[] ip = GameUtils.idList = new short[n2];
		for (int i = 0; i < n2; i++) {
			ip[i] = GameUtils.readShort();
		}

		GameUtils.closeResource();
		GameUtils.initSprites();

		gc.setScene(gc.titleScene);
	}

	static boolean isVisible(GameCanvas gc) {
		return gc.visible;
	}

	static boolean isPainting(GameCanvas gc) {
		return gc.painting;
	}

	static boolean isTransitionPending(GameCanvas gc) {
		return gc.transitionPending;
	}

	static Scene getNextScene(GameCanvas gc) {
		return gc.nextScene;
	}

	static boolean clearTransitionPending(GameCanvas gc) {
		gc.transitionPending = false;
		return false;
	}

	static byte getPendingScene(GameCanvas gc) {
		return gc.pendingScene;
	}

	static void requestScene(GameCanvas gc, byte scene) {
		gc.switchScene(scene);
	}

	static boolean setBusy(GameCanvas gc, boolean busy) {
		gc.busy = busy;
		return busy;
	}

	static long setLastTime(GameCanvas gc, long v) {
		gc.lastTime = v;
		return v;
	}

	static void updateScene(GameCanvas gc) {
		// Ticks are skipped while suspended or while a reload is in progress. Exceptions from the
		// scene are swallowed so the timer keeps running.
		try {
			if (gc.currentScene == null || gc.updating) return;
			if (gc.state == 3) return;
			gc.currentScene.tick();
		} catch (Exception ex) {
		}
	}

	/**
	 * tickCount counts ticks since the last one-second report, and frameCounter counts those
	 * reports.
	 */
	static long nextTick(GameCanvas gc) {
		return gc.tickCount++;
	}

	static long getLastTime(GameCanvas gc) {
		return gc.lastTime;
	}

	static long getReportTime(GameCanvas gc) {
		return gc.reportTime;
	}

	static long resetTicks(GameCanvas gc) {
		gc.tickCount = 0L;
		return 0L;
	}

	static long setReportTime(GameCanvas gc, long v) {
		gc.reportTime = v;
		return v;
	}

	static byte nextFrame(GameCanvas gc) {
		return gc.frameCounter++;
	}

	static boolean isUpdating(GameCanvas gc) {
		return gc.updating;
	}

	/**
	 * Runs in two calls. The first call sets updating and returns, which pauses ticks. RefreshTask
	 * sees updating after its tick and calls again; that call clears the flag, removes and hides
	 * the old game scene, resets the switch state, then adds and shows a new RpgGame.
	 */
	public final void reloadCurrentScene() {
		this.updating = !this.updating;
		if (this.updating) return;

		try {
			// remove the current game scene from its slot
			try {
				byte index = this.gameScene.index;
				if (index <= this.scenes.length) {
					int slot;
					for (slot = 0; slot < 10 && (this.scenes[slot] == null || this.scenes[slot].index != index); slot++) {
					}
					if (this.scenes[slot] != null) {
						this.scenes[slot].hide();
						this.scenes[slot] = null;
						System.gc();
					}
				}
			} catch (Exception ex) {
			}
			this.currentScene = null;
			this.pendingScene = -1;
			this.busy = false;
			this.loading = false;
			this.nextScene = null;
			System.gc();

			this.gameScene = new RpgGame();
			this.addScene(this.gameScene);
			// setScene shows the loading screen here because RpgGame is not a SplashScreen.
			this.setScene(this.gameScene);
		} catch (Exception ex) {
			return;
		}
	}
}
