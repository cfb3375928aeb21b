/*
 * Starts the game: the first startApp builds the canvas, shows it and runs its loop on a new
 * thread; pausing and destroying only stop the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game canvas and sets its loop going.
public final class MonsterBattle extends MIDlet {
    private MonsterBattleCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, and this check keeps a second canvas and loop from
        // starting.
        if (canvas == null) {
            try {
                canvas = new MonsterBattleCanvas();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        canvas.music.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.music.stopMusic();
    }
}
