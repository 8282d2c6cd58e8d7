/*
 * Builds a Form that shows help text, publisher details or a settings checklist, depending on
 * which constructor and mode are used, and handles its single command. The byte-mode constructor
 * fills in static text, and its command opens a new MainMenu. The Displayable constructor builds a
 * three-option multiple-choice group from GameHelper's sound, help and vibration flags. Its
 * command copies the choices back into those flags, writes them to BMJMIDlet.storage, saves, and
 * returns to the screen that opened the form.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// 信息表单
public class InfoForm extends Form implements CommandListener {
    
    // 帮助模式
    public static final byte MODE_HELP     = 0;
    
    // 关于模式
    public static final byte MODE_ABOUT    = 1;
    
    // 设置模式
    public static final byte MODE_SETTINGS = 2;
    
    /**
     * Decides the title in the byte-mode constructor and the branch taken in commandAction.
     */
    private byte mode;
    private final Command exitCommand = new Command("退出", Command.BACK, 1);
    /**
     * Screen shown again once settings are confirmed; only the settings constructor sets it.
     */
    private Displayable returnTo;
    /**
     * Positions 0, 1 and 2 match the indices used to set and read sound, help and vibration.
     */
    private String []optionLabels;
    private boolean optionsPending;

    // 构造器
    InfoForm(byte mode) {
        // The title is picked inline because super must be the constructor's first statement. Any
        // mode other than help or settings gets the about title.
        super(
            (mode == MODE_HELP)? 
                "帮助" : ((mode == MODE_SETTINGS)? "设置" : "关于")
        );
        
        this.mode = mode;
    
        // 根据模式实例化表单
        switch (mode) {
            // 帮助表单
            case MODE_HELP:
                this.append(new StringItem("", "游戏描述:\n"));
                this.append(new StringItem(
                    "", "麻将王的游戏目的是要在雀局中击败其余三人。\n"
                ));
                this.append(new StringItem("", "游戏使用规则:"));
                this.append(new StringItem(
                    "", "每一局开始时，玩家有10分作为底分，其余玩家各有二千分作" +
                        "为底分。当你吃糊后，你可从其余三家取得分数，每翻一百分。" +
                        "只要令其中一家的分数扣至零，即可过关。但若相反是你的分数被扣至零" +
                        "，游戏便结束，要注意一翻或以上才可吃糊。当游戏结束后，" +
                        "玩家，上家，下家和对家的分数及翻数会显示在屏幕上。\n"
                ));
                this.append(new StringItem("", "\n游戏操作方法:"));
                this.append(new StringItem(
                    "", 
                    "数字键2 - 上/碰/杠\n" +
                    "数字键5 - 摸牌/打牌/确定\n" +
                    "数字键4/功能键左 - 向左移动\n" +
                    "数字键6/功能键右 - 向右移动\n" +
                    "数字键8 - 取消\n" +
                    "#键 - 显示桌面上所有打出的麻将/继续游戏\n" +
                    "\n"
                ));
                this.append(new StringItem("", "示例发行公司"));
                this.append(new StringItem("", "客服电话 000－00000000"));
                this.append(new StringItem("", "客服邮件 help@publisher.example"));
                break;

            // 关于表单
            case MODE_ABOUT:
                this.append(new StringItem(
                    "", "发行:示例发行公司\n"
                ));
                this.append(new StringItem("", "www.publisher.example\n"));
                this.append(new StringItem("", "制作:示例开发工作室\n"));
                this.append(new StringItem("", "www.developer.example\n"));
                break;
        }
        
        this.addCommand(exitCommand);
        this.setCommandListener(this);
    }
    
    // 构造器
    public InfoForm(Displayable returnTo) {
        super("设置");
        mode = MODE_SETTINGS;
        this.returnTo = returnTo;
        
        optionLabels = new String []{"音效", "辅助", "震动"};
        
        // 设置项
        this.append(new ChoiceGroup("", ChoiceGroup.MULTIPLE, optionLabels, null));
        ((ChoiceGroup)this.get(0)).setSelectedIndex(0, GameHelper.soundEnabled     );
        ((ChoiceGroup)this.get(0)).setSelectedIndex(1, GameHelper.helpEnabled);
        ((ChoiceGroup)this.get(0)).setSelectedIndex(2, GameHelper.vibrationEnabled );
        
        this.addCommand( new Command( "确定", Command.BACK, 1 ) );
        this.setCommandListener(this);
    }

    // 操作命令
    public void commandAction(Command c, Displayable d) {
        // 对于设置表单,保存设置
        if (mode == MODE_SETTINGS) {
            // Flags are read back by the same indices they were set with in the constructor, then
            // persisted before the form is left.
            GameHelper.soundEnabled      = ((ChoiceGroup)this.get(0)).isSelected(0);
            GameHelper.helpEnabled   = ((ChoiceGroup)this.get(0)).isSelected(1);
            GameHelper.vibrationEnabled  = ((ChoiceGroup)this.get(0)).isSelected(2);

            // Booleans are stored as the strings "true" or "false".
            BMJMIDlet.storage.putValue("SOUND",      GameHelper.soundEnabled + "");
            BMJMIDlet.storage.putValue("HELP",    GameHelper.helpEnabled + "");
            BMJMIDlet.storage.putValue("VIBRATION",  GameHelper.vibrationEnabled + "");
            BMJMIDlet.storage.save();
            
            // The display switches back before returnTo is cleared, so the previous screen appears
            // and the form no longer holds it.
            Display.getDisplay(BMJMIDlet.instance).setCurrent(returnTo);
            returnTo = null;
        } 
        // 对于其他模式, 返回主菜单
        else {
            // Help and about go to a newly created MainMenu rather than to a stored screen.
            Display.getDisplay(BMJMIDlet.instance).setCurrent(new MainMenu());
        }
    }
}
