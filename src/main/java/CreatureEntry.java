// One row of the creature table.
public final class CreatureEntry {
    public String name;
    public int imageId;
    public int attribute;
    /** Skill choice weights: 'F', 'D', 'B' or 'C' */
    public char rank;
    /** Growth per level: 'A', 'B', 'D' or 'S' */
    public char growthType;
    /** attack, evade, defense, hp */
    public short[] baseStats = new short[4];
    public char[] traits = new char[4];
    public short[] startSkills = new short[3];
    /** What levels 3, 6, 12, 18, 24 and 30 unlock: 0 nothing, a skill id, or above 255 a trait */
    public short[] levelUnlocks = new short[6];
    public int damagePerLevel;
    public int defensePerLevel;
    public int bonusSkillChance;
    public int bonusSkill;

    /**
     * Text before the first comma is skipped. Then come name, image, attribute, rank, growth, four
     * base stats, the four trait letters, three start skills, six unlocks, damage and defense per
     * level, bonus chance and bonus skill.
     */
    public final boolean parse(String entry) {
        String[] f = MonsterDb.fields(entry);
        name = f[1];
        imageId = Integer.parseInt(f[2]);
        attribute = Integer.parseInt(f[3]);
        rank = f[4].charAt(0);
        growthType = f[5].charAt(0);
        for (int i = 0; i < 4; i++) {
            baseStats[i] = (short) Integer.parseInt(f[6 + i]);
            traits[i] = f[10].charAt(i);
        }
        for (int i = 0; i < 3; i++) {
            startSkills[i] = (short) Integer.parseInt(f[11 + i]);
        }
        for (int i = 0; i < 6; i++) {
            levelUnlocks[i] = (short) Integer.parseInt(f[14 + i]);
        }
        damagePerLevel = Integer.parseInt(f[20]);
        defensePerLevel = Integer.parseInt(f[21]);
        bonusSkillChance = Integer.parseInt(f[22]);
        bonusSkill = Integer.parseInt(f[23]);
        return true;
    }
}
