package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

	@Test
	public void bootsToTitleMenu() {
		GameDriver.boot();
		GameDriver.waitFor("the title menu", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.scene() != null && GameDriver.scene() == GameDriver.canvas.overlay;
			}
		});
		assertTrue(GameDriver.scene() == GameDriver.canvas.overlay);
	}
}
