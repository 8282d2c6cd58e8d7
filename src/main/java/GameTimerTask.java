import java.util.TimerTask;

// 定时到期事件包装
public class GameTimerTask extends TimerTask {

    // 执行的屏幕事件
    private ScreenHandler game;
    
    // 构造器
    public GameTimerTask(ScreenHandler game) {
        this.game = game;
    }
    
    // 事件执行方法
    public void run() {
        // TimerTask.run executes on the Timer's own thread, not the UI event thread.
        game.goNext();
    }
}
