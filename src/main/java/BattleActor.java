import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * One side of a battle, or a monster on it: the base of Leader and BattleUnit. For a monster hp is
 * its maximum and stamina its current HP; for a leader hp and mp are current, maxHp and maxMp the
 * caps. state: 0 idle, 1 acting, 2 leaving, 3 caught, 4 entering, 5 waiting on its member.
 */
public class BattleActor {
    /** The same canvas under the two names the sides use */
    public MonsterBattleCanvas canvas, GC;
    public GameData gameData;
    public BattleState battleState;
    /** A monster's leader; null for a leader or a wild monster */
    public Leader leader;
    public BattleActor target, opponent;
    /** The action row of the next action */
    public StatRecord action;
    public int nextAction;
    public String name, label, message;
    public int kind, rank, tier, stageIndex, imageId, attribute, spriteId, actionType;
    public byte level, attack, defense, evade, creatureId, selectedId;
    public short hp;
    public int maxHp, mp, maxMp, speed, exp, stamina, cachedHp;
    public int state, animFrames, ready, offsetX, drawX, drawY, iconState;
    /** flagA sleep and flagB paralysis turns; flagC raises: 1 attack, 2 defense, 4 evade */
    public int flagA, flagB, flagC;
    public boolean visible, ally, moved, guarded, reverseMode, actionDone, actionPending, needsRefresh;
    public char[] traits = new char[4];
    public char[] marks = new char[4];

    public BattleActor(MonsterBattleCanvas owner) {
        canvas = owner;
        gameData = owner.gameData;
        battleState = owner.battleState;
    }

    public void attach(MonsterBattleCanvas owner) {
        canvas = owner;
        gameData = owner.gameData;
        battleState = owner.battleState;
    }

    public void reset() {
        level = 1;
        hp = 0;
        stamina = maxHp = mp = maxMp = speed = exp = 0;
        attack = defense = evade = creatureId = 0;
        leader = null;
        action = null;
        nextAction = 0;
        name = label = message = "";
        clearTurn();
    }

    /** Clears what a battle leaves: state, frames, flags, guard and target. */
    public void tick() {
        clearTurn();
    }

    private void clearTurn() {
        state = animFrames = offsetX = flagA = flagB = flagC = 0;
        visible = true;
        guarded = actionDone = false;
        target = null;
    }

    public final void resetState() {
        stamina = hp;
    }

    public final void saveStatsDirty() {
        needsRefresh = true;
        resetState();
    }

    public final void recalcStats() {
        hp = (short) maxHp;
        mp = maxMp;
    }

    public final StageData stageData(byte stageNo) {
        return gameData.monsterDb.stages[stageNo - 1];
    }

    public final CreatureEntry findEntry(int id) {
        return gameData.monsterDb.creatures[id - 1];
    }

    public final boolean rollChance(int percent) {
        return (canvas.random.nextInt() & 0x7fffffff) % 100 < percent;
    }

    /** Experience the next level needs, or -1 at the top level (50 for monsters, 99 for leaders). */
    public final int nextExp() {
        return level >= (this instanceof BattleUnit ? 50 : 99) ? -1 : level * level * 10;
    }

    public final boolean isAlive() {
        return hp > 0 && stamina > 0;
    }

    public final boolean isCatchable() {
        return this instanceof BattleUnit && leader == null;
    }

    /** A monster that cannot act: fainted, asleep or paralysed. */
    public final boolean isFinished() {
        return !isAlive() || flagA > 0 || flagB > 0;
    }

    public int getDamage() {
        return 0;
    }

    public int getDefense() {
        return 0;
    }

    public final void performAction(short id) {
        nextAction = id;
        action = gameData.monsterDb.stats[id - 1];
    }

    /**
     * Carries out action id on the target when it is this actor's own: for a monster a learned skill
     * or 45, for a leader any action past the skill table. The MP cost goes to the leader. Damage is
     * power + attack - defense / 4, times 50 to 100 percent, halved by a guard or an evade raise.
     */
    public boolean applyAction(int id) {
        boolean monster = this instanceof BattleUnit;
        if (id <= 0 || hp <= 0 || (monster && stamina <= 0) || flagA > 0 || flagB > 0
                || (monster ? !knows(id) : id < gameData.monsterDb.skillCount)) {
            return false;
        }
        StatRecord s = action = gameData.monsterDb.stats[id - 1];
        BattleActor payer = leader != null ? leader : this;
        payer.mp -= s.mpCost;
        payer.message = s.name;
        state = 1;
        animFrames = 6;
        BattleActor t = target != null ? target : this;
        int type = s.type;
        if (3 <= type && type <= 5) {
            t.changeHp(s.power);
        } else if (type == 9) {
            t.flagA = t.flagB = 0;
        } else if (10 <= type && type <= 12) {
            t.flagC |= 1 << (type - 10);
        } else if (type == 13) {
            t.handleEvent(s);
        } else if (type == 14 || type == 16) {
            handleEvent(s);
        } else if (type == 18) {
            guarded = true;
        } else if (s.power == 0 && s.range == 1) {
            t.flagA = s.cost;
        } else if (s.power == 0 && s.range == 3) {
            t.flagB = s.cost;
        } else {
            int atk = attack + getDamage();
            int def = t.defense + t.getDefense();
            atk += (flagC & 1) != 0 ? atk / 2 : 0;
            def += (t.flagC & 2) != 0 ? def / 2 : 0;
            int damage = (s.power + atk - def / 4) * (50 + (canvas.random.nextInt() & 255) % 51) / 100;
            if ((t.flagC & 4) != 0 || t.guarded) {
                damage /= 2;
            }
            t.changeHp(damage < 1 ? -1 : -damage);
            if (type == 17) {
                changeHp(-9999);
            }
        }
        return true;
    }

    private boolean knows(int id) {
        BattleUnit unit = (BattleUnit) this;
        for (int i = 0; i < unit.skillCount; i++) {
            if (unit.skills[i] == id) {
                return true;
            }
        }
        return id == 45;
    }

    /** Current HP: stamina for a monster, hp for a leader, kept between 0 and the cap. */
    private void changeHp(int delta) {
        if (this instanceof BattleUnit) {
            stamina = Math.max(0, Math.min(hp, stamina + delta));
        } else {
            hp = (short) Math.max(0, Math.min(maxHp, hp + delta));
        }
    }

    /** Purify (13) clears the flags, escape (14) leaves, capture (16) catches. */
    public void handleEvent(StatRecord rec) {
        if (rec.type == 13) {
            flagA = flagB = flagC = 0;
        } else if (rec.type == 14) {
            state = 2;
        } else if (rec.type == 16) {
            state = 3;
        }
    }

    /** Whether the actor is in the middle of something. */
    public boolean handleState() {
        return state != 0;
    }

    /** The leader waits while its member acts. */
    public final void startPhase() {
        animFrames = 6;
    }

    public void updateFrame() {
        if (state == 2 && offsetX < 120) {
            offsetX += 8;
        }
        if (animFrames > 0 && --animFrames == 0 && state != 2 && state != 3) {
            state = 0;
            visible = true;
        }
    }

    public boolean canProceed() {
        return animFrames == 0 && (state != 2 || offsetX >= 120);
    }

    public final void finishTurn() {
        if (state == 1 || state == 5) {
            state = 0;
        }
    }

    /** Ends the actor's part of the round; false when it left or caught its target. */
    public boolean advance() {
        finishTurn();
        return state != 2 && state != 3;
    }

    public void endTurn() {
        guarded = false;
        if (flagA > 0) {
            flagA--;
        }
        if (flagB > 0) {
            flagB--;
        }
    }

    /** The computer's side faces its opponent. */
    public boolean updateTarget() {
        target = leader != null ? leader.opponent : opponent;
        return true;
    }

    /** The computer's target: itself for the support types, else the opposing front. */
    public final void aim() {
        int type = action.type;
        target = (3 <= type && type <= 12 || type == 14 || type >= 18) ? this
                : front(leader != null ? leader.opponent : opponent);
    }

    /**
     * A member takes its leader's target. A leader takes it from iconState: 0 itself, 1 none (Leader
     * then picks its member), 2 the opposing monster, 3 the opposing side.
     */
    public void linkParent() {
        if (leader != null) {
            target = leader.target;
        } else {
            target = iconState == 0 ? this : iconState == 1 ? null : iconState == 2 ? front(opponent) : opponent;
        }
    }

    private static BattleActor front(BattleActor side) {
        if (side instanceof Leader && ((Leader) side).hasActive() && ((Leader) side).activeMember().isAlive()) {
            return ((Leader) side).activeMember();
        }
        return side;
    }

    public final void drawHpBar(int x, int y) {
        drawBar(x, y, hp, maxHp, 0xff0000);
    }

    public final void drawMpBar(int x, int y) {
        drawBar(x, y, mp, maxMp, 0x0000ff);
    }

    private void drawBar(int x, int y, int value, int max, int color) {
        Graphics g = canvas.gfx;
        g.setColor(0);
        g.drawRect(x, y, 40, 4);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, max > 0 ? 39 * Math.max(0, value) / max : 0, 3);
    }

    public final void drawStatAt(int value, int x, int y) {
        drawStatAtFlag(value, x, y, 0);
    }

    /** Flag 1 draws the number in blue. */
    public final void drawStatAtFlag(int value, int x, int y, int flag) {
        canvas.gfx.setColor(flag == 1 ? 0x0000ff : 0);
        canvas.drawLeftText(String.valueOf(value), x, y);
    }

    public final void drawNameplate(int centerX, int y) {
        canvas.gfx.setColor(0);
        canvas.drawCenteredText(name, centerX, y);
    }

    /** The current HP beside the portrait. */
    public final void drawLabel(int x, int y) {
        drawStatAt(stamina, x, y);
    }

    public final void drawSprite(int slot, int x, int y) {
        canvas.drawSprite(slot, x, y);
    }

    public void saveState(RecordStore store) {
        int[] v = {level, exp, hp, maxHp, mp, maxMp, attack, defense, evade, speed, stamina, creatureId,
                imageId, attribute, ally ? 1 : 0, stageIndex, actionType, selectedId,
                traits[0], traits[1], traits[2], traits[3]};
        gameData.writeInts(v, v.length);
    }

    public void loadState(RecordStore store) {
        int[] v = new int[22];
        gameData.readInts(v, v.length);
        level = (byte) v[0];
        exp = v[1];
        hp = (short) v[2];
        maxHp = v[3];
        mp = v[4];
        maxMp = v[5];
        attack = (byte) v[6];
        defense = (byte) v[7];
        evade = (byte) v[8];
        speed = v[9];
        stamina = v[10];
        creatureId = (byte) v[11];
        imageId = v[12];
        attribute = v[13];
        ally = v[14] == 1;
        stageIndex = v[15];
        actionType = v[16];
        selectedId = (byte) v[17];
        for (int i = 0; i < 4; i++) {
            traits[i] = (char) v[18 + i];
        }
        if (creatureId != 0) {
            name = findEntry(creatureId).name;
        }
    }
}
