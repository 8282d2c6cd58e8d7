/*
 * Adapts a ScreenHandler to java.util.TimerTask, so each timer expiry calls its goNext.
 */
import java.util.TimerTask;

// 定时到期事件包装
public class GameTimerTask extends TimerTask {

    // 执行的屏幕事件
    private ScreenHandler screen;
    
    // 构造器
    public GameTimerTask(ScreenHandler screen) {
        this.screen = screen;
    }
    
    // 事件执行方法
    public void run() {
        screen.goNext();
    }
}
