/*
 * Holds four input-sequence moves, two for each side, and narrows them down as actions arrive.
 * activate hides and unloads every move, shows the unlocked moves of one side and restarts at
 * frame 0. Each advance call then hides visible moves whose id at the current frame differs from
 * the action. getPressed reports the ids the remaining moves expect at the current frame, and
 * current loads the selected move's sprite.
 */
import com.siemens.mp.game.Sprite;

class MoveSet {

    public Sprite leftSprite;

    public Sprite rightSprite;

    private int frame;

    private int limit = 0;

    private int selected = 0;

    /**
     * Indexed by move ids, so every id must be 0 to 3. The same array is cleared and returned by
     * each getPressed call.
     */
    boolean pressed[];

    private AnimatedSprite moves[] = null;

    public MoveSet() throws Exception {
        pressed = new boolean[4];
        moves = new AnimatedSprite[4];
        moves[0] = new AnimatedSprite("images/L1", new int[]{1}, true, 10, WaveGame.getText(32), new byte[] {1, 2, 3, 4, 5});
        moves[1] = new AnimatedSprite("images/L2", new int[]{3}, true, 10, WaveGame.getText(16), new byte[] {1, 2, 3, 4, 5, 6, 7});
        moves[2] = new AnimatedSprite("images/R1", new int[]{1}, false, 10, WaveGame.getText(18), new byte[] {1, 2, 3, 4});
        moves[3] = new AnimatedSprite("images/R2", new int[]{3}, false, 10, WaveGame.getText(34), new byte[] {1, 2, 3, 4, 3, 5, 6, 7});

        ResourceImage resource = new ResourceImage("images/l.rim");
        ResourceImage mask = new ResourceImage("images/lm.rim");
        leftSprite = new Sprite(resource.getData(), 0, 32, 45, mask.getData(), 0, 5);
        resource = new ResourceImage("images/r.rim");
        mask = new ResourceImage("images/rm.rim");
        rightSprite = new Sprite(resource.getData(), 0, 32, 45, mask.getData(), 0, 5);
    }

    public void enableAll() {
        limit = 4;
    }

    /**
     * Shows only the moves of the given side whose index is below limit. Limit
     * starts at 0 until enableAll.
     */
    public void activate(boolean leftSide) {
        reset();
        for (int i = 0; i < 4; i++) {
            if (moves[i].leftSide == leftSide) {
                if (i < limit) moves[i].visible = true;
            }
        }
        frame = 0;
    }

    public boolean[] getPressed() {
        pressed[3] = pressed[2] = pressed[1] = pressed[0] = false;
        for (int i = 0; i < 4; i++) {
            AnimatedSprite move = moves[i];
            if (move.visible && frame < move.ids.length) {
                pressed[move.ids[frame]] = true;
            }
        }
        return pressed;
    }

    /**
     * Returns 0 when nothing matched, 2 when a single match still has steps left, and otherwise
     * the number of matches. For example, one match with 3 ids at frame 0 moves to frame 1 and
     * returns 2, while a match with 1 id returns 1. A move whose ids have run out is hidden, and
     * selected holds the last matching index.
     */
    public int advance(int action) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            AnimatedSprite move = moves[i];
            if (move.visible && !(move.ids.length > frame && move.ids[frame] == action)) {
                move.visible = false;
            } else if (move.visible) {
                n++;
                selected = i;
            }
        }
        frame++;
        if (n == 1 && moves[selected].ids.length > frame) return 2;
        return n;
    }

    public String getLabel(int index) {
        return moves[index].label;
    }

    public AnimatedSprite select(int n) {
        this.selected = n;
        return current();
    }

    public AnimatedSprite current() {
        AnimatedSprite move = moves[selected];
        move.load();
        return move;
    }

    public void reset() {
        for (int i = 0; i < 4; i++) {
            moves[i].visible = false;
            moves[i].unload();
        }
    }

}
