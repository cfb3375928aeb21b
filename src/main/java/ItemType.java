// One row of the item table.
public final class ItemType {
    public String name;
    public String[] lines = new String[2];
    /** The action id the item carries out */
    public short targetId;
    /** Nonzero when usable in the field */
    public int available;
    /** Nonzero when usable in battle */
    public int count;

    /** Text before the first comma is skipped. Then come name, two lines, action id, available, count. */
    public final boolean parse(String entry) {
        String[] f = MonsterDb.fields(entry);
        name = f[1];
        lines[0] = f[2];
        lines[1] = f[3];
        targetId = (short) Integer.parseInt(f[4]);
        available = Integer.parseInt(f[5]);
        count = Integer.parseInt(f[6]);
        return true;
    }
}
