/*
 * Keeps the player's side of a battle on top of Leader: gold, four skill bits, five flag bits, 18
 * item counts and 40 storage slots for monsters kept outside the party. startBattle resets all of
 * it, then setupAction picks the action images and moves every party member into storage. refresh
 * loads the images that renderAt and the paint methods draw, and release frees them. handleInput,
 * updateTarget and handleSelect turn key presses into menu moves, target icons, monster swaps or
 * performAction calls, sharing menuPage, cursorIndex and cursor with the paint methods. saveState
 * and loadState write and read the same fields in the same order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Player side of a battle: status panel, battle menu, item and monster selection,
// and the stored monsters, items and gold that are saved with the game.
public final class BattleScreen extends Leader {

    /**
     * Picks the sprite frame in renderAt: 0 draws images[38] and any other value draws images[39];
     * reset sets it back to 0.
     */
    public int frameIndex;

    /**
     * Set only by setMode. Mode 0 makes canUseItem pass everything but ignores confirm on pages 0
     * and 1; mode 1 blocks the item list and action types 14 and 16.
     */
    private byte menuMode;
    /**
     * True while the item or member list opened from page 2 or 3 is showing; while set, up and
     * down move the list cursor instead of changing page.
     */
    private boolean inSubmenu;
    /**
     * Result of the last checkCatchTarget; outside mode 0, canUseItem refuses type 16 actions
     * unless it is true.
     */
    public boolean canCatch;
    /**
     * Cleared by refreshMenu when the item list built from itemCounts is empty; it stops the item
     * list from opening and paints the item label red.
     */
    private boolean itemsAvailable;
    /**
     * Number of pages that up and down cycle through: 5 in mode 0 (pages 0 to 4), 4 otherwise, so
     * the save page can be reached only in mode 0.
     */
    private byte modeCount;
    /**
     * Number of entries that left and right cycle through on pages 0 and 1: 4 on page 0, the
     * active member's skillCount on page 1.
     */
    private byte optionCount;
    public short menuPage;
    /**
     * Entry within page 0 or 1; on page 0, entry i stands for stat id 46 + i.
     */
    private short cursorIndex;
    /**
     * One list cursor shared by the item list, the member swap list and the next-monster list. It
     * is not assigned here and must be set before setMode or refreshMenu, which dereference it.
     */
    public MenuCursor cursor;
    /**
     * Saved and loaded ahead of Leader's data and this class's own fields.
     */
    public MapAvatar avatar;

    /**
     * reset runs before avatar exists, so reset must not touch avatar; the shown reset does not.
     */
    public BattleScreen(MonsterBattleCanvas rootCanvas) {
        super(rootCanvas);
        reset();
        avatar = new MapAvatar(rootCanvas);
    }

    /**
     * After Leader's reset, restores the player defaults: 100 gold, no skill or flag bits, and
     * every item count and storage slot at zero. A zero storedLevels entry means the slot is empty
     * to checkCatchTarget.
     */
    public final void reset() {
        super.reset();
        frameIndex = 0;
        gold = 100;
        skillFlags = 0;
        flagBits = 0;

        // 18 and 40 match the array sizes and the counts that saveState and loadState use.
        for (int i = 0; i < 18; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < 40; i++) {
            storedLevels[i] = 0;
            storedAttacks[i] = 0;
            storedEvades[i] = 0;
            storedDefenses[i] = 0;
            storedHps[i] = 0;
            storedExps[i] = 0;
        }
    }

    /**
     * Always returns true. Because reset runs first, starting a battle through this method
     * discards gold, items and storage held by this object.
     */
    public final boolean startBattle(boolean playerAttacks, int grade) {
        reset();
        setupAction(playerAttacks, grade);
        return true;
    }

    /**
     * Loads images 20 and 21, the two sprite frames for actionType into slots 38 and 39, and for
     * actionType 84 or 86 a matching image into slot 22; slot 40 is built from compressed resource
     * 83 for selectedId. For example, actionType 84 loads 84, 85 and 81. With an active member, it
     * also clears actionDone and loads that member's face.
     */
    public final void refresh() {
        canvas.loadImage(20, 79);
        canvas.loadImage(21, 80);
        canvas.loadImage(38, actionType);
        canvas.loadImage(39, actionType + 1);
        if (actionType == 84) {
            canvas.loadImage(22, 81);
        }
        if (actionType == 86) {
            canvas.loadImage(22, 82);
        }
        canvas.images[40] = canvas.loadCompressedImage(83, selectedId);
        if (activeIndex != -1 && members[activeIndex] != null) {
            actionDone = false;
            members[activeIndex].loadFace();
        }
    }

    /**
     * Frees the slots refresh fills per action (38, 39, 40, 22) and the active face; images 20 and
     * 21 stay loaded.
     */
    public final void release() {
        canvas.releaseImage(38);
        canvas.releaseImage(39);
        canvas.releaseImage(40);
        canvas.releaseImage(22);
        if (activeIndex != -1) {
            members[activeIndex].releaseFace();
        }
    }

    public final void renderDefault() {
        renderAt(0, 0);
    }

    /**
     * The active member draws itself first, so the player's sprite and bars are painted over it.
     */
    public final void renderAt(int originX, int originY) {
        // Only the x origin is shifted by offsetX; originY is used as given.
        int baseX = originX - offsetX;

        if (activeIndex != -1) {
            members[activeIndex].draw();
        }

        // With origin (0, 0) and offsetX 0 the sprite sits at (0, 60), the status at (30, 110) and
        // the menu at (45, 45). drawX and drawY keep the sprite position.
        int baseY = originY + 80;
        drawX = baseX - 0;
        drawY = baseY - 20;

        // visible hides only the sprite frame and the image from slot 40; both bars below are
        // still drawn.
        if (visible) {
            if (frameIndex == 0) {
                canvas.drawWholeImage(canvas.gfx, canvas.images[38], baseX - 0, baseY - 20);
            } else {
                canvas.drawWholeImage(canvas.gfx, canvas.images[39], baseX - 0, baseY - 20);
            }
            // The slot 40 image sits 6 px right of and 10 px below the sprite's top-left corner.
            canvas.drawWholeImage(canvas.gfx, canvas.images[40], (baseX + 6) - 0, (baseY + 10) - 20);
        }

        drawHpBar(baseX + 30 - 0, baseY + 50 - 20);
        drawMpBar(baseX + 45 - 0, baseY - 15 - 20);
    }

    /**
     * actionType becomes 84 when the player attacks and 86 otherwise, and refresh loads images
     * from that number. grade is kept in selectedId, which chooses image 40, the attribute
     * paintStatus shows and the bit markDone sets. All party members then move into storage, each
     * keyed by its creatureId.
     */
    public final void setupAction(boolean playerAttacks, int grade) {
        int idx;

        skillFlags = 0;

        if (playerAttacks) {
            idx = 84;
        } else {
            idx = 86;
        }
        actionType = idx;

        actionPending = true;
        selectedId = (byte) grade;
        // The count is taken before the loop because storeMonster shrinks memberCount. Testing
        // memberCount directly would stop halfway: with 4 members, i reaches 2 while 2 remain, so
        // 2 would be left in the party.
        int num = memberCount;
        int i = 0;
        // Moves every party member into storage; the list shrinks each time, so index 0 is always next
        while (i < num) {
            storeMonster(memberAt(0).creatureId, 0);
            i++;
        }
    }

    /**
     * Draws the HUD image at the bottom of the screen with the gold value over it.
     */
    public final void paintHud(Image img) {
        canvas.drawImageAt(img, 0, 152);
        drawStatAt(gold, 82, 158);
    }

    /**
     * Draws stat lines at x 74, 16 px apart from y 14 to y 126, then one icon for each of the four
     * low skill bits, 20 px apart.
     */
    public final void paintStatus() {
        String text;
        canvas.gfx.setColor(0);

        text = new StringBuffer().append("罗达 Lv").append(level).toString();
        canvas.drawLeftText(text, 74, 14);

        // attributes is indexed by selectedId - 1, so selectedId must be at least 1.
        text = new StringBuffer().append("属性 ").append(gameData.monsterDb.attributes[selectedId - 1]).toString();
        canvas.drawLeftText(text, 74, 30);

        // HP and MP are joined with no separator: hp 30 and mp 12 give "HP30MP12".
        text = new StringBuffer().append("HP").append(hp).toString();
        text = new StringBuffer().append(text).append("MP").toString();
        text = new StringBuffer().append(text).append(mp).toString();
        canvas.drawLeftText(text, 74, 46);

        text = new StringBuffer().append("攻击").append(attack).toString();
        canvas.drawLeftText(text, 74, 62);

        text = new StringBuffer().append("回避").append(evade).toString();
        canvas.drawLeftText(text, 74, 78);

        // The 魔力 line prints the speed field.
        text = new StringBuffer().append("魔力").append(speed).toString();
        canvas.drawLeftText(text, 74, 94);

        text = new StringBuffer().append("防御").append(defense).toString();
        canvas.drawLeftText(text, 74, 110);

        text = new StringBuffer().append("EXP ").append(exp).toString();
        text = new StringBuffer().append(text).append("/").toString();
        // A nextExp of -1 prints dashes instead of a target; nextExp is called a second time to
        // append the value.
        if (nextExp() != -1) {
            text = new StringBuffer().append(text).append(nextExp()).toString();
        } else {
            text = new StringBuffer().append(text).append("-------").toString();
        }
        canvas.drawLeftText(text, 74, 126);

        // Bits 1, 2, 4 and 8 match skill levels 1 to 4 as set by unlockSkill.
        if ((skillFlags & 1) != 0) {
            canvas.drawSprite(32, 78, 139);
        }
        if ((skillFlags & 2) != 0) {
            canvas.drawSprite(33, 98, 139);
        }
        if ((skillFlags & 4) != 0) {
            canvas.drawSprite(34, 118, 139);
        }
        if ((skillFlags & 8) != 0) {
            canvas.drawSprite(35, 138, 139);
        }
    }

    /**
     * Finds the first skill entry whose id equals type, sets bit level - 1 and returns the level;
     * for level 3 that is bit value 4. With no match, nothing changes and 0 is returned.
     */
    public final int unlockSkill(int type) {
        int level = 0;
        for (int i = 0; i < gameData.monsterDb.skillCount; i++) {
            if (gameData.monsterDb.skills[i].id == type) {
                level = gameData.monsterDb.skills[i].level;
                skillFlags |= (1 << (level - 1));
                return level;
            }
        }
        return level;
    }

    /**
     * Uses the same lookup as unlockSkill and tests that entry's bit; the first matching id
     * decides, even when its bit is clear.
     */
    public final boolean hasSkill(int type) {
        for (int i = 0; i < gameData.monsterDb.skillCount; i++) {
            if (gameData.monsterDb.skills[i].id == type) {
                int level = gameData.monsterDb.skills[i].level;
                if (((skillFlags >> (level - 1)) & 1) != 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Counts only bits 0 to 3: skillFlags 0b1011 gives 3.
     */
    public final int countSkills() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (((skillFlags >> i) & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * slot is 1-based and must be -1 or from 1 to 18. -1, or a stack already at 9, returns -1 and
     * leaves the counts unchanged; otherwise the count goes up by one and slot is returned.
     */
    public final int addItemCount(int slot) {
        if (slot == -1 || itemCounts[slot - 1] == 9) {
            return -1;
        }
        itemCounts[slot - 1]++;
        return slot;
    }

    /**
     * Recomputed from false on each call. Catching needs a catchable target, a party of other than
     * 4 members, stamina at most hp / 10 with integer division (hp 95 allows stamina up to 9), an
     * empty storage slot for the id, and no party member with the same creatureId.
     */
    public final void checkCatchTarget(BattleActor target) {
        canCatch = false;
        if (!target.isCatchable()) {
            return;
        }
        int id = target.creatureId;
        if (memberCount != 4) {
            int threshold = target.hp / 10;
            if (target.stamina <= threshold && storedLevels[id - 1] == 0) {
                canCatch = true;
                // The loop does not break; any matching member clears the flag.
                for (int i = 0; i < memberCount; i++) {
                    if (memberAt(i).creatureId == id) {
                        canCatch = false;
                    }
                }
            }
        }
    }

    /**
     * Picks the page count for the mode, then resetCursor returns to page 0 and rebuilds the item
     * list.
     */
    public final void setMode(int mode) {
        menuMode = (byte) mode;
        byte mc;
        if (mode == 0) {
            mc = 5;
        } else {
            mc = 4;
        }
        modeCount = mc;
        optionCount = 4;
        resetCursor();
    }

    /**
     * Back to page 0, entry 0, with page 0's four entries, then refreshMenu closes any open list
     * and clears the message.
     */
    public final void resetCursor() {
        menuPage = 0;
        cursorIndex = 0;
        optionCount = 4;
        refreshMenu();
    }

    /**
     * Closes any open list and rebuilds the item list from itemCounts to decide whether the item
     * page can open. With no active member and cursorIndex 1, both page and entry fall back to 0.
     */
    public final void refreshMenu() {
        inSubmenu = false;
        itemsAvailable = true;

        cursor.setItems(itemCounts, gameData.monsterDb.itemCount);
        if (cursor.isEmpty()) {
            itemsAvailable = false;
        }

        if (!hasActive() && cursorIndex == 1) {
            menuPage = 0;
            cursorIndex = 0;
        }

        message = "";
    }

    // Menu pages: 0 hero actions, 1 monster actions, 2 items, 3 swap monster, 4 save
    public final boolean handleInput() {
        // Key code 62 is '>', which only closes an open list.
        boolean close = canvas.keyState(62) == 1;
        // Each direction also accepts a keypad digit: 5 for fire, 2 up, 8 down, 4 left, 6 right.
        boolean confirm = canvas.keyState(Canvas.FIRE) == 1 || canvas.keyState(Canvas.KEY_NUM5) == 1;
        boolean up = canvas.keyState(Canvas.UP) == 1 || canvas.keyState(Canvas.KEY_NUM2) == 1;
        boolean down = canvas.keyState(Canvas.DOWN) == 1 || canvas.keyState(Canvas.KEY_NUM8) == 1;
        boolean left = canvas.keyState(Canvas.LEFT) == 1 || canvas.keyState(Canvas.KEY_NUM4) == 1;
        boolean right = canvas.keyState(Canvas.RIGHT) == 1 || canvas.keyState(Canvas.KEY_NUM6) == 1;

        // Pages change only while no list is open; each page change resets the entry and clears
        // the message.
        if (!inSubmenu) {
            if (up || down) {
                cursorIndex = 0;
                message = "";
                if (up) {
                    // Wraps around: up from page 0 goes to modeCount - 1, which is 4 in mode 0 and
                    // 3 otherwise.
                    if (--menuPage < 0) {
                        menuPage = (short) (modeCount - 1);
                    }
                } else {
                    menuPage = (short) ((menuPage + 1) % modeCount);
                }
                // On page 1 with no active member, optionCount keeps its previous value.
                if (menuPage == 0) {
                    optionCount = 4;
                } else if (menuPage == 1 && hasActive()) {
                    optionCount = (byte) activeMember().skillCount;
                }
            }
        }

        // Left and right wrap within optionCount; confirm acts only outside mode 0. True is
        // returned only after performAction runs, so the caller can tell a command was issued.
        if (menuPage == 0 || menuPage == 1) {
            if (left) {
                if (--cursorIndex < 0) {
                    cursorIndex = (byte) (optionCount - 1);
                }
            } else if (right) {
                cursorIndex = (byte) ((cursorIndex + 1) % optionCount);
            } else if (confirm && menuMode != 0) {
                if (menuPage == 0) {
                    // Page 0 offers stat ids 46 to 49.
                    if (canUseItem(46 + cursorIndex)) {
                        performAction((short) (46 + cursorIndex));
                        return true;
                    }
                } else if (hasActive()) {
                    // With an active member that is not ready, nothing happens and false is
                    // returned.
                    if (!isReady()) {
                        return false;
                    }
                    // Page 1 entries map through the active member's skills array to stat ids.
                    short commandSlot = activeMember().skills[cursorIndex];
                    if (canUseItem(commandSlot)) {
                        performAction(commandSlot);
                        return true;
                    }
                }
            }
            return false;
        }

        // Page 4 takes no input here.
        if (menuPage != 2 && menuPage != 3) {
            return false;
        }

        // With no list open, confirm only opens one: the item list needs items and a mode other
        // than 1, and the member list needs at least one member. Opening never counts as a
        // command.
        if (!inSubmenu) {
            if (confirm) {
                if (menuPage == 2 && itemsAvailable && menuMode != 1) {
                    cursor.setItems(itemCounts, gameData.monsterDb.itemCount);
                } else if (menuPage != 3 || memberCount == 0) {
                    return false;
                } else {
                    cursor.setTargets(members, memberCount);
                }
                cursor.open();
                inSubmenu = true;
            }
            return false;
        }

        // With a list open, up and down move its cursor, the close key shuts it, and only confirm
        // goes further.
        if (up) {
            cursor.moveUp();
            return false;
        }
        if (down) {
            cursor.moveDown();
            return false;
        }
        if (close) {
            inSubmenu = false;
            return false;
        }

        if (!confirm) {
            return false;
        }

        // The cursor gives a 1-based item slot. Its count is lowered before performAction runs the
        // item's stat, then the list closes and true is returned.
        if (menuPage == 2) {
            int slotIndex = cursor.selectedItem();
            if (!canUseSlot(slotIndex)) {
                return false;
            }

            ItemType item = gameData.monsterDb.items[slotIndex - 1];
            itemCounts[slotIndex - 1]--;
            performAction(item.targetId);
            inSubmenu = false;
            return true;
            
        } 
        
        // The chosen member must differ from the active one and be alive. A swap loads the new
        // face, sets a "name!" message, closes the list and returns false, unlike using an item.
        int memberIndex = cursor.index;
        if (activeIndex == memberIndex || !members[memberIndex].isAlive()) {
            return false;
        }
        selectMonster(memberIndex);
        actionDone = false;
        members[activeIndex].loadFace();
        message = new StringBuffer().append(activeMember().name).append("!").toString();
        inSubmenu = false;
        return false;
    }

    /**
     * Draws the 12x12 cell that starts row * 12 px into sprite 3.
     */
    private void drawIcon(int row, int x, int y) {
        canvas.drawSpriteRegion(3, x, y, 12, 12, row * 12, 0);
    }

    /**
     * Labels go at x 33 and details are centered at x 110. Pages 0 and 1 fall through to the final
     * description draw at y 199, while the other pages return early. Red marks anything that
     * cannot be used, using the same checks as handleInput.
     */
    public final void paintMenu(Image listBackground) {
        String text;
        int textY;
        drawIcon(0, 6, 182);
        drawIcon(1, 6, 196);
        canvas.gfx.setColor(0);

        int skillIndex;
        if (menuPage == 0) {
            canvas.gfx.setColor(0);
            if (menuMode == 0) {
                canvas.drawCenteredText("罗达", 33, 195);
            } else {
                canvas.drawCenteredText("罗达", 33, 185);
                canvas.drawCenteredText("行动", 33, 203);
            }

            drawIcon(2, 46, 177);
            drawIcon(3, 162, 177);

            // Red applies to both the action name and its description, since both are drawn after
            // this.
            if (!canUseItem(46 + cursorIndex)) {
                canvas.gfx.setColor(0xff0000);
            }

            // stats is indexed by stat id - 1, so entry 0 reads stats[45].
            StatRecord stat = gameData.monsterDb.stats[46 + cursorIndex - 1];
            String description = describeAction(stat);
            canvas.drawCenteredText(stat.name, 110, 183);
            text = description;
            textY = 199;
        } else if (menuPage == 1) {
            canvas.gfx.setColor(0);
            if (!hasActive()) {
                canvas.gfx.setColor(0xff0000);
            }

            if (menuMode == 0) {
                canvas.drawCenteredText("怪兽", 33, 195);
            } else {
                canvas.drawCenteredText("怪兽", 33, 185);
                canvas.drawCenteredText("行动", 33, 203);
            }
            
            // With no active member, only the red label is drawn.
            if (!hasActive()) {
                return;
            }
            

            drawIcon(2, 46, 177);
            drawIcon(3, 162, 177);

            skillIndex = activeMember().skills[cursorIndex];
            if (!canUseItem(skillIndex)) {
                canvas.gfx.setColor(0xff0000);
            }

            StatRecord stat = gameData.monsterDb.stats[skillIndex - 1];
            String description = describeAction(stat);
            canvas.drawCenteredText(stat.name, 110, 183);
            text = description;
            textY = 199;
        } else {
            if (menuPage == 2) {
                if (menuMode == 1 || !itemsAvailable) {
                    canvas.gfx.setColor(0xff0000);
                }
                canvas.drawCenteredText("道具", 33, 195);
                
                if (menuMode != 0) {
                    canvas.drawCenteredText("选择使用的道具", 110, 183);
                    canvas.drawCenteredText("T3", 110, 199);
                } else {
                    canvas.drawCenteredText("选择使用的道具", 110, 195);
                }

                if (!inSubmenu) {
                    return;
                }

                canvas.drawImageAt(listBackground, 54, 90);

                // A selected item of 0 means nothing is selected, so the detail box is skipped.
                skillIndex = cursor.selectedItem();
                if (skillIndex != 0) {
                    ItemType item = gameData.monsterDb.items[skillIndex - 1];
                    canvas.drawSprite(19, 123, 75);
                    canvas.drawSprite(18, 43, 30);
                    canvas.gfx.setColor(0);
                    canvas.drawLeftText(item.lines[0], 48, 45);
                    canvas.drawLeftText(item.lines[1], 48, 65);
                }

                canvas.gfx.setColor(57311);
                // Highlight bar at y 95 + currentIndex * 18; a currentIndex of 2 puts it at y 131.
                canvas.gfx.fillRect(58, 115 + cursor.currentIndex() * 18 - 20, 112, 18);

                byte[] items = cursor.items;
                // cursor.index / 4 * 4 is the first entry of the visible page of four, so index 6
                // shows entries 4 to 7. A 0 entry ends the list. Rows are drawn at y 107 + row *
                // 18.
                for (int row = 0; row < 4 && items[row + cursor.index / 4 * 4] != 0; row++) {
                    ItemType item = gameData.monsterDb.items[items[row + cursor.index / 4 * 4] - 1];
                    if (canUseSlot(items[row + cursor.index / 4 * 4])) {
                        canvas.gfx.setColor(0);
                    } else {
                        canvas.gfx.setColor(0xff0000);
                    }
                    canvas.drawLeftText(item.name, 60, 17 + row * 18 + 110 - 20);
                    // The count for the item slot is printed at x 150, to the right of the item
                    // name at x 60.
                    text = new StringBuffer().append("").append(itemCounts[items[row + cursor.index / 4 * 4] - 1]).toString();
                    canvas.drawLeftText(text, 150, 17 + row * 18 + 110 - 20);
                }

                // The up arrow uses the cell 12 px into sprite 4 and the down arrow the first
                // cell.
                if (cursor.hasMoreAbove()) {
                    canvas.drawSpriteRegion(4, 106, 88, 12, 6, 12, 0);
                }
                if (cursor.hasMoreBelow()) {
                    canvas.drawSpriteRegion(4, 106, 166, 12, 6, 0, 0);
                }
                return;
            }

            if (menuPage == 3) {
                if (memberCount == 0) {
                    canvas.gfx.setColor(0xff0000);
                }
                canvas.drawCenteredText("替换", 33, 195);
                
                if (menuMode != 0) {
                    canvas.drawCenteredText("选择怪兽", 110, 183);
                    canvas.drawCenteredText("T0", 110, 199);
                } else {
                    canvas.drawCenteredText("选择怪兽", 110, 195);
                }

                if (!inSubmenu) {
                    return;
                }

                canvas.drawImageAt(listBackground, 54, 90);

                // 0xdfdf is the same value as the 57311 used for the item list highlight.
                canvas.gfx.setColor(0xdfdf);
                canvas.gfx.fillRect(58, 115 + cursor.currentIndex() * 18 - 20, 112, 18);

                // Same paging as the item list, but over members: each row comes from idx % 4.
                for (int idx = cursor.index / 4 * 4; idx < memberCount && idx < 4 + cursor.index / 4 * 4; idx++) {
                    // Red for the active member and for fainted members, the two choices
                    // handleInput rejects.
                    if (activeIndex != idx && members[idx].isAlive()) {
                        canvas.gfx.setColor(0);
                    } else {
                        canvas.gfx.setColor(0xff0000);
                    }
                    canvas.drawLeftText(members[idx].name, 60, 17 + idx % 4 * 18 + 110 - 20);
                    text = new StringBuffer().append("Lv").append(members[idx].level).toString();
                    canvas.drawLeftText(text, 134, 17 + idx % 4 * 18 + 110 - 20);
                }

                if (cursor.hasMoreAbove()) {
                    canvas.drawSpriteRegion(4, 106, 88, 12, 6, 12, 0);
                }
                if (cursor.hasMoreBelow()) {
                    canvas.drawSpriteRegion(4, 106, 166, 12, 6, 0, 0);
                }
                return;
            }

            // Page 4 draws only its save label; any other page value draws nothing.
            if (menuPage != 4) {
                return;
            }
            text = " 保存";
            textY = 195;
            canvas.drawCenteredText(text, 33, textY);
            return;
        }

        // Reached only from pages 0 and 1, with the action description.
        canvas.drawCenteredText(text, 110, textY);
    }

    /**
     * Sets iconState (0 to 3) from action.type for paintTargetIcon and returns true once targeting
     * is settled. Types 3, 4, 14 and 18 settle on 0; types 5 and 19 to 23 on 1; types 13 and 16 on
     * 3, or 2 for a catchable target. Types 1, 2, 17 and 6 to 12 may wait for a key press. Any
     * other type returns false on every call.
     */
    public final boolean updateTarget() {
        boolean confirm = canvas.keyState(Canvas.FIRE) == 1 || canvas.keyState(Canvas.KEY_NUM5) == 1;
        boolean up = canvas.keyState(Canvas.UP) == 1 || canvas.keyState(Canvas.KEY_NUM2) == 1;
        boolean down = canvas.keyState(Canvas.DOWN) == 1 || canvas.keyState(Canvas.KEY_NUM8) == 1;
        boolean left = canvas.keyState(Canvas.LEFT) == 1 || canvas.keyState(Canvas.KEY_NUM4) == 1;
        boolean right = canvas.keyState(Canvas.RIGHT) == 1 || canvas.keyState(Canvas.KEY_NUM6) == 1;

        byte rank = action.type;
        if (rank == 1 || rank == 2 || rank == 17) {
            if (target.isCatchable()) {
                iconState = 2;
                return true;
            } else if (target.actionDone) {
                iconState = 3;
                return true;
            } else {
                if (left || right || up || down) {
                    // From 0 or 1, the first direction press goes to 2; after that presses
                    // alternate between 2 and 3, and confirm ends the choice.
                    iconState = (byte) (iconState == 2 ? 3 : 2);
                }
                return confirm;
            }
        }

        if (rank == 13 || rank == 16) {
            iconState = 3;
            if (target.isCatchable()) {
                iconState = 2;
            }
            return true;
        }

        if (rank == 3 || rank == 4 || rank == 14 || rank == 18) {
            iconState = 0;
            return true;
        }

        if (rank == 5 || (19 <= rank && rank <= 23)) {
            iconState = 1;
            return true;
        }

        if (6 <= rank && rank <= 12) {
            // When not ready, these types settle at once on 0.
            if (!isReady()) {
                iconState = 0;
                return true;
            } else {
                if (left || right || up || down) {
                    // XOR 1 swaps 0 with 1 and 2 with 3, and the press itself never ends
                    // targeting.
                    iconState = (byte) (iconState ^ 1);
                    return false;
                } else {
                    return confirm;
                }
            }
        }
        return false;
    }

    /**
     * Draws sprite 28 at x 80 for states 0 and 3 and at x 120 for states 1 and 2, then an 11x11
     * piece of sprite 29 beside it. States 2 and 3 pass 11 instead of 0 in the argument position
     * that drawIcon fills with row * 12. Any other state draws nothing.
     */
    public final void paintTargetIcon() {
        int x;
        int y;
        int w;
        int h;
        int anchor;

        if (iconState == 0) {
            canvas.drawSprite(28, 80, 100);
            x = 69;
            y = 100;
            w = 11;
            h = 11;
            anchor = 0;
        } else if (iconState == 1) {
            canvas.drawSprite(28, 120, 100);
            x = 109;
            y = 100;
            w = 11;
            h = 11;
            anchor = 0;
        } else if (iconState == 2) {
            canvas.drawSprite(28, 120, 100);
            x = 165;
            y = 100;
            w = 11;
            h = 11;
            anchor = 11;
        } else if (iconState == 3) {
            canvas.drawSprite(28, 80, 100);
            x = 125;
            y = 100;
            w = 11;
            h = 11;
            anchor = 11;
        } else {
            return;
        }

        canvas.drawSpriteRegion(29, x, y, w, h, anchor, 0);
    }

    /**
     * Takes a 1-based stat id. handleInput uses it to allow actions and paintMenu to color them,
     * so an action painted red is never run.
     */
    private boolean canUseItem(int skillIndex) {
        int aType = gameData.monsterDb.stats[skillIndex - 1].type;
        // Checks run in order. Mode 1 always blocks types 14 and 16. Mode 0 allows everything.
        // Otherwise stat.mpCost must not exceed mp, and type 16 also needs canCatch.
        if (menuMode == 1 && (aType == 14 || aType == 16)) {
            return false;
        } else if (menuMode == 0) {
            return true;
        } else if (mp < gameData.monsterDb.stats[skillIndex - 1].mpCost) {
            return false;
        } else if (aType != 16 || canCatch) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes a 1-based item slot. An item whose stat type is 5 or 19 to 23, the types updateTarget
     * gives iconState 1, needs isReady. Otherwise mode 0 checks available and other modes check
     * count; a type 20 item while not ready fails in any mode.
     */
    private boolean canUseSlot(int slotIndex) {
        ItemType item = gameData.monsterDb.items[slotIndex - 1];
        boolean isRestore = false;

        int aType = gameData.monsterDb.stats[item.targetId - 1].type;
        if (aType == 5 || (19 <= aType && aType <= 23)) {
            isRestore = true;
        }

        if (!isReady() && isRestore) {
            return false;
        } else if (menuMode == 0) {
            if (item.available == 0) {
                return false;
            }
        } else if (item.count == 0) {
            return false;
        }
        return true;
    }

    /**
     * Types 3 to 5 show a heal amount, and types 9 to 14 and 16 to 18 a fixed label. Other types,
     * 15 included, fall to the range tests, and anything left shows its power. The text always
     * ends with "T" and the cost.
     */
    private static String describeAction(StatRecord stat) {
        // A power of 9999 means a full heal. For example, type 3, mpCost 5, power 30 and cost 2
        // give "MP5恢复30T2".
        String text = new StringBuffer().append("MP").append(stat.mpCost).toString();

        if (3 <= stat.type && stat.type <= 5) {
            if (stat.power == 9999) {
                text = new StringBuffer().append(text).append("HP全满").toString();
            } else {
                text = new StringBuffer().append(text).append("恢复").toString();
                text = new StringBuffer().append(text).append(stat.power).toString();
            }
        } else if (stat.type == 9) {
            text = new StringBuffer().append(text).append("状态恢复").toString();
        } else if (stat.type == 10) {
            text = new StringBuffer().append(text).append("攻击上升").toString();
        } else if (stat.type == 11) {
            text = new StringBuffer().append(text).append("防御上升").toString();
        } else if (stat.type == 12) {
            text = new StringBuffer().append(text).append("回避上升").toString();
        } else if (stat.type == 13) {
            text = new StringBuffer().append(text).append("净化").toString();
        } else if (stat.type == 14) {
            text = new StringBuffer().append(text).append("逃走").toString();
        } else if (stat.type == 16) {
            text = new StringBuffer().append(text).append("捕获").toString();
        } else if (stat.type == 17) {
            text = new StringBuffer().append(text).append("自爆").toString();
        } else if (stat.type == 18) {
            text = new StringBuffer().append(text).append("防御").toString();
        } else if (stat.range == 1 && stat.power == 0) {
            text = new StringBuffer().append(text).append("催眠").toString();
        } else if (stat.range == 3 && stat.power == 0) {
            text = new StringBuffer().append(text).append("麻痹").toString();
        } else {
            text = new StringBuffer().append(text).append("威力").toString();
            text = new StringBuffer().append(text).append(stat.power).toString();
        }

        text = new StringBuffer().append(text).append("T").toString();
        text = new StringBuffer().append(text).append(stat.cost).toString();

        return text;
    }

    /**
     * An index outside 0 to memberCount - 1 is ignored, so activeIndex keeps its old value.
     */
    public final void selectMonster(int memberIndex) {
        if (0 <= memberIndex && memberIndex < memberCount) {
            activeIndex = memberIndex;
        }
    }

    /**
     * count only records whether any member is alive. With none, activeIndex becomes -1 and false
     * is returned; otherwise the member list opens for handleSelect and paintSelection, and true
     * is returned.
     */
    public final boolean clearSelectionIfNone() {
        int count = 0;
        for (int i = 0; i < memberCount; i++) {
            if (memberAt(i).isAlive()) {
                count = 1;
            }
        }

        if (count == 0) {
            activeIndex = -1;
            return false;
        } else {
            cursor.setTargets(members, memberCount);
            cursor.open();
            return true;
        }
    }

    /**
     * Picks the next monster when a new one must come out. It reads only the Canvas UP, DOWN and
     * FIRE keys, with no keypad digits. A valid pick reloads images through refresh, hides the new
     * member with state 4 and 18 animation frames, sets a "name!" message and returns true.
     */
    public final boolean handleSelect() {
        if (canvas.keyState(Canvas.UP) == 1) {
            cursor.moveUp();
        } else if (canvas.keyState(Canvas.DOWN) == 1) {
            cursor.moveDown();
        } else if (canvas.keyState(Canvas.FIRE) == 1) {
            int memberIndex = cursor.currentIndex();
            if (activeIndex == memberIndex || !members[memberIndex].isAlive()) {
                return false;
            }

            selectMonster(memberIndex);
            refresh();

            BattleActor member = activeMember();
            member.state = 4;
            member.animFrames = 18;
            member.visible = false;
            message = new StringBuffer().append(member.name).append("!").toString();
            return true;
        }
        return false;
    }

    /**
     * Same list layout as the swap page of paintMenu, but 20 px lower, with the arrows at y 108
     * and y 186.
     */
    public final void paintSelection(Image listBackground) {
        canvas.gfx.setColor(0);
        canvas.drawCenteredText("选择下一个出场的怪兽", 86, 194);
        canvas.drawImageAt(listBackground, 54, 110);
        canvas.gfx.setColor(57311);
        canvas.gfx.fillRect(58, 115 + cursor.currentIndex() * 18, 112, 18);
        canvas.gfx.setColor(57311);

        for (int idx = cursor.index / 4 * 4; idx < memberCount && idx < 4 + cursor.index / 4 * 4; idx++) {
            if (activeIndex != idx && members[idx].isAlive()) {
                canvas.gfx.setColor(0);
            } else {
                canvas.gfx.setColor(0xff0000);
            }

            canvas.drawLeftText(members[idx].name, 60, 17 + idx % 4 * 18 + 110);
            String text = new StringBuffer().append("Lv").append(members[idx].level).toString();
            canvas.drawLeftText(text, 134, 17 + idx % 4 * 18 + 110);
        }

        if (cursor.hasMoreAbove()) {
            canvas.drawSpriteRegion(4, 106, 108, 12, 6, 12, 0);
        }
        if (cursor.hasMoreBelow()) {
            canvas.drawSpriteRegion(4, 106, 186, 12, 6, 0, 0);
        }
    }

    /**
     * Sets stamina to 1 for every member that isAlive reports as not alive.
     */
    public final void markDefeated() {
        for (int i = 0; i < memberCount; i++) {
            if (!memberAt(i).isAlive()) {
                memberAt(i).stamina = 1;
            }
        }
    }

    /**
     * Writes avatar, then Leader's data, then gold as an int, the two flag bytes, 18 item bytes,
     * four 40-byte storage arrays and two 40-int arrays. loadState reads them in this same order,
     * so any change must be made in both.
     */
    public final void saveState(RecordStore store) {
        avatar.saveState();
        super.saveState(store);

        gameData.writeInt(gold);
        gameData.writeByte(skillFlags);
        gameData.writeByte(flagBits);
        gameData.writeBytes(itemCounts, 18);
        gameData.writeBytes(storedLevels, 40);
        gameData.writeBytes(storedAttacks, 40);
        gameData.writeBytes(storedEvades, 40);
        gameData.writeBytes(storedDefenses, 40);
        gameData.writeInts(storedHps, 40);
        gameData.writeInts(storedExps, 40);
    }

    /**
     * Must read exactly what saveState wrote, in the same order and with the same sizes.
     */
    public final void loadState(RecordStore store) {
        avatar.loadState();
        super.loadState(store);

        gold = gameData.readInt();
        skillFlags = gameData.readByte();
        flagBits = gameData.readByte();
        gameData.readBytes(itemCounts, 18);
        gameData.readBytes(storedLevels, 40);
        gameData.readBytes(storedAttacks, 40);
        gameData.readBytes(storedEvades, 40);
        gameData.readBytes(storedDefenses, 40);
        gameData.readInts(storedHps, 40);
        gameData.readInts(storedExps, 40);
    }

    /**
     * 15 means bits 0 to 3, all four skill levels, are set.
     */
    public final boolean allSkillsLearned() {
        return skillFlags == 15;
    }

    /**
     * Sets bit selectedId - 1; selectedId 3 adds value 4. selectedId must be from 1 to 8 to fit
     * the byte.
     */
    public final void markDone() {
        flagBits |= 1 << (selectedId - 1);
    }

    public final boolean anyFlagSet() {
        return flagBits != 0;
    }

    /**
     * flagIndex is 1-based, like selectedId in markDone.
     */
    public final boolean hasFlag(int flagIndex) {
        return ((flagBits >> (flagIndex - 1)) & 1) != 0;
    }

    /**
     * 31 means bits 0 to 4 are all set, one for each selectedId from 1 to 5.
     */
    public final boolean allFlagsSet() {
        return flagBits == 31;
    }

    /**
     * A numeric comparison, not a bit count: 15 (the first four bits) passes, and so does 16 (only
     * the fifth bit).
     */
    public final boolean hasManyFlags() {
        return flagBits >= 15;
    }

    public final boolean isFifthSlot() {
        return selectedId == 5;
    }

    // Copies a party member's stats into the storage slot for its monster id and removes it from the party
    public final void storeMonster(int slotIndex, int memberIndex) {
        // A nonzero level marks the slot as occupied, and checkCatchTarget refuses a monster whose
        // level is stored. This overwrites whatever the slot held before.
        storedLevels[slotIndex - 1] = memberAt(memberIndex).level;
        storedAttacks[slotIndex - 1] = memberAt(memberIndex).attack;
        storedEvades[slotIndex - 1] = memberAt(memberIndex).evade;
        storedDefenses[slotIndex - 1] = memberAt(memberIndex).defense;
        // hp is stored as an int, and releaseMonster casts it back to short.
        storedHps[slotIndex - 1] = memberAt(memberIndex).hp;
        storedExps[slotIndex - 1] = memberAt(memberIndex).exp;

        // Removal comes last because memberAt(memberIndex) refers to this member only until it is
        // removed.
        removeMember(memberIndex);
    }

    /**
     * Does nothing when the party is full. Otherwise it adds a member for the monster id with its
     * stored level, restores the other stats over the defaults, and resets its state.
     */
    public final void releaseMonster(int slotIndex) {
        if (isFull()) {
            return;
        }

        addMember((byte) slotIndex, storedLevels[slotIndex - 1]);

        // The member added by addMember is taken to be the last one.
        int newIndex = memberCount - 1;
        memberAt(newIndex).attack = storedAttacks[slotIndex - 1];
        memberAt(newIndex).evade = storedEvades[slotIndex - 1];
        memberAt(newIndex).defense = storedDefenses[slotIndex - 1];
        memberAt(newIndex).hp = (short) storedHps[slotIndex - 1];
        memberAt(newIndex).exp = storedExps[slotIndex - 1];
        memberAt(newIndex).resetState();

        // The stored values are copied into the new member first and only then zeroed. Zeroing
        // storedLevels frees the slot for checkCatchTarget again.
        storedLevels[slotIndex - 1] = 0;
        storedAttacks[slotIndex - 1] = 0;
        storedEvades[slotIndex - 1] = 0;
        storedDefenses[slotIndex - 1] = 0;
        storedHps[slotIndex - 1] = 0;
        storedExps[slotIndex - 1] = 0;
    }

    /**
     * Caps gold at 99999999, the largest 8-digit value; a negative delta is applied unchanged.
     */
    public final void addGold(int delta) {
        gold += delta;
        if (gold > 99999999) {
            gold = 99999999;
        }
    }

    public int gold;
    /**
     * Bits 0 to 3 stand for skill levels 1 to 4, as set by unlockSkill.
     */
    public byte skillFlags;
    /**
     * Bit n - 1 is set by markDone when selectedId is n.
     */
    public byte flagBits;
    /**
     * Indexed by item slot - 1; addItemCount never raises a count past 9.
     */
    public byte[] itemCounts = new byte[18];
    // Stored monster data, indexed by monster id - 1
    public byte[] storedLevels = new byte[40];
    /**
     * Parallel to storedLevels: each array holds one stat per monster id.
     */
    public byte[] storedAttacks = new byte[40];
    public byte[] storedEvades = new byte[40];
    public byte[] storedDefenses = new byte[40];
    /**
     * hp and exp use int arrays and are saved with writeInts.
     */
    public int[] storedHps = new int[40];
    public int[] storedExps = new int[40];
}
