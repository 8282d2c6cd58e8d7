/*
 * Shows the main menu as an implicit list and turns each choice into a screen change. The entries
 * depend on whether storage holds a CONTINUE value. With one, a continue entry sits at index 1;
 * without one, that entry is left out and commandAction shifts the selected index so one switch
 * serves both lists. Start and continue hand control to GameCanvas.instance, other entries open
 * forms or canvases, and the back command goes to the thanks splash screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
    // The Select command
    private final Command selectCommand = new Command("选择", Command.OK, 1),
    // The Exit command
    exitCommand = new Command("退出", Command.BACK, 1);

    /**
     * The two lists differ only by the continue entry at index 1 of the full list, and the switch
     * in commandAction is numbered on the full list.
     */
    private static final String[] fullMenuItems = { "开始游戏", "继续游戏", "设置", "最高分数", "帮助", "关于", "退出" },
    reducedMenuItems = { "开始游戏", "设置", "最高分数", "帮助", "关于", "退出" };

    public MainMenu() {
        super("目录", IMPLICIT);
        String gameState = BMJMIDlet.storage.getValue("CONTINUE");
        if (gameState == null)
            for (int count = 0; count < reducedMenuItems.length; count++)
                append(reducedMenuItems[count], null);
        else
            for (int count = 0; count < fullMenuItems.length; count++)
                append(fullMenuItems[count], null);

        addCommand(selectCommand);
        addCommand(exitCommand);

        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable display) {
        // An IMPLICIT list sends List.SELECT_COMMAND when an entry is activated, so it is handled
        // like selectCommand.
        if (selectCommand == command || List.SELECT_COMMAND == command) {
            int menuItem = getSelectedIndex();
            // Without a saved game the "continue" entry is missing
            if (BMJMIDlet.storage.getValue("CONTINUE") == null && menuItem > 0)
                menuItem++;

            // With no save, the reduced list's settings entry is at index 1. It is shifted to 2
            // and reaches the settings case.
            switch (menuItem) {
            case 0: // Start
                GameCanvas.instance.setState(GameCanvas.STATE_DEAL);
                Display.getDisplay(BMJMIDlet.instance).setCurrent(GameCanvas.instance);
                break;
            case 1: // Continue
                String data = BMJMIDlet.storage.getValue("CONTINUE");
                // The stored value must parse as a decimal byte, or Byte.parseByte throws
                // NumberFormatException. Without a value, the current TableCanvas.stage is kept.
                if (data != null)
                	TableCanvas.stage = Byte.parseByte(data);

                // Stage 0 starts a new game through state 10, as "start" does.
                if (TableCanvas.stage == 0) {
                    GameCanvas.instance.setState(GameCanvas.STATE_DEAL);
                    Display.getDisplay(BMJMIDlet.instance).setCurrent(GameCanvas.instance);
                } else {
                    // A nonzero stage resumes through startGame with 1 instead of a fresh deal.
                    GameCanvas.instance.startGame((byte) 1);
                    Display.getDisplay(BMJMIDlet.instance).setCurrent(GameCanvas.instance);
                }

                break;
            case 2: // Settings
                Display.getDisplay(BMJMIDlet.instance).setCurrent(new InfoForm(this));
                break;
            case 3: // Highscores
                Display.getDisplay(BMJMIDlet.instance).setCurrent(new HighScoreCanvas());
                break;
            case 4: // Help
                Display.getDisplay(BMJMIDlet.instance).setCurrent(new InfoForm(InfoForm.MODE_HELP));
                break;
            case 5: // About
                Display.getDisplay(BMJMIDlet.instance).setCurrent(new InfoForm(InfoForm.MODE_ABOUT));
                break;
            case 6: // Exit
                Display.getDisplay(BMJMIDlet.instance).setCurrent(new SplashScreen(SplashScreen.TYPE_THANKS));
                break;
            }
        } else
            Display.getDisplay(BMJMIDlet.instance).setCurrent(new SplashScreen(SplashScreen.TYPE_THANKS));
    }
}
