// 定时到期的屏幕事件
public interface ScreenHandler {

    // 进入下一屏
    void goNext();
}
