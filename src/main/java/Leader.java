/*
 * Drives a player-side team made of this leader's own stats plus up to four BattleUnit members,
 * one of which, at activeIndex, is active. loadStage resets the leader, copies a stage record,
 * raises levels and then adds members at that level. Battle calls such as applyAction, advance,
 * updateFrame, handleState, canProceed and handleEvent pass through the active member as well as
 * the superclass, while tick and endTurn reach every member. compactMembers keeps live members
 * packed at the front, so memberCount marks the first free slot. saveState and loadState must
 * write and read activeIndex, memberCount and then each member in the same order.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 我方队伍
public class Leader extends BattleActor
{
	/**
	 * Count of live members packed at the front of members; compactMembers recomputes it.
	 */
	public int memberCount;
	/**
	 * Slot of the member drawn and driven in battle, or -1 for none, which hasActive tests.
	 */
	public int activeIndex;
	/**
	 * Set by applyAction from the leader's and the active member's results; endTurn clears both.
	 */
	public boolean attacked, helperActed;
	public BattleUnit members[];

	public Leader (MonsterBattleCanvas owner) {
		super(owner);
		GC = owner;
		members = new BattleUnit[4];
	}

	public void reset () {
		super.reset();
		// init (my team)
		attack = 10;
		defense = 60;
		speed = 100;
		evade = 10;
		hp = (short) (maxHp = 100);
		mp = maxMp = 100;
		memberCount = 0;
		// No member is active until loadStage sets slot 0.
		activeIndex = -1;
		level = 1;
		exp = 0;
		for (int i = 0; i < 4; i ++) {
			members[i] = new BattleUnit(GC);
			members[i].reset();
		}
	}
	
	/**
	 * Rebinds this leader and all four member slots to the given canvas.
	 */
	public final void attach (MonsterBattleCanvas owner) {
		GC = owner;
		super.attach(owner);
		
		for (int i = 0; i < 4; i ++) {
			members[i].attach(owner);
		}
	}

	/**
	 * reset runs first so level-ups start from base stats. Level 1 adds no levels, and level 0 gives
	 * -1, which addLevels ignores. Levels are added before members, so members join at the raised
	 * level.
	 */
	public final boolean loadStage (byte stageNo) {
		reset();
		StageData sd = stageData(stageNo);
		
		// get data
		stageIndex = stageNo;
		kind = sd.kind;
		rank = sd.rank;
		label = sd.label;
		reverseMode = false;
		tier = sd.tier;
		updateMarks();
		// add members
		addLevels(sd.level - 1);
		activeIndex = 0;
		for (int i = 0; i < 4; i ++) {
			if (sd.memberIds[i] != -1) {
				addMember((byte) sd.memberIds[i], level);
			}
		}

		// Calls the superclass tick directly, so members are not ticked here.
		super.tick();
		return true;
	}
	
	// 按 tier 设置标记
	public final void updateMarks () {
		// Tier 2 gives marks B C B B, tier 5 gives four lowercase c, and any other tier leaves all
		// four as B.
		for (int i = 0; i < 4; i++)
			marks[i] = 'B';
		
		if (tier == 1)
			marks[0] = 'C';
		else if (tier == 2)
			marks[1] = 'C';
		else if (tier == 3)
			marks[2] = 'C';
		else if (tier == 4)
			marks[3] = 'C';
		else if (tier == 5)
			for (int i = 0; i < 4; i++)
				marks[i] = 'c';
	}
	
	public void refresh () {

		// Image slot 42 holds the leader sprite. A nonzero rank loads the compressed image for
		// kind at rank + 1, so rank 1 uses image 2.
		if (rank != 0)
			GC.images[42] = GC.loadCompressedImage(kind, rank + 1);
		else
			GC.loadImage(42, kind);

		if (isMarked()) GC.images[43] = GC.loadCompressedImage(83, tier);

    	// update Face

		if (activeIndex != -1 && members[activeIndex] != null) {
    		moved = false;
    		members[activeIndex].loadFace();
		}
	}

	public void release () {
		GC.releaseImage(42);
		// release leader's image
		
		if (activeIndex != -1 && members[activeIndex] != null)
			members[activeIndex].releaseFace();
	}

	public final boolean addMember (byte kind, int level) {
		// Compacts first so memberCount is the first free slot. With live members in slots 0 and
		// 2, they move to 0 and 1 and the new member goes into slot 2.
		memberCount = compactMembers();
		
		if (memberCount == 4) return false;
		members[memberCount].attach(GC);
		// The post-increment fills the slot, then counts it.
		members[memberCount ++].loadLevel(kind, level, this);
		
		return true;
	}
	
	public final void removeMember (int index) {
		
		if (memberCount == 0) return ;
		// Zeroes hp before compaction, which keeps only members that report isAlive.
		members[index].hp = 0;
		memberCount = compactMembers();
		// Compaction shifts later members down by one. Removing slot 1 while slot 3 is active
		// makes slot 2 active, and removing the active slot leaves none active.
		if (activeIndex == index)
			activeIndex = -1;
		else if (activeIndex > index)
			activeIndex --;
		
		// update leader's face
		if (activeIndex != -1 && members[activeIndex] != null)
			members[activeIndex].loadFace();
	}
	
	/**
	 * Keeps live members in their order at the front and resets dead ones. It then puts fresh
	 * units in every trailing slot and returns the live count.
	 */
	public final int compactMembers () {
		int i = 0;
		
		for (int j = 0; j < 4; j++)
			if (members[j].isAlive())
				members[i++] = members[j];
			else
				members[j].reset();
		for (int j = i; j < 4; j++) {
			members[j] = new BattleUnit(GC);
			members[j].reset();
		}
		
		return i;
	}
	
	public final void addLevels (int addLevel) {
		
		// Negative counts are ignored, and nothing changes from level 99 up. Adding 4 levels
		// raises maxHp and maxMp by 40 and speed by 8.
		if (addLevel < 0 || level >= 99) return ;
		
		level += addLevel;
		maxHp += addLevel * 10;
		maxMp += addLevel * 10;
		attack += addLevel * 1;
		defense += addLevel * 1;
		speed += addLevel * 2;
		evade += addLevel * 1;

		// attr recalc
		recalcStats();
	}
	
	// -------------------------------------------------
	
	public final boolean applyAction (int i) {		
		// The active member acts first. The leader's own result is both stored and returned.
		if (hasActive())
			helperActed = activeMember().applyAction(i);
		return attacked = super.applyAction(i);
	}
	
	public final void tick () {
		super.tick();
		
		for (int i = 0; i < memberCount; i++)
			members[i].tick();
	}

	public final void updateMessage () {

		// The stage table is indexed from zero, so stage 1 uses entry 0.
		if (reverseMode)
			message = rollChance(50) ? "走吧!" : "决不会输!";
		else
			message = GC.monsterDb.stages[stageIndex - 1].script;
	}
	
	public final void endTurn () {
		attacked = helperActed = false;
		super.endTurn();
		
		for (int i = 0; i < memberCount; i++)
			memberAt(i).endTurn();
	}
		 
	public final boolean advance () {
		// The active member finishes and advances before the leader, whose result is returned.
		if (hasActive()) {
			activeMember().finishTurn();
			activeMember().advance();
		}
		
		return super.advance();
	}
	
	public final void updateFrame () {
		
		if (hasActive()) activeMember().updateFrame();
		super.updateFrame();
	}

	public final boolean handleState () {
		
		if (hasActive()) {
			int s;
			
			// Active state 1 starts a phase and sets leader state 5, and state 4 sets leader state
			// 0. Both skip the superclass handling.
			if ((s = activeMember().state) == 1) {
				startPhase();
				state = 5;
				return true;
			} else if (s == 4) {
				state = 0;
				return true;
			}
		}
		
		return super.handleState();
	}
	
	public final boolean canProceed () {
		
		if (hasActive()) {
			// The leader cannot proceed while its active member cannot.
			if (state == 2) activeMember().state = 2;

			if (!activeMember().canProceed()) return false;
		}

		return super.canProceed();
	}
	
	public final void handleEvent (StatRecord rec) {
		byte type;
		
		// Type 13 clears the flags and is still forwarded. Types 14 and 16 only set the leader
		// state.
		if ((type = rec.type) == 13) {
			flagA = flagB = flagC = 0;
		} else if (type == 14) {
			offsetX = 0; state = 2; return ;
		} else if (type == 16) {
			state = 3; return ;
		}
		
		if (hasActive()) activeMember().handleEvent(rec);
	}

	public final void linkParent () {
		super.linkParent();
		
		// An empty target at ready 1 falls back to the active member, or to the leader if none.
		if (target == null && ready == 1)
			target = (hasActive() ? activeMember() : this);
	}

	public void renderDefault () {
		renderAt(0, 0);
	}
	
	public void renderAt (int offsetX, int offsetY) {
		// The parameter hides the field, so super.offsetX adds the leader's own shift to the
		// caller's.
		offsetX += super.offsetX;
		
		// active
		if (activeIndex != -1)
			members[activeIndex].draw();
		
		// me
		drawX = 117 + offsetX;
		drawY = 60 + offsetY;
		if (visible) {
			GC.drawSprite(42, drawX, drawY);
			
			if (isMarked())
				GC.drawSprite(43, 234 + offsetX - 17 - 63, 90 + offsetY - 20);
		}
		// hp
		drawHpBar(210 + offsetX - 63, 130 + offsetY - 20);
		drawMpBar(165 + offsetX - 63, 65 + offsetY - 20);
	}

	public final void renderBanner (Image front, Image back) {
		// frame, hp, mp; then active member's frame and hp
		// x:     0     96   166
		if (reverseMode) {
			// me
			GC.drawImageAt(front, 0, 124);
			// Reverse mode puts the panel at x 0 with values at 70, otherwise at x 96 with values
			// at 166.
			drawStatAt(hp, 70, 129);
			drawStatAtFlag(mp, 70, 139, 1);
			
			// active
			if (!hasActive()) return ;
			GC.drawImageAt(back, 0, 152);
			drawStatAt(activeMember().hp, 70, 158);
		} else {
			// me
			GC.drawImageAt(front, 96, 124);
			drawStatAt(hp, 166, 129);
			drawStatAtFlag(mp, 166, 139, 1);
			
			// active
			if (!hasActive()) return ;
			GC.drawImageAt(back, 96, 152);
			drawStatAt(activeMember().hp, 166, 158);
		}
	}
	
	public final void performTurn () {
		// Action 46 is used on the 5% roll or when no unfinished active member exists.
		if (!rollChance(95) || !isReady()) {
			performAction((short) 46);
			return ;
		} 
		
		int i, j;
		// Re-roll until the skill fits. Type 18 is rejected after moving, type 13 unless our flags
		// are all clear and the opponent has one set, and type 3 at full hp.
		do {
			// random actions!
			activeMember().chooseSkill();
			action = activeMember().action;
			message = activeMember().message;
			
			i = 0;
			if (flagA != 0 || flagB != 0 || flagC != 0) i = 1;
			j = 0;
			if (opponent.flagA != 0 || opponent.flagB != 0 || opponent.flagC != 0) j = 1;
			
			// A short mp pool triggers action 48 on an 80% roll, otherwise 46. This happens inside
			// the loop, so it can repeat.
			if (mp < action.mpCost)
				performAction((short) (rollChance(80) ? 48 : 46));
			
		} while ((moved && (action.type == 18)) || (i != 0 && (action.type == 13)) || (j == 0 && (action.type == 13)) || (hp == maxHp && (action.type == 3)));
	}

	public final void prepareTurn () {
		// This requires an active member, since members[-1] throws.
		activeMember().chooseAction();
		ready = activeMember().ready;
	}
	
	public final boolean nextMember () {
		
		// Fails once the next slot would pass the packed members.
		if (activeIndex + 1 >= memberCount) return false;
		if (members[++ activeIndex] != null) {
			moved = false;
			members[activeIndex].loadFace();
			
			members[activeIndex].state = 4;
			members[activeIndex].visible = false;
			// The incoming member starts hidden in state 4 with 18 animation frames.
			members[activeIndex].animFrames = 18;
			
			message = members[activeIndex].name + "!";
		}
		
		// swapped
		return true;
	}

	// -----------------------------------------------
	public void saveState (RecordStore rs) {
		super.saveState(rs);
		// These writes must match the reads in loadState.
		GC.gameData.writeInt(activeIndex);
		GC.gameData.writeInt(memberCount);
		
		for (int i = 0; i < memberCount; i++) members[i].saveState(rs);
	}
	
	public void loadState (RecordStore rs) {
		super.loadState(rs);
		activeIndex = GC.gameData.readInt();
		memberCount = GC.gameData.readInt();
		
		// Only the saved members are restored, and later slots keep their prior contents.
		for (int i = 0; i < memberCount; i++) {
			members[i].loadState(rs);
			// Each member is pointed back at this leader after each load.
			members[i].leader = this;
		}
	}
	
	// inline methods
	public final BattleUnit activeMember () { return members[activeIndex]; }
	
	public final BattleUnit memberAt (int index) { return members[index]; }

	public final boolean isFull () { return (memberCount == 4); }
	
	public final boolean hasActive () { return (activeIndex != -1); }
	
	public final boolean isReady () { return (hasActive() && !activeMember().isFinished()); }
	
	/**
	 * Only kinds 85, 87, 92 and 93 are marked. This controls loading and drawing image slot 43.
	 */
	private boolean isMarked () {
		if (kind == 0) return false;
		if (kind == 85 || kind == 87 || kind == 92 || kind == 93)
			return true;
		return false;
	}
}
