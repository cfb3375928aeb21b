// What kind of screen is running and what the player has chosen this round.
public final class BattleState {
    /** 0 field, 1 leader battle, 2 wild battle (the codes of BattleScreen.setMode) */
    public int mode;
    /** Type of the player's chosen action */
    public int command;
}
