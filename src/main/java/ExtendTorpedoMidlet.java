import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 带广告画面的游戏入口。
 */
public class ExtendTorpedoMidlet extends MainMidlet {

    /**
     * 建立广告画面
     */
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = Display.getDisplay( this ).getCurrent();

    public void destroyApp( boolean unconditional ) {
        super.destroyApp( unconditional );
    }

    public void pauseApp() {
        super.pauseApp();
    }
    /**
     *  初始状态直接设置到广告状态下。
     */
    public void startApp() {
        Displayable current = Display.getDisplay( this ).getCurrent();
        // If the advertisement screen was recorded as the game canvas, the game starts directly
        // instead of showing the ad again.
        if( this.originCanvas == advSlip ) {
            super.startApp();
            return;
        }
        // Only the first non-null screen is recorded, so a resumed game returns to the screen
        // shown before.
        if( current != null && this.originCanvas == null ){
            this.originCanvas  = current;
        }
        if( advSlip.isStartScreen() ){
            Display.getDisplay( this ).setCurrent( advSlip );
        }else{
            super.startApp();
        }
    }
    /**
     *  开始原游戏，即跳过广告进入游戏
     */
    public void startOriginApp(){
        // A resume while the ad showed may have recorded the ad; the game is started then too.
        if( originCanvas == null || originCanvas == advSlip ){
            super.startApp();
            // The game's canvas is taken from the game thread, since the display changes only
            // when the event thread is free, which it is not when the ad calls from there.
            originCanvas = gameThread.engine;
        }
        Display.getDisplay( this ).setCurrent( originCanvas );
        // If the recorded screen could not be shown, the game is started so that a game screen
        // appears.
        if( !originCanvas.isShown() ){
            super.startApp();
        }
    }

    /**
     *  使原游戏结束，即意味者游戏全部结束。
     */
    public void destroyOriginApp(){
        destroyApp( true );
    }
}
