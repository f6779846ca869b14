/*
 * Entry point that keeps itself, its Display, a worker thread and the single MainCanvas in static
 * fields. The first startApp starts a thread whose run creates and shows the canvas, then blocks
 * in runLoop. When that loop returns or throws, quit stops the engine, frees resources and
 * notifies the platform. Later startApp calls only re-show the canvas, and pauseApp forwards to
 * hideNotify.
 */
package game.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.game.Engine;
import app.game.MainCanvas;

public class Mid extends MIDlet implements Runnable {

	public static Mid instance;
	public static Display display;
	public static Thread thread;
	public static MainCanvas gameCanvas;

	public void startApp() {
		// A null instance marks the first start, so resuming does not start a second thread.
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(instance);
			thread = new Thread(this);
			thread.start();
		}
		if (gameCanvas != null) {
			display.setCurrent(gameCanvas);
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		try {
			Engine.stop();
			Engine.freeResources();
			if (gameCanvas != null) {
				gameCanvas.unloadMenu();
				gameCanvas = null;
			}
		} catch (RuntimeException ignore) {
		}
	}

	public final void quit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		instance = null;
	}

	public void pauseApp() {
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
	}

	public void run() {
		if (gameCanvas == null) {
			gameCanvas = new MainCanvas();
			Mid.display.setCurrent(gameCanvas);
		}
		try {
			gameCanvas.runLoop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		quit();
	}
}
