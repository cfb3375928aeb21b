/*
 * Builds a battle combatant from a creature table entry. loadLevel resets the unit, copies base
 * stats, traits and up to three start skills, then calls levelUp to raise stats by growth grade
 * and to unlock traits or skills at fixed level breakpoints. The ally flag set there chooses image
 * 41 or 44 for the portrait, the drawing and the release. In battle, chooseAction sets nextAction,
 * and chooseSkill rolls a rank-weighted category, finds a matching learned skill through pickSkill
 * and hands it to performAction.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleUnit extends BattleActor {
    /**
     * Learned skill ids sit in slots 0 to skillCount-1; the capacity of 10 matches the count that
     * saveState writes and loadState reads.
     */
    public short[] skills;
    /**
     * pickSkill uses this as a modulus, so it must be above zero before chooseSkill runs, since %
     * by zero throws.
     */
    public int skillCount;

    public BattleUnit(MonsterBattleCanvas canvas) {
        super(canvas);
        this.canvas = canvas;
        this.skills = new short[10];
        // reset runs after skills is allocated, so a new unit starts with no learned skills.
        this.reset();
    }

    /** Clears unit state and the learned skill list. */
    public final void reset() {
        super.reset();
        this.skillCount = 0;
        this.needsRefresh = true;
    }

    public final boolean loadLevel(byte creatureId, int level) {
        // With a null leader the unit becomes a non-ally, and levelUp never blocks the level-30
        // unlock.
        return loadLevel(creatureId, level, null);
    }

    /**
     * Configures this unit's stats/traits/skills for the given creature.
     */
    public final boolean loadLevel(byte creatureId, int level, Leader leader) {
        CreatureEntry entry = findEntry(creatureId);
        this.reset();
        this.leader = leader;
        this.creatureId = creatureId;
        this.imageId = entry.imageId;
        this.name = entry.name;
        this.attribute = entry.attribute;
        // Base stat slots are read as 3 for hp, 0 for attack, 2 for defense and 1 for evade.
        this.hp = entry.baseStats[3];
        this.maxHp = 9999;
        this.attack = (byte) entry.baseStats[0];
        this.defense = (byte) entry.baseStats[2];
        this.evade = (byte) entry.baseStats[1];
        // Starting at 1 lets levelUp(level - 1) land on the requested level: loadLevel(id, 10)
        // adds 9 levels and crosses breakpoints 3 and 6.
        this.level = 1;
        this.tick();
        this.ally = true;
        // Only a unit with a non-null, ready leader counts as an ally, which picks the image set
        // used in loadFace and drawAt.
        if (leader == null || leader.ready == 0) {
            this.ally = false;
        }

        for (int i = 0; i < 4; i++) {
            this.traits[i] = entry.traits[i];
        }

        for (int i = 0; i < 3; i++) {
            // Start skill slots holding -1 or 0 count as empty and are not appended.
            if (entry.startSkills[i] != -1 && entry.startSkills[i] != 0) {
                this.skills[this.skillCount++] = entry.startSkills[i];
            }
        }

        // A requested level of 0 passes -1, which levelUp ignores; level 1 passes 0, which changes
        // no stats but still resets cachedHp and maxHp.
        this.levelUp(level - 1);
        this.tick();
        return true;
    }

    /** Portrait from ally/enemy image set. */
    public final void loadFace() {
        canvas.loadImage(this.ally ? 41 : 44, this.imageId);
    }

    /** Only acts for enemy units. */
    public final void releaseFace() {
        if (this.ally) {
            return;
        }
        canvas.releaseImage(44);
    }

    /**
     * Advances levels, raises growth-based stats, unlocks traits/skills at breakpoints.
     */
    public final void levelUp(int nLevels) {
        // The cap is checked against the level before the gain, not after it.
        if (this.level >= 50) {
            return;
        }

        if (nLevels < 0) {
            return;
        }

        byte startLevel = this.level;
        CreatureEntry entry = findEntry(this.creatureId);
        // Example for grade 'A' with nLevels 4: attack +12, evade +4, defense +4, hp +80. Any
        // other grade letter still advances the level and the unlocks.
        this.level = (byte) (this.level + nLevels);
        char grade = entry.growthType;

        if (grade == 'B') {
            this.attack = (byte) (this.attack + 2 * nLevels);
            this.evade = (byte) (this.evade + 1 * nLevels);
            this.defense = (byte) (this.defense + 2 * nLevels);
            this.hp = (short) (this.hp + 20 * nLevels);
        } else if (grade == 'A') {
            this.attack = (byte) (this.attack + 3 * nLevels);
            this.evade = (byte) (this.evade + 1 * nLevels);
            this.defense = (byte) (this.defense + 1 * nLevels);
            this.hp = (short) (this.hp + 20 * nLevels);
        } else if (grade == 'D') {
            this.attack = (byte) (this.attack + 1 * nLevels);
            this.evade = (byte) (this.evade + 1 * nLevels);
            this.defense = (byte) (this.defense + 3 * nLevels);
            this.hp = (short) (this.hp + 25 * nLevels);
        } else if (grade == 'S') {
            this.attack = (byte) (this.attack + 2 * nLevels);
            this.evade = (byte) (this.evade + 2 * nLevels);
            this.defense = (byte) (this.defense + 1 * nLevels);
            this.hp = (short) (this.hp + 15 * nLevels);
        }

        // The match holds with no leader, with a leader of the same attribute, or with a leader of
        // attribute 5.
        boolean attrMatch = true;
        if (this.leader != null) {
            if (this.leader.attribute != this.attribute) {
                attrMatch = false;
            }
            if (this.leader.attribute == 5) {
                attrMatch = true;
            }
        }

        byte[] breakpoints = {3, 6, 12, 18, 24, 30};

        for (int i = 0; i < 6; i++) {
            // Only breakpoints crossed in this call count. Going from 5 to 13 crosses 6 and 12,
            // which applies levelUnlocks[1] and [2].
            if (startLevel < breakpoints[i] && this.level >= breakpoints[i]) {
                // 30 is the last breakpoint, so break only skips that unlock.
                if (breakpoints[i] == 30 && !attrMatch) {
                    break;
                }

                short unlock;
                if ((unlock = entry.levelUnlocks[i]) != 0) {
                    if (unlock > 255) {
                        // high byte is the trait slot as a digit character, low byte the trait
                        this.traits[((unlock >> 8 & 255) - 48 - 1)] = (char) (unlock & 255);
                    } else {
                        this.skills[this.skillCount++] = (short) unlock;
                    }
                }
            }
        }

        this.saveStatsDirty();
        // As in loadLevel, cachedHp and maxHp return to 9999 after every level change.
        this.cachedHp = 9999;
        this.maxHp = 9999;
    }

    // Draws the unit at its default position
    public final void draw() {
        drawAt(0, 0);
    }

    // Draws portrait, nameplate and label shifted by the given offset
    private void drawAt(int offsetX, int offsetY) {
        // Ally portraits use image 41 with the right edge at x + 80, and enemy portraits use image
        // 44 with the left edge at x + 96. offsetX moves allies left and enemies right.
        int newX;
        if (this.ally) {
            newX = offsetX - this.offsetX;
            int imgW = canvas.images[41].getWidth();
            int imgH = canvas.images[41].getHeight();
            this.drawX = newX + 80 - imgW;
            this.drawY = offsetY + 120 - imgH;
            if (this.visible) {
                canvas.drawWholeImage(
                        canvas.gfx, canvas.images[41],
                        this.drawX, this.drawY);
            }

            // The nameplate is centred under the portrait at y + 110, and the label is placed near
            // its top edge.
            this.drawNameplate(
                    newX + 80 - imgW / 2,
                    offsetY + 110);

            this.drawLabel(newX + 65, offsetY + 120 - imgH);
        } else {
            newX = offsetX + this.offsetX;
            int imgW = canvas.images[44].getWidth();
            int imgH = canvas.images[44].getHeight();
            if (this.leader == null) {
                // Leaderless enemies are centred in an 80-pixel column: an image 60 wide shifts
                // right by 10.
                newX += (80 - imgW) / 2;
            }

            this.drawX = newX + 96;
            this.drawY = offsetY + 120 - imgH;
            if (this.visible) {
                canvas.drawImageAt(
                        canvas.images[44],
                        this.drawX, this.drawY);
            }

            this.drawNameplate(
                    newX + 96 + imgW / 2,
                    offsetY + 110);

            this.drawLabel(newX + 81, offsetY + 120 - imgH);
        }
    }

    // Picks a skill category by a rank-weighted roll and uses a matching skill
    public final void chooseSkill() {
        char rank = canvas.monsterDb.creatures[this.creatureId - 1].rank;

        int toolType;
        do {
            // The roll is 1..100. Thresholds by rank: F gives 90 to category 1 and 10 to category
            // 3; D gives 70/15/10/5 to categories 1–4; B gives 50/15/30/5; C gives 40/20/20/20.
            int roll = 1 + (canvas.random.nextInt() & 255) % 100;

            toolType = -1;
            if (rank == 'F') {
                toolType = roll <= 90 ? this.pickSkill(1)
                        : this.pickSkill(3);
            } else if (rank == 'D') {
                if (roll <= 70) {
                    toolType = this.pickSkill(1);
                } else if (roll <= 85) {
                    toolType = this.pickSkill(2);
                } else if (roll <= 95) {
                    toolType = this.pickSkill(3);
                } else if ((toolType = this.pickSkill(4)) == -1) {
                    toolType = 45;
                }
            } else if (rank == 'B') {
                if (roll <= 50) {
                    toolType = this.pickSkill(1);
                } else if (roll <= 65) {
                    toolType = this.pickSkill(2);
                } else if (roll <= 95) {
                    toolType = this.pickSkill(3);
                } else if ((toolType = this.pickSkill(4)) == -1) {
                    toolType = 45;
                }
            } else if (rank == 'C') {
                if (roll <= 40) {
                    toolType = this.pickSkill(1);
                } else if (roll <= 60) {
                    toolType = this.pickSkill(2);
                } else if (roll <= 80) {
                    toolType = this.pickSkill(3);
                } else if ((toolType = this.pickSkill(4)) == -1) {
                    toolType = 45;
                }
            }

            // The loop repeats while toolType is -1. With a leader, 45 and 7 are both turned into
            // -1 and retried. Without one, 29 and 31 are. A category with no learned skill also
            // retries.
            if (this.leader != null) {
                if (toolType == 45) {
                    toolType = -1;
                }

                if (toolType != 7) {
                    continue;
                }
            } else {
                if (toolType == 29) {
                    toolType = -1;
                }

                if (toolType != 31) {
                    continue;
                }
            }

            toolType = -1;
        } while (toolType == -1);

        this.performAction((short) toolType);
    }

    // Returns a learned skill of the given category, starting at a random slot, or -1
    private int pickSkill(int toolType) {
        // The start slot comes from the low 4 bits mod skillCount. Each slot is checked once,
        // wrapping: with 3 skills and bits 7, it checks 1, 2, 0.
        int startIdx = (canvas.random.nextInt() & 15) % this.skillCount;

        for (int i = 0; i < this.skillCount; i++) {
            if (toolType == canvas.monsterDb.skills[this.skills[startIdx]].category) {
                return this.skills[startIdx];
            }

            startIdx = (startIdx + 1) % this.skillCount;
        }

        return -1;
    }

    // Picks the next action from the battle mode and the target's state
    public final void chooseAction() {
        this.updateTarget();
        // target must be a Leader, or the cast throws.
        Leader party = (Leader) this.target;
        if (battleState.mode == 1) {
            if (party.hasActive()) {
                boolean ignoreGuard = (canvas.random
                        .nextInt() & 1) == 0;
                // In mode 1 with an active party, action 3 wins on a coin flip, when the party is
                // guarded, or when the command is 13; otherwise action 2 is chosen. Other modes
                // give 0.
                this.nextAction = (ignoreGuard || party.guarded
                        || battleState.command == 13) ? 3
                                : 2;
                return;
            }

            this.nextAction = 2;
        } else {
            this.nextAction = 0;
        }
    }

    // Draws the side image and the unit sprite
    public final void drawPanel(Image front, Image back) {
        // The back image goes at (96,150) and the sprite at (166,156).
        canvas.drawImageAt(back, 96, 150);
        this.drawSprite(this.spriteId, 166, 156);
    }

    // Draws the unit's stat lines
    public final void drawStats() {
        canvas.gfx.setColor(0);
        String label = this.name + " Lv";
        String attr = label + this.level;
        // Stat lines step 16 pixels down from y 14 to y 110 at x 74.
        canvas.drawLeftText(attr, 74, 14);
        // attribute is 1-based here, so it must be at least 1.
        String attribute = canvas.monsterDb.attributes[this.attribute
                - 1];
        String attrLabel = "\u5c5e\u6027 " + attribute;
        canvas.drawLeftText(attrLabel, 74, 30);
        String hpLabel = "HP" + this.hp;
        canvas.drawLeftText(hpLabel, 74, 46);
        String atkLabel = "\u653b\u51fb" + this.attack;
        canvas.drawLeftText(atkLabel, 74, 62);
        String evLabel = "\u56de\u907f" + this.evade;
        canvas.drawLeftText(evLabel, 74, 78);
        String defLabel = "\u9632\u5fa1" + this.defense;
        canvas.drawLeftText(defLabel, 74, 94);
        String expLabel = "EXP " + this.exp;
        expLabel = expLabel + "/";
        // When nextExp returns -1 there is no next threshold, so dashes replace the number.
        expLabel = this.nextExp() != -1
                ? expLabel + this.nextExp()
                : expLabel + "-------";
        canvas.drawLeftText(expLabel, 74, 110);
    }

    public final void saveState(RecordStore store) {
        super.saveState(store);
        // All 10 slots are written whatever skillCount is, and loadState reads them back in the
        // same order after the inherited state.
        canvas.writeShorts(this.skills, 10);
        canvas.gameData.writeInt(this.skillCount);
    }

    public final void loadState(RecordStore store) {
        super.loadState(store);
        canvas.readShorts(this.skills, 10);
        this.skillCount = canvas.gameData.readInt();
    }

    public final int getDamage() {
        // creatureId is 1-based. Level 10 with damagePerLevel 3 gives 30.
        return this.level * canvas.monsterDb.creatures[this.creatureId
                - 1].damagePerLevel;
    }

    public final int getDefense() {
        return this.level * canvas.monsterDb.creatures[this.creatureId
                - 1].defensePerLevel;
    }

    // Returns the creature's bonus skill if the chance roll succeeds, else -1
    public final int rollSkill() {
        CreatureEntry creature = canvas.monsterDb.creatures[this.creatureId
                - 1];
        // The roll is 0..99 and succeeds when it is at most the chance, so a chance of 0 still
        // succeeds on a roll of 0, and 99 or more always succeeds.
        return (canvas.random.nextInt() & 255) % 100 <= creature.bonusSkillChance
                ? creature.bonusSkill
                : -1;
    }

    public final boolean canAct() {
        return true;
    }
}
