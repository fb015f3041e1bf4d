/*
 * Shows the canvas's current scene on this thread, first recording it as the next scene.
 */
package unnamed;

final class SceneLoader extends Thread {

	private final GameCanvas game;


	SceneLoader(GameCanvas game) {

		this.game = game;
	}


	public final void run() {

		GameCanvas.setNextScene(this.game, GameCanvas.getCurrentScene(this.game));

		GameCanvas.getCurrentScene(this.game).show();

		// These are cleared only after show() returns.
		GameCanvas.clearPendingScene(this.game);

		GameCanvas.clearRepaintNeeded(this.game);

	}

}
