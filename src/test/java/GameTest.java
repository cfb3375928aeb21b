import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the game the way a player does: the real MIDlet under MicroEmulator, keys and frames.
public class GameTest {
    static MonsterBattleCanvas shown;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MonsterBattle"});
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shown = (MonsterBattleCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    @Test
    public void startsOnTheFieldWithANewGame() {
        assertEquals(MonsterBattleCanvas.FIELD, shown.phase);
        assertEquals(100, shown.player.gold);
        assertEquals(1, shown.player.level);
        assertEquals(0, shown.player.menuPage);
        paint(shown);
    }

    static void paint(MonsterBattleCanvas canvas) {
        canvas.paint(Image.createImage(176, 220).getGraphics());
    }
}
