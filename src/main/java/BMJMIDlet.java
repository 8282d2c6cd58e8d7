/*
 * Boots the game. The constructor stores the MIDlet in a static field, then loads the saved
 * settings and scores or seeds them. It reads the sound, help and vibration switches into
 * GameHelper, builds the shared session and GameCanvas, and starts a background thread. startApp
 * then shows the splash screen, and quit or destroyApp clear the running flag so that thread's
 * loop ends.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BMJMIDlet extends MIDlet implements Runnable {

	public static BMJMIDlet instance;
	public static GameHelper storage;
	public static GameHelper session;
	private boolean running;
	private Alert alert;

	public BMJMIDlet() {
		// Set first, since other screens reach the display through BMJMIDlet.instance.
		instance = this;
		alert = null;

		// 游戏设置和初始化
		storage = GameHelper.openValid("BMahjongg");

		// 取游戏存档
		String value = storage.getValue("WIND");
		// Defaults are written only when no WIND entry exists, so an existing save is kept; save
		// persists them at once.
		if (value == null || value.equals("")) {
			storage.putValue("WIND", "0");
			storage.putValue("BANKER", "HUMAN");
			storage.putValue("HUMAN_SCORE", "10");
			storage.putValue("HANDHELD_SCORE1", "2000");
			storage.putValue("HANDHELD_SCORE2", "2000");
			storage.putValue("HANDHELD_SCORE3", "2000");
			storage.save();
		}

		// 取得音效设置
		value = storage.getValue("SOUND");
		// enabled if undefined
		GameHelper.soundEnabled = (value == null || value.equals("true"));

		// 取得辅助信息设置
		value = storage.getValue("HELP");
		// enabled if undefined
		GameHelper.helpEnabled = (value == null || value.equals("true"));

		// 取得振动设置
		value = storage.getValue("VIBRATION");
		// enabled if undefined
		GameHelper.vibrationEnabled = (value == null || value.equals("true"));

		// 启动游戏
		session = new GameHelper(GameHelper.MODE_ON);
		GameCanvas.instance = new GameCanvas();
		// Must be true before the thread starts, or the loop would end on its first check.
		running = true;
		new Thread(this).start();
	}

	protected void startApp() throws MIDletStateChangeException {
		Display.getDisplay(instance).setCurrent(new SplashScreen(SplashScreen.TYPE_OPERATOR));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The thread sees the cleared flag on its next check after the one-second sleep.
		running = false;
	}

	public void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void run() {
		// keeps the backlight on while running
		while (running) {
			DeviceControl.setLights(0, 100);
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

}
