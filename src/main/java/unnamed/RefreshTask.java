/*
 * Timer callback that drives the game. Its first run initializes the game. Later runs finish
 * loading transitions, replay deferred scene switches, tick the current scene, request a repaint,
 * and keep a once-per-second tick counter.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

	private final GameCanvas game;


	RefreshTask(GameCanvas game) {

		this.game = game;

	}


	public final void run() {

		try {

			// Initialization runs on the timer thread. State 1 during it makes overlapping runs do
			// nothing.
			if (GameCanvas.getState(this.game) == 0) {

				GameCanvas.setState(this.game, (byte) 1);

				GameCanvas.initGame(this.game);

				GameCanvas.setState(this.game, (byte) 2);

				return;

			}


			if (GameCanvas.getState(this.game) == 2 || GameCanvas.getState(this.game) == 4 || GameCanvas.getState(this.game) == 3) {

				if (!GameCanvas.isVisible(this.game)) {

					return;

				}


				if (GameCanvas.isPainting(this.game)) {

					return;

				}


				if (this.game.loading || GameCanvas.isTransitionPending(this.game)) {

					// A transition ends once nothing blocks repainting and the bar has passed 100,
					// or straight away for the splash screen.
					if (!GameCanvas.needsRepaint(this.game) && (this.game.progress > 100 || GameCanvas.getNextScene(this.game) instanceof SplashScreen)) {

						this.game.loading = false;

						GameCanvas.clearTransitionPending(this.game);

						this.game.releaseLoadingAssets();

						GameCanvas.setNextScene(this.game, null);

					}

				}


				if (GameCanvas.getCurrentScene(this.game) == null || this.game.loading || GameCanvas.isTransitionPending(this.game) || GameCanvas.getState(this.game) == 3) {

					if (!GameCanvas.needsRepaint(this.game)) {

						this.game.repaint();

						this.game.serviceRepaints();

					}


					return;

				}


				if (GameCanvas.getPendingScene(this.game) != -1) {

					GameCanvas.requestScene(this.game, GameCanvas.getPendingScene(this.game));

					GameCanvas.clearPendingScene(this.game);

					return;
				}


				// busy makes switchScene calls made inside the tick defer to pendingScene.
				GameCanvas.setBusy(this.game, true);

				GameCanvas.setLastTime(this.game, System.currentTimeMillis());

				GameCanvas.updateScene(this.game);


				if (!GameCanvas.needsRepaint(this.game)) {

					this.game.repaint();

					this.game.serviceRepaints();

				}


				GameCanvas.setBusy(this.game, false);

				GameCanvas.nextTick(this.game);


				if (GameCanvas.getLastTime(this.game) - GameCanvas.getReportTime(this.game) > 1000L) {

					GameCanvas.resetTicks(this.game);

					GameCanvas.setReportTime(this.game, GameCanvas.getLastTime(this.game));

					GameCanvas.nextFrame(this.game);

				}


				// Second call of the reloadCurrentScene handshake, made after the tick.
				if (GameCanvas.isUpdating(this.game)) {

					this.game.reloadCurrentScene();

				}

			}

		} catch (Exception ex) {

		}

	}

}
