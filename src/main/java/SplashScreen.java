/*
 * Shows a chain of full-screen splash pages, each building the next one in goNext: operator, then
 * studio, then logo, then MainMenu. The operator and studio pages hand themselves to a
 * GameTimerTask on a 2-second Timer. The logo page runs a thread that toggles a key prompt every
 * 500 ms and advances on a key press. Start-sound playback runs across the chain through the
 * shared session: the operator page starts it, studio and logo resume it, and leaving the logo
 * stops it. The thanks page draws text, waits 5 seconds on its own thread and then quits the
 * MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends FullCanvas implements ScreenHandler, Runnable {

	public static final byte TYPE_OPERATOR = 0;
	public static final byte TYPE_STUDIO = 1;
	public static final byte TYPE_LOGO = 2;
	public static final byte TYPE_THANKS = 3;

	private Image image;
	private Timer timer;
	private byte screenType;
	private volatile boolean running;
	private boolean animating;
	private boolean blink;

	public SplashScreen(byte splashType) {
		super();
		screenType = splashType;
		if (screenType == TYPE_OPERATOR) {
			BMJMIDlet.session.playStart();
			image = GameHelper.loadImage("/cmcc.png");
		} else if (screenType == TYPE_THANKS) {
			running = false;
		} else {
			BMJMIDlet.session.resumeStart();
			if (screenType == TYPE_STUDIO) {
				image = GameHelper.loadImage("/digifish.png");
			} else if (screenType == TYPE_LOGO) {
				image = GameHelper.loadImage("/logo.png");
			}
		}
		// Logo and thanks pages run their own thread; the other two rely on the timer, which
		// goNext cancels before switching.
		if (screenType == TYPE_LOGO || screenType == TYPE_THANKS) {
			animating = true;
			new Thread(this).start();
		} else {
			timer = new Timer();
			timer.schedule(new GameTimerTask(this), 2000L);
		}
	}

	/**
	 * The thanks page draws five lines of fixed text 20 pixels apart on white. The other pages
	 * fill a background colour, centre their image, and on the logo page add the blinking prompt
	 * only on alternate frames.
	 */
	public void paint(Graphics graphics) {
		if (screenType == TYPE_THANKS) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(0x000000);
			graphics.drawString("感谢使用星河湾", 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("产品! 请访问", 0, 20, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("www.xinghewan.example", 0, 40, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString("加入星河湾社区获", 0, 60, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString("得更多娱乐!", 0, 80, Graphics.TOP | Graphics.LEFT);
		} else {
			if (screenType == TYPE_OPERATOR) {
				graphics.setColor(35, 31, 32);
			} else if (screenType == TYPE_STUDIO) {
				graphics.setColor(35, 31, 32);
			} else {
				graphics.setColor(0xFFFFFF);
			}
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(image, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			if (screenType == TYPE_LOGO && blink) {
				graphics.setColor(0xFFFFFF);
				graphics.drawString("按任意键开始", getWidth() / 2, 1, Graphics.TOP
						| Graphics.HCENTER);
			}
		}
	}

	/**
	 * Any key stops the blink loop. Only logo and thanks pages react further; on operator and
	 * studio pages a key press does nothing else.
	 */
	protected void keyPressed(int keyCode) {
		animating = false;
		if (screenType == TYPE_LOGO) {
			goNext();
		} else if (screenType == TYPE_THANKS) {
			running = true;
			BMJMIDlet.instance.quit();
		}
	}

	/**
	 * Blink loop: each half second it flips blink and forces a synchronous repaint, until
	 * keyPressed or goNext clears animating. The thanks path simulates a key press after 5
	 * seconds, which reaches quit.
	 */
	public void run() {
		if (screenType != TYPE_THANKS) {
			while (animating) {
				blink = !blink;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
			keyPressed(0);
		}
	}

	public void goNext() {
		if (screenType == TYPE_OPERATOR) {
			timer.cancel();
			Display.getDisplay(BMJMIDlet.instance).setCurrent(
					new SplashScreen(TYPE_STUDIO));
		} else if (screenType == TYPE_STUDIO) {
			timer.cancel();
			Display.getDisplay(BMJMIDlet.instance).setCurrent(
					new SplashScreen(TYPE_LOGO));
		} else if (screenType == TYPE_LOGO) {
			animating = false;
			BMJMIDlet.session.stopStart(0);
			Display.getDisplay(BMJMIDlet.instance).setCurrent(new MainMenu());
		}
	}

}
