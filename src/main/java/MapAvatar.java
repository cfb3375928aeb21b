// The hero's position on the field, saved with the game.
public final class MapAvatar {
    public int x, y;
    private final GameData gameData;

    public MapAvatar(MonsterBattleCanvas canvas) {
        gameData = canvas.gameData;
    }

    public final void saveState() {
        gameData.writeInt(x);
        gameData.writeInt(y);
    }

    public final void loadState() {
        x = gameData.readInt();
        y = gameData.readInt();
    }
}
