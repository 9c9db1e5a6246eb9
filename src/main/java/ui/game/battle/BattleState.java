package ui.game.battle;

/**
 * A node of the battle's state tree: next and prev link the steps queued after it, child and
 * parent the steps hung under it.
 */
public final class BattleState {

    public int stateId;
    public boolean finished;
    public BattleState next;
    public BattleState prev;
    public BattleState child;
    public BattleState parent;

    public BattleState(int stateId) {
        // A new node is unlinked: next, prev, child and parent stay null until set.
        this.stateId = stateId;
    }
}
