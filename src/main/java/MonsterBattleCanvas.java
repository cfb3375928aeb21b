/*
 * Runs the game as a fixed-step loop: each pass of run calls step, repaints, waits for the paint
 * to finish and sleeps 50 ms. keyPressed records presses on the event thread. step copies them
 * into keys once a frame, so each press is seen for one frame. phase chooses what step does and
 * what paint draws: the field, a status page, picking a command, aiming, the round's animation,
 * replacing a fainted member, or the closing frames. A battle goes through beginBattle, then
 * COMMAND, TARGET and act, then ANIM and endRound. It then loops back to COMMAND, or goes to END
 * and leaveBattle.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: images, text and keys for the battle sides, and the game loop. In the field key
 * 1 starts a wild battle and key 3 the next stage's leader battle.
 */
public final class MonsterBattleCanvas extends Canvas implements Runnable {
    /** Music: /res/1.mid in the field, /res/2.mid in battle */
    public static final int FIELD_MUSIC = 1, BATTLE_MUSIC = 2;
    /**
     * The values of phase; step and paint both branch on them.
     */
    public static final int FIELD = 0, STATUS = 1, COMMAND = 2, TARGET = 3, ANIM = 4, SELECT = 5, END = 6;

    /**
     * Image slots: the constructor fills a fixed set, loadImage fills others, and releaseImage
     * clears them; paint draws slots 20, 21 and 22.
     */
    public Image[] images = new Image[45];
    public Graphics gfx;
    public Random random = new Random();
    public MonsterDb monsterDb;
    public GameData gameData;
    public BattleState battleState = new BattleState();
    public MusicPlayer music = new MusicPlayer();
    public BattleScreen player;
    /** The other side of a battle: a Leader, or a wild BattleUnit */
    public BattleActor foe;
    public int phase;
    private int statusPage, endFrames;
    /**
     * Indexed both by game action codes and by raw key codes below 128. pressed is filled between
     * frames and keys holds the snapshot for the current frame.
     */
    private final int[] pressed = new int[128];
    private final int[] keys = new int[128];

    public MonsterBattleCanvas() throws Exception {
        setFullScreenMode(true);
        monsterDb = new MonsterDb();
        gameData = new GameData(monsterDb);
        // Each listed slot is loaded from the image with the same number.
        int[] fixed = {0, 3, 4, 18, 19, 28, 29, 32, 33, 34, 35};
        for (int i = 0; i < fixed.length; i++) {
            loadImage(fixed[i], fixed[i]);
        }
        player = new BattleScreen(this);
        player.cursor = new MenuCursor();
        player.reverseMode = true;
        player.ready = 1;
        // Without a save the hero is set up by startBattle instead of from the record; either way
        // setMode(0) then puts it in the field.
        if (!loadGame()) {
            player.startBattle(true, 1);
        }
        player.setMode(0);
        player.refresh();
        music.playMusic(FIELD_MUSIC);
    }

    public void run() {
        while (true) {
            step();
            repaint();
            // Waiting for the paint to finish means paint always shows the state of the step just
            // taken.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of the game. */
    public synchronized void step() {
        // keyPressed is synchronized too, so it waits for step to end. A press during a frame
        // therefore lands in the next frame and is never lost between the copy and the clear.
        for (int i = 0; i < 128; i++) {
            keys[i] = pressed[i];
            pressed[i] = 0;
        }
        // FIRE is a game action code and KEY_NUM5 a key code; either one confirms.
        boolean fire = keys[FIRE] == 1 || keys[KEY_NUM5] == 1;
        // Both sides animate on every frame of a battle, whatever the phase.
        if (foe != null) {
            player.updateFrame();
            foe.updateFrame();
        }
        // Only the first matching input acts in a frame: key 1, then key 3, then the menu.
        if (phase == FIELD) {
            if (keys[KEY_NUM1] == 1) {
                startWild();
            } else if (keys[KEY_NUM3] == 1) {
                startStage();
            } else if (player.handleInput()) {
                startTarget();
            } else if (fire && (player.menuPage == 0 || player.menuPage == 1 && player.hasActive())) {
                statusPage = player.menuPage;
                phase = STATUS;
            } else if (fire && player.menuPage == 4) {
                // A failed save shows the exception text instead of OK.
                try {
                    saveGame();
                    player.message = "OK";
                } catch (Exception e) {
                    player.message = e.toString();
                }
            }
        } else if (phase == STATUS) {
            // Any key pressed this frame goes back to the field.
            for (int i = 0; i < 128; i++) {
                if (keys[i] == 1) {
                    phase = FIELD;
                }
            }
        } else if (phase == COMMAND) {
            if (battleState.mode == 2) {
                player.checkCatchTarget(foe);
            }
            if (player.handleInput()) {
                // The player's target starts as the whole opposing side; startTarget then places
                // the marker.
                player.target = foe;
                startTarget();
            }
        } else if (phase == TARGET) {
            if (player.updateTarget()) {
                act();
            }
        } else if (phase == ANIM) {
            player.handleState();
            foe.handleState();
            if (player.canProceed() && foe.canProceed()) {
                endRound();
            }
        } else if (phase == SELECT) {
            if (player.handleSelect()) {
                phase = COMMAND;
            }
        } else if (phase == END && --endFrames == 0) {
            leaveBattle();
        }
    }

    /** The target marker starts on the hero for the raises and recoveries, else on the opposing monster. */
    private void startTarget() {
        int type = player.action.type;
        // For example, an action of type 8 starts the marker at 0, which linkParent turns into the
        // actor itself. Type 2 starts at 2, which is the opposing front monster.
        player.iconState = 6 <= type && type <= 12 ? 0 : 2;
        phase = TARGET;
    }

    private void startStage() {
        Leader enemy = new Leader(this);
        // Stage numbers run from 1 to the stage count because stageData reads stages[stageNo - 1].
        // Once the last stage is beaten, key 3 loads it again.
        enemy.loadStage((byte) Math.min(player.stageIndex + 1, monsterDb.stages.length));
        enemy.refresh();
        enemy.updateMessage();
        beginBattle(enemy, 1);
    }

    private void startWild() {
        BattleUnit wild = new BattleUnit(this);
        // The level is the hero's level minus 1 plus 0 to 2, but at least 1; a level 1 hero meets
        // level 1 or 2. The creature id runs from 1 to the table size, matching findEntry's id -
        // 1.
        int level = Math.max(1, player.level - 1 + (random.nextInt() & 255) % 3);
        wild.loadLevel((byte) (1 + (random.nextInt() & 255) % monsterDb.creatures.length), level);
        wild.loadFace();
        wild.message = wild.name + "!";
        beginBattle(wild, 2);
    }

    private void beginBattle(BattleActor side, int mode) {
        foe = side;
        // Both sides point at each other because updateTarget, aim and linkParent find the enemy
        // through opponent.
        foe.opponent = player;
        player.opponent = foe;
        battleState.mode = mode;
        // The hero starts each battle rested.
        player.recalcStats();
        // tick clears the state, frames, flags, guard and target left from before.
        player.tick();
        player.setMode(mode);
        player.refresh();
        music.playMusic(BATTLE_MUSIC);
        phase = COMMAND;
    }

    /** Both sides carry out their actions: the player's choice, then the computer's. */
    private void act() {
        // A member copies its leader's target, so the hero's target must be set first.
        player.linkParent();
        if (player.hasActive()) {
            player.activeMember().linkParent();
        }
        battleState.command = player.action.type;
        // In the field there is no foe: the hero's action runs at once and control returns to the
        // field.
        if (battleState.mode == 0) {
            player.applyAction(player.nextAction);
            player.advance();
            phase = FIELD;
            return;
        }
        if (foe instanceof Leader) {
            Leader enemy = (Leader) foe;
            // Zeroing first lets a zero after performTurn mean that the leader chose no action of
            // its own. The leader then takes its active member's action and aim.
            enemy.nextAction = 0;
            enemy.prepareTurn();
            enemy.performTurn();
            if (enemy.nextAction == 0) {
                enemy.nextAction = enemy.activeMember().nextAction;
                enemy.activeMember().aim();
            } else {
                enemy.aim();
            }
        } else {
            BattleUnit wild = (BattleUnit) foe;
            wild.chooseAction();
            // aim reads action, so it must come after the choice.
            wild.chooseSkill();
            wild.aim();
        }
        // The player's action lands first, and the base applyAction refuses an actor with no HP
        // left, asleep or paralysed.
        player.applyAction(player.nextAction);
        foe.applyAction(foe.nextAction);
        phase = ANIM;
    }

    /** Escape, capture, win or loss end the battle; else fainted monsters are replaced. */
    private void endRound() {
        // Non-short-circuit & makes both sides advance even when the first has already ended.
        boolean going = player.advance() & foe.advance();
        // State 3 means the hero's capture worked, so the wild monster joins at its current level.
        if (player.state == 3) {
            player.addMember(foe.creatureId, foe.level);
            finish(foe.name + "!");
        } else if (!going) {
            finish(player.message);
        } else if (foe instanceof Leader ? foe.hp <= 0 : foe.stamina <= 0) {
            if (foe instanceof Leader) {
                player.stageIndex = Math.min(player.stageIndex + 1, monsterDb.stages.length);
            }
            // For example, beating a level 7 foe gives 70 gold, plus one random item numbered from
            // 1 to the item count.
            player.addGold(10 * foe.level);
            player.addItemCount(1 + (random.nextInt() & 255) % monsterDb.itemCount);
            finish("WIN");
        } else if (player.hp <= 0) {
            finish("LOSE");
        } else {
            phase = COMMAND;
            if (foe instanceof Leader && !((Leader) foe).activeMember().isAlive() && !foe.actionDone) {
                // A leader replaces a fainted member once; when it has no one left, actionDone
                // stops further tries.
                foe.actionDone = !((Leader) foe).nextMember();
            }
            if (player.hasActive() && !player.activeMember().isAlive()) {
                // With another member to send out, the player picks it in SELECT; otherwise the
                // hero fights on with actionDone set.
                if (player.clearSelectionIfNone()) {
                    phase = SELECT;
                } else {
                    player.actionDone = true;
                }
            }
            // Guards drop and sleep and paralysis count down only after a round that goes on.
            player.endTurn();
            foe.endTurn();
        }
    }

    private void finish(String text) {
        player.message = text;
        endFrames = 30;
        phase = END;
    }

    private void leaveBattle() {
        // The foe's images are released and the hero returns to field mode and field music.
        player.markDefeated();
        if (foe instanceof Leader) {
            ((Leader) foe).release();
        } else {
            ((BattleUnit) foe).releaseFace();
        }
        foe = null;
        battleState.mode = 0;
        player.tick();
        player.setMode(0);
        player.refresh();
        music.playMusic(FIELD_MUSIC);
        phase = FIELD;
    }

    public void saveGame() throws Exception {
        // The record holds only what player.saveState writes, so loadGame must read it back in the
        // same order.
        RecordStore store = gameData.beginWrite();
        player.saveState(store);
        gameData.endWrite(store);
    }

    /** Continues the saved game; false when there is none. */
    public boolean loadGame() throws Exception {
        RecordStore store = gameData.beginRead();
        if (store == null) {
            return false;
        }
        player.loadState(store);
        store.closeRecordStore();
        return true;
    }

    protected void paint(Graphics g) {
        gfx = g;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // A status page replaces the whole screen.
        if (phase == STATUS) {
            if (statusPage == 0) {
                player.paintStatus();
            } else {
                player.activeMember().drawStats();
            }
            return;
        }
        // Later draws cover earlier ones: the hero side, then the foe, banners, marker, menu,
        // message and HUD.
        player.renderDefault();
        if (foe != null) {
            if (foe instanceof Leader) {
                ((Leader) foe).renderDefault();
                ((Leader) foe).renderBanner(images[22], images[21]);
            } else {
                ((BattleUnit) foe).draw();
                ((BattleUnit) foe).drawPanel(images[21], images[21]);
            }
            player.renderBanner(images[22], images[21]);
            if (phase == TARGET) {
                player.paintTargetIcon();
            }
            g.setColor(0);
            drawCenteredText(foe.message, 88, 2);
        }
        if (phase == SELECT) {
            player.paintSelection(images[20]);
        } else {
            player.paintMenu(images[20]);
        }
        g.setColor(0);
        drawCenteredText(player.message, 88, 16);
        player.paintHud(images[21]);
    }

    protected synchronized void keyPressed(int keyCode) {
        try {
            // getGameAction throws for codes that are not keys; catching it still lets the raw key
            // code below be recorded.
            pressed[getGameAction(keyCode)] = 1;
        } catch (IllegalArgumentException e) {
        }
        if (keyCode > 0 && keyCode < 128) {
            pressed[keyCode] = 1;
        }
    }

    /** 1 on the frame the key (a game action or a key code) went down. */
    public int keyState(int code) {
        // Because step clears pressed every frame, a held key reads 1 only on the first frame.
        return keys[code];
    }

    private Image createImage(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            throw new RuntimeException("/res/" + id + ".png");
        }
    }

    public void loadImage(int slot, int id) {
        images[slot] = createImage(id);
    }

    /** Frame n of an image of square frames side by side. */
    public Image loadCompressedImage(int id, int frame) {
        Image strip = createImage(id);
        int size = strip.getHeight();
        // The strip's height is the frame size; for a strip 32 high, frame 2 is cut from x 64 to
        // 96.
        return Image.createImage(strip, frame * size, 0, size, size, Sprite.TRANS_NONE);
    }

    public void releaseImage(int slot) {
        images[slot] = null;
    }

    public void drawSprite(int slot, int x, int y) {
        drawImageAt(images[slot], x, y);
    }

    public void drawImageAt(Image image, int x, int y) {
        drawWholeImage(gfx, image, x, y);
    }

    public void drawWholeImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawSpriteRegion(int slot, int x, int y, int w, int h, int srcX, int srcY) {
        gfx.drawRegion(images[slot], srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLeftText(String text, int x, int y) {
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawCenteredText(String text, int x, int y) {
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public void writeShorts(short[] values, int length) {
        for (int i = 0; i < length; i++) {
            // Each short is written as a 4-byte int, and readShorts narrows it back, so the two
            // calls must be used in pairs.
            gameData.writeInt(values[i]);
        }
    }

    public void readShorts(short[] values, int length) {
        for (int i = 0; i < length; i++) {
            values[i] = (short) gameData.readInt();
        }
    }
}
