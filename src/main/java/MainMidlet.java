/*
 * Creates the game only once: the first startApp builds the game thread object, shows its engine
 * canvas and runs it on a new thread. destroyApp clears the display and the thread reference, so a
 * later startApp would build a new game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *  MIDlet 主类，负责启动游戏线程。
 */
public class MainMidlet extends MIDlet {
    /**
     *  当前 MIDlet 实例。 
     */
    static MainMidlet instance;
    /**
     *  核心游戏线程。  
     */
    static GameMain2 gameThread;
    /**
     *  构造 MainMidlet 一个新实例。 
     */
    public MainMidlet() {
        instance = this;
    }
    /**
     *  启动 MIDlet 并将控制权交给它。 
     */
    protected void startApp() {
        // A resume calls startApp again, and this check keeps the running game from being rebuilt.
        if( gameThread == null ){
            gameThread = new GameMain2( this );
            Display.getDisplay( this ).setCurrent( gameThread.engine );
            new Thread( gameThread ).start();
        }
    }

    /**
     *  暂停 MIDlet 。 
     */
    protected void pauseApp() {
        notifyPaused();
    }

    /**
     *  销毁 MIDlet 。 
     * 将当前显示对象设置为空，通知已销毁，并将游戏线程引用设置为空。 
     */
    protected void destroyApp( boolean unconditional ) {
        Display.getDisplay( this ).setCurrent( null );
        notifyDestroyed();
        gameThread = null;
    }
}
