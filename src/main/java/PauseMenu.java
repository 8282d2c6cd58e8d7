/*
 * Shows the pause list with resume, settings and main menu entries. The screen given to the second
 * constructor is where resume returns and what the settings form receives. The no-argument form
 * leaves it null, so resume then does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PauseMenu extends List implements CommandListener {

	private final Command okCommand = new Command("确定", Command.OK, 1);
	private Displayable returnTo;

	private static final String[] items = {
		"继续游戏", //0
		"设置", //1
		"主目录" //2
	};

	public PauseMenu() {
		super("暂停", IMPLICIT);
		for (int i = 0; i < items.length; i++) {
			append(items[i], null);
		}
		addCommand(okCommand);
		setCommandListener(this);
	}

	public PauseMenu(Displayable d) {
		super("暂停", IMPLICIT);

		this.returnTo = d;
		for (int i = 0; i < items.length; i++) {
			append(items[i], null);
		}
		addCommand(okCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		switch (this.getSelectedIndex()) {
			case 0:
				if (returnTo != null) {
					Display.getDisplay(BMJMIDlet.instance).setCurrent(returnTo);
				}
				break;
			case 1:
				Display.getDisplay(BMJMIDlet.instance).setCurrent(new InfoForm(returnTo));
				break;
			case 2:
				Display.getDisplay(BMJMIDlet.instance).setCurrent(new MainMenu());
				break;
		}

		// Cleared after every choice, so once an item is chosen this menu can no longer resume.
		returnTo = null;
	}

}
