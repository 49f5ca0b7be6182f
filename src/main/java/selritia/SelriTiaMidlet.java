package selritia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SelriTiaMidlet extends MIDlet {
	Display display;
	PetCanvas canvas;

	/**
	 * Builds the one canvas and starts its loop on the first call; a call after pauseApp keeps
	 * both.
	 */
	protected void startApp() {
		if (this.canvas == null) {
			this.display = Display.getDisplay(this);
			this.canvas = new PetCanvas(this);
			this.showGame();
			this.canvas.startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void showGame() {
		this.display.setCurrent(this.canvas);
	}

	void quit() {
		this.notifyDestroyed();
	}
}
