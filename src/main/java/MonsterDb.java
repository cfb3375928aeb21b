/*
 * Loads the game's lookup tables from text resources when constructed, in a fixed order: stats,
 * stages, creatures, skills, items, attributes. readLines turns a resource into its non-empty
 * lines, and each line except the attribute lines goes to a new record's parse method, which
 * splits it with fields. A missing resource or a row that fails to parse throws out of the
 * constructor, so no half-filled MonsterDb is returned.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// The game's tables, read once from the text resources under /res/.
public final class MonsterDb {
    /** Action n is stats[n - 1] */
    public StatRecord[] stats;
    /** Stage n is stages[n - 1] */
    public StageData[] stages;
    /** Creature n is creatures[n - 1] */
    public CreatureEntry[] creatures;
    /** Indexed by skill id; entry 0 is unused */
    public SkillData[] skills;
    public int skillCount;
    public ItemType[] items;
    public int itemCount;
    /** Attribute n is attributes[n - 1] */
    public String[] attributes;

    public MonsterDb() throws Exception {
        // Blank lines are dropped before counting, so a row's position among the non-empty lines
        // is its index: the third non-empty line of stats.txt becomes stats[2].
        String[] lines = readLines("/res/stats.txt");
        stats = new StatRecord[lines.length];
        for (int i = 0; i < lines.length; i++) {
            (stats[i] = new StatRecord()).parse(lines[i]);
        }
        lines = readLines("/res/stages.txt");
        stages = new StageData[lines.length];
        for (int i = 0; i < lines.length; i++) {
            (stages[i] = new StageData()).parse(lines[i]);
        }
        lines = readLines("/res/creatures.txt");
        creatures = new CreatureEntry[lines.length];
        for (int i = 0; i < lines.length; i++) {
            (creatures[i] = new CreatureEntry()).parse(lines[i]);
        }
        lines = readLines("/res/skills.txt");
        // skillCount and itemCount always equal the lengths of their arrays.
        skillCount = lines.length;
        skills = new SkillData[skillCount];
        for (int i = 0; i < skillCount; i++) {
            (skills[i] = new SkillData()).parse(lines[i]);
        }
        lines = readLines("/res/items.txt");
        itemCount = lines.length;
        items = new ItemType[itemCount];
        for (int i = 0; i < itemCount; i++) {
            (items[i] = new ItemType()).parse(lines[i]);
        }
        // Attribute lines are kept whole, not split into fields.
        attributes = readLines("/res/attributes.txt");
    }

    /** The non-empty lines of a UTF-8 resource. */
    private String[] readLines(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream(name);
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        // Reads one char at a time; both CR and LF end a line, and an empty line is never added,
        // so "a\r\n\r\nb" yields ["a", "b"].
        while ((c = reader.read()) != -1) {
            if (c != '\n' && c != '\r') {
                line.append((char) c);
            } else if (line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        // Keeps a last line that has no line break after it.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        reader.close();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The comma-separated fields of a table row; a row parser skips field 0. */
    public static String[] fields(String entry) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        // Empty fields are kept: "x,1,,3" gives ["x", "1", "", "3"], a trailing comma adds a final
        // "", and text with no comma gives a single field.
        while ((end = entry.indexOf(",", start)) != -1) {
            fields.addElement(entry.substring(start, end));
            start = end + 1;
        }
        fields.addElement(entry.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
