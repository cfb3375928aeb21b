/**
 * Holds one table row: parse walks a comma-separated line field by field, stores the second field
 * as name and narrows the next ten integers to byte or short.
 */
public final class StatRecord {

    public String name;
    public byte type;
    public byte attack;
    public byte defense;
    public byte speed;
    public byte hit;
    public byte evade;
    public short mpCost;
    public short power;
    public byte range;
    public byte cost;

    // Parses a comma-separated record; the first field is skipped
    public final boolean parse(String line) {
        // The search starts after the first comma, so "7,Fire,1,..." gives the name "Fire".
        int comma = line.indexOf(",", 0);
        int comma1 = comma + 1;
        int comma2 = line.indexOf(",", comma1);
        this.name = line.substring(comma1, comma2);
        int comma3 = comma2 + 1;
        int comma4 = line.indexOf(",", comma3);
        // Values are narrowed without a range check, so 300 stored as a byte becomes 44.
        this.type = (byte) Integer.parseInt(line.substring(comma3, comma4));
        int comma5 = comma4 + 1;
        int comma6 = line.indexOf(",", comma5);
        this.attack = (byte) Integer.parseInt(line.substring(comma5, comma6));
        int comma7 = comma6 + 1;
        int comma8 = line.indexOf(",", comma7);
        this.defense = (byte) Integer.parseInt(line.substring(comma7, comma8));
        int comma9 = comma8 + 1;
        int comma10 = line.indexOf(",", comma9);
        this.speed = (byte) Integer.parseInt(line.substring(comma9, comma10));
        int comma11 = comma10 + 1;
        int comma12 = line.indexOf(",", comma11);
        this.hit = (byte) Integer.parseInt(line.substring(comma11, comma12));
        int comma13 = comma12 + 1;
        int comma14 = line.indexOf(",", comma13);
        this.evade = (byte) Integer.parseInt(line.substring(comma13, comma14));
        int comma15 = comma14 + 1;
        int comma16 = line.indexOf(",", comma15);
        this.mpCost = (short) Integer.parseInt(line.substring(comma15, comma16));
        int comma17 = comma16 + 1;
        int comma18 = line.indexOf(",", comma17);
        this.power = (short) Integer.parseInt(line.substring(comma17, comma18));
        int comma19 = comma18 + 1;
        int comma20 = line.indexOf(",", comma19);
        this.range = (byte) Integer.parseInt(line.substring(comma19, comma20));
        int comma21 = comma20 + 1;
        int comma22 = line.indexOf(",", comma21);
        // The last field may run to the end of the line with no trailing comma.
        if (comma22 == -1) {
            comma22 = line.length();
        }

        this.cost = (byte) Integer.parseInt(line.substring(comma21, comma22));
        // Always returns true. A missing comma makes substring throw, and a non-numeric field
        // makes parseInt throw NumberFormatException.
        return true;
    }
}
