package selritia;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SelriTiaMidlet in MicroEmulator headless and plays the PetCanvas it made. While a test
 * steps the game, a task on the display's event thread blocks, so the game loop waits in its
 * serviceRepaints and the test runs the loop's own steps itself, painting each frame.
 */
public abstract class GameTest {
	static final int[] ACTION_SCREENS = {4, 14, 6, 10, 8, 5, 7, 9};
	SelriTiaMidlet midlet;
	PetCanvas game;
	Pet pet;
	Semaphore gate;
	Image frame;

	@Before
	public void startGame() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "selritia.SelriTiaMidlet"});
		this.midlet = (SelriTiaMidlet) MIDletBridge.getCurrentMIDlet();
		this.game = this.midlet.canvas;
		this.pet = this.game.pet;
		this.frame = Image.createImage(176, 220);
		this.hold();
	}

	void hold() throws InterruptedException {
		while (this.midlet.display.getCurrent() != this.game) {
			Thread.sleep(10);
		}
		final CountDownLatch blocked = new CountDownLatch(1);
		final Semaphore gate = this.gate = new Semaphore(0);
		this.midlet.display.callSerially(new Runnable() {
			public void run() {
				blocked.countDown();
				gate.acquireUninterruptibly();
			}
		});
		blocked.await();
		for (int seen = 0; seen < 2; ) {
			Thread.sleep(50);
			seen = this.game.gameThread.getState() == Thread.State.WAITING ? seen + 1 : 0;
		}
	}

	void release() {
		this.gate.release();
	}

	void tick() {
		this.game.shiftKeyState();
		this.game.update();
		this.game.paint(this.frame.getGraphics());
	}

	void ticks(int count) {
		for (int i = 0; i < count; ++i) {
			this.tick();
		}
	}

	void press(int key) {
		this.game.keyPressed(key);
		this.game.keyReleased(key);
		this.tick();
	}

	void toTitleMenu() {
		while (this.game.screen != 2) {
			this.tick();
		}
		this.press(PetCanvas.KEY_FIRE);
	}

	void newGame() {
		this.toTitleMenu();
		this.press(PetCanvas.KEY_FIRE);
		this.press(PetCanvas.KEY_FIRE);
		this.tick();
	}

	/** Moves the action bar to the action and opens its screen through the loading screen. */
	void openAction(int action) {
		while (PetCanvas.menuCursor != action) {
			this.press(PetCanvas.KEY_RIGHT);
		}
		this.press(PetCanvas.KEY_FIRE);
		this.tick();
	}

	static Random fixed(final int value) {
		return new Random() {
			public int nextInt() {
				return value;
			}
		};
	}
}
