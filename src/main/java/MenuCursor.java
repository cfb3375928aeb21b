// A cursor over a list shown four rows a page: the item slots held, or the party members.
public final class MenuCursor {
    /** Held item slots (1-based), zero after the last */
    public byte[] items = new byte[0];
    public int index;
    private int count;

    public final void setItems(byte[] counts, int itemCount) {
        items = new byte[itemCount + 4];
        count = 0;
        for (int i = 0; i < itemCount; i++) {
            if (counts[i] > 0) {
                items[count++] = (byte) (i + 1);
            }
        }
    }

    public final void setTargets(BattleUnit[] members, int memberCount) {
        count = memberCount;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final void open() {
        index = 0;
    }

    public final void moveUp() {
        if (index > 0) {
            index--;
        }
    }

    public final void moveDown() {
        if (index < count - 1) {
            index++;
        }
    }

    public final int selectedItem() {
        return items[index];
    }

    /** Row of the cursor on its page */
    public final int currentIndex() {
        return index % 4;
    }

    public final boolean hasMoreAbove() {
        return index >= 4;
    }

    public final boolean hasMoreBelow() {
        return index / 4 * 4 + 4 < count;
    }
}
