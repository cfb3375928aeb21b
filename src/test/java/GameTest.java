/*
 * Exercises the game through its input and frame loop. startMidlet boots the MIDlet headless with
 * an in-memory record store and keeps the canvas it shows for the tests on the starting state and
 * the music. The other tests each build their own canvas with a seeded Random. They drive it with
 * press, which sends one key, steps one frame and paints per key, and with settle, which steps
 * until the game waits for input again. Asserts then read the canvas's public phase, player and
 * foe fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the game the way a player does: the real MIDlet under MicroEmulator, keys and frames.
public class GameTest {
    /**
     * Passed straight to keyPressed; WILD and STAGE are the digit characters '1' and '3'.
     */
    static final int FIRE = 8, UP = 1, DOWN = 6, RIGHT = 5, WILD = '1', STAGE = '3';
    static MonsterBattleCanvas shown;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MonsterBattle"});
        // Polls every 50 ms for about five seconds; if no canvas appears, shown stays null and the
        // tests that read it fail.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shown = (MonsterBattleCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    /** A game of its own, stepped frame by frame. */
    static MonsterBattleCanvas game() throws Exception {
        MonsterBattleCanvas c = new MonsterBattleCanvas();
        // A fixed seed makes every roll, and so every battle outcome, repeat from run to run.
        c.random = new Random(1);
        return c;
    }

    static void press(MonsterBattleCanvas c, int... keys) {
        for (int key : keys) {
            c.keyPressed(key);
            c.step();
            // Painting each frame onto a 176x220 off-screen image runs the drawing code for every
            // state the keys reach.
            c.paint(Image.createImage(176, 220).getGraphics());
        }
    }

    /** Frames until the game waits for the player again. */
    static void settle(MonsterBattleCanvas c) {
        // Stops at the first phase that waits for the player; after 300 frames it gives up and
        // lets the following assert report the phase.
        for (int i = 0; i < 300 && c.phase != MonsterBattleCanvas.COMMAND && c.phase != MonsterBattleCanvas.FIELD
                && c.phase != MonsterBattleCanvas.SELECT; i++) {
            c.step();
            c.paint(Image.createImage(176, 220).getGraphics());
        }
    }

    @Test
    public void startsOnTheFieldWithANewGame() {
        assertEquals(MonsterBattleCanvas.FIELD, shown.phase);
        assertEquals(100, shown.player.gold);
        assertEquals(1, shown.player.level);
        assertEquals(0, shown.player.menuPage);
    }

    @Test
    public void aLeaderBattleRoundHitsTheEnemyMonsterAndTheEnemyAnswers() throws Exception {
        MonsterBattleCanvas c = game();
        press(c, STAGE);
        BattleUnit monster = ((Leader) c.foe).activeMember();
        press(c, FIRE, FIRE);
        settle(c);
        assertEquals(MonsterBattleCanvas.COMMAND, c.phase);
        assertTrue(monster.stamina < monster.hp);
        assertTrue(c.player.hp < c.player.maxHp);
    }

    @Test
    public void damageFollowsPowerAttackAndDefenseAndAGuardHalvesIt() throws Exception {
        MonsterBattleCanvas c = game();
        press(c, STAGE);
        BattleUnit monster = ((Leader) c.foe).activeMember();
        monster.hp = 100;
        // The expected values below assume stamina starts again from the new hp of 100.
        monster.resetState();
        c.random = new Random() {
            public int nextInt() {
                return 50;
            }
        };
        // For example, attack 10 against defense 8 with getDefense 4 gives 20 + 10 - 12 / 4 = 27.
        int damage = 20 + c.player.attack - (monster.defense + monster.getDefense()) / 4;
        c.player.target = monster;
        c.player.applyAction(46);
        assertEquals(monster.hp - damage, monster.stamina);
        monster.guarded = true;
        c.player.applyAction(46);
        // A guarded hit takes off half as much again: with damage 27 the second hit removes 13,
        // leaving 100 - 27 - 13 = 60.
        assertEquals(monster.hp - damage - damage / 2, monster.stamina);
    }

    @Test
    public void anActionTheHeroLacksMpForIsRefused() throws Exception {
        MonsterBattleCanvas c = game();
        press(c, STAGE);
        // With 5 MP the second command is refused and the phase stays COMMAND; with 10 it goes on
        // to TARGET.
        c.player.mp = 5;
        press(c, RIGHT, FIRE);
        assertEquals(MonsterBattleCanvas.COMMAND, c.phase);
        c.player.mp = 10;
        press(c, FIRE);
        assertEquals(MonsterBattleCanvas.TARGET, c.phase);
    }

    @Test
    public void aFaintedEnemyMonsterIsReplacedAndTheWinReturnsToTheField() throws Exception {
        MonsterBattleCanvas c = game();
        c.player.stageIndex = 1;
        press(c, STAGE);
        Leader enemy = (Leader) c.foe;
        // Stamina 1 makes the first hit faint the active monster, after which the second member
        // becomes active.
        enemy.activeMember().stamina = 1;
        press(c, FIRE, FIRE);
        settle(c);
        assertEquals(1, enemy.activeIndex);
        assertEquals(4, enemy.activeMember().state);
        // With the leader's own hp at 1, one more round wins, and the win moves stageIndex from 1
        // to 2 and adds gold.
        enemy.hp = 1;
        press(c, FIRE, RIGHT, FIRE);
        settle(c);
        assertEquals(MonsterBattleCanvas.FIELD, c.phase);
        assertEquals(2, c.player.stageIndex);
        assertTrue(c.player.gold > 100);
    }

    @Test
    public void aFaintedPlayerMonsterOpensTheSelection() throws Exception {
        MonsterBattleCanvas c = game();
        c.player.addMember((byte) 1, 1);
        c.player.addMember((byte) 2, 1);
        c.player.selectMonster(0);
        press(c, STAGE);
        // The active monster starts the round at 0 stamina, and after the round the game opens
        // SELECT; DOWN then FIRE picks the second member.
        c.player.activeMember().stamina = 0;
        press(c, FIRE, FIRE);
        settle(c);
        assertEquals(MonsterBattleCanvas.SELECT, c.phase);
        press(c, DOWN, FIRE);
        assertEquals(MonsterBattleCanvas.COMMAND, c.phase);
        assertEquals(1, c.player.activeIndex);
    }

    @Test
    public void aWeakWildMonsterIsCaughtAndAPartyCopyRefusesAnother() throws Exception {
        MonsterBattleCanvas c = game();
        press(c, WILD);
        assertFalse(c.player.canCatch);
        int id = c.foe.creatureId;
        c.foe.stamina = 1;
        press(c, RIGHT, RIGHT, RIGHT, FIRE);
        settle(c);
        assertEquals(MonsterBattleCanvas.FIELD, c.phase);
        assertEquals(1, c.player.memberCount);
        assertEquals(id, c.player.memberAt(0).creatureId);

        // Reseeding repeats the first encounter, so the wild monster is the same creature already
        // in the party, canCatch stays false and the battle stays at COMMAND.
        c.random = new Random(1);
        press(c, WILD);
        c.foe.stamina = 1;
        press(c, RIGHT, RIGHT, RIGHT, FIRE);
        assertFalse(c.player.canCatch);
        assertEquals(MonsterBattleCanvas.COMMAND, c.phase);
    }

    @Test
    public void anEscapeItemEndsTheWildBattle() throws Exception {
        MonsterBattleCanvas c = game();
        c.player.addItemCount(3);
        press(c, WILD, DOWN, DOWN, FIRE, FIRE);
        settle(c);
        assertEquals(MonsterBattleCanvas.FIELD, c.phase);
        // Item 3 is counted in itemCounts[2]; escaping uses it up and leaves gold at the starting
        // 100.
        assertEquals(0, c.player.itemCounts[2]);
        assertEquals(100, c.player.gold);
    }

    @Test
    public void theFieldShowsStatusAndAnItemHealsTheHero() throws Exception {
        MonsterBattleCanvas c = game();
        press(c, FIRE);
        assertEquals(MonsterBattleCanvas.STATUS, c.phase);
        press(c, FIRE);
        assertEquals(MonsterBattleCanvas.FIELD, c.phase);
        c.player.hp = 30;
        c.player.addItemCount(1);
        // Rebuilds the menu so it lists the item just added before the keys move to it.
        c.player.refreshMenu();
        press(c, DOWN, DOWN, FIRE, FIRE);
        settle(c);
        // The item raises hp from 30 to 80.
        assertEquals(80, c.player.hp);
        assertEquals(0, c.player.itemCounts[0]);
    }

    @Test
    public void aSavedGameContinues() throws Exception {
        MonsterBattleCanvas c = game();
        c.player.addMember((byte) 4, 7);
        c.player.addGold(55);
        c.player.addItemCount(2);
        c.player.unlockSkill(3);
        c.player.addMember((byte) 1, 5);
        c.player.storeMonster(1, 1);
        // DOWN four times then FIRE selects the field entry that saves; a new canvas then reads
        // the saved data back.
        press(c, DOWN, DOWN, DOWN, DOWN, FIRE);
        MonsterBattleCanvas next = new MonsterBattleCanvas();
        // Deleting the store once the new canvas has read it keeps the save from outliving this
        // test.
        RecordStore.deleteRecordStore("save");
        // 100 starting gold plus 55.
        assertEquals(155, next.player.gold);
        assertEquals(1, next.player.itemCounts[1]);
        // unlockSkill(3) sets bit value 4, that is 1 << 2.
        assertEquals(4, next.player.skillFlags);
        // The level-5 monster moved into storage, so one monster remains in the party.
        assertEquals(5, next.player.storedLevels[0]);
        assertEquals(1, next.player.memberCount);
        BattleUnit monster = next.player.memberAt(0);
        assertEquals(4, monster.creatureId);
        assertEquals(7, monster.level);
        assertEquals(c.player.memberAt(0).hp, monster.hp);
        assertEquals(c.player.memberAt(0).skillCount, monster.skillCount);
    }

    @Test
    public void aSecondTrackIsLoadedAndLoops() throws Exception {
        // Once the field track plays, the battle track replaces it and loops forever.
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Object field = null;
        // Waits up to about two seconds for the field track's player object to appear in
        // MusicPlayer's private field.
        for (int i = 0; i < 100 && field == null; i++) {
            Thread.sleep(20);
            field = player.get(shown.music);
        }
        shown.music.playMusic(MonsterBattleCanvas.BATTLE_MUSIC);
        int loops = 0;
        for (int i = 0; i < 100 && loops != -1; i++) {
            Thread.sleep(20);
            Object battle = player.get(shown.music);
            // A non-null player that differs from the field one shows the battle track has
            // replaced it; the loop stops once its loop count reads -1.
            if (battle != null && battle != field) {
                Field count = battle.getClass().getDeclaredField("iLoopCount");
                count.setAccessible(true);
                loops = count.getInt(battle);
            }
        }
        assertEquals(-1, loops);
    }
}
