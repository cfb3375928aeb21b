// One row of the skill table: the skill's id, the hero's skill level it grants and its AI category.
public final class SkillData {
    public int id;
    public int level;
    public int category;

    /** Text before the first comma is skipped. Then come id, level and category. */
    public final boolean parse(String entry) {
        String[] f = MonsterDb.fields(entry);
        id = Integer.parseInt(f[1]);
        level = Integer.parseInt(f[2]);
        category = Integer.parseInt(f[3]);
        return true;
    }
}
