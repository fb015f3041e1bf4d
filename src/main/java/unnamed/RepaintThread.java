/*
 * Polls the canvas about every 100 ms while it is alive and repaints whenever it is flagged as
 * needing one.
 */
package unnamed;

final class RepaintThread extends Thread {

	private final GameCanvas game;


	RepaintThread(GameCanvas game) {

		this.game = game;

	}


	public final void run() {

		while (GameCanvas.isAlive(this.game)) {

			// Any exception is swallowed so the polling loop keeps running.
			try {

				if (GameCanvas.needsRepaint(this.game)) {

					this.game.repaint();

					this.game.serviceRepaints();

				}

				sleep(100L);

				yield();

			} catch (Exception ex) {

			}

		}

	}

}
