/*
 * Wraps a Siemens Sprite that plays a fixed sequence of frame numbers. The constructor stores the
 * sequence and the label data, and load builds the sprite from a base image and its mask file.
 * attach adds the sprite to a GraphicObjectManager, and reset and advance step through the
 * sequence. The sprite field is null until load succeeds and becomes null again after unload or
 * detach, so load must run before attach, reset, advance or hide.
 */
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

class AnimatedSprite {

    private String baseName;
    
    private int frameCount = 0;

    public int[] ids;

    public boolean leftSide;

    public int points = 0;

    public String label;

    public Sprite sprite;

    public boolean visible;

    /**
     * Frame numbers are 1-based: reset and advance pass each entry minus one to setFrame.
     */
    private byte[] frameSequence = null;

    /**
     * Index into frameSequence; advance leaves it at frameSequence.length once the sequence has
     * ended.
     */
    private int frame = 0;

    public AnimatedSprite(String baseName, int[] ids, boolean leftSide, int points,
            String label, byte[] frameSequence) {
        this.frameCount = frameSequence.length;
        this.baseName = baseName;
        this.ids = ids;
        this.leftSide = leftSide;
        this.points = points;
        this.label = label;
        this.frameSequence = frameSequence;
        this.visible = false;
        this.sprite = null;
    }

    public void load() {
        // The largest entry is the number of frames stacked vertically in the image; a sequence
        // {1, 3, 2} splits the image height into three frames.
        byte frameMax = 0;
        for (int i = 0; i < this.frameSequence.length; i++) {
            if (this.frameSequence[i] > frameMax) {
                frameMax = this.frameSequence[i];
            }
        }
        // A sprite that is already loaded is kept, so repeated load calls do not reread the files.
        if (this.sprite != null) {
            return;
        }
        // Any read failure is swallowed and leaves sprite null.
        try {
            ResourceImage baseImage = new ResourceImage(new StringBuffer().append(this.baseName).append(".rim").toString());
            ResourceImage alphaImage = new ResourceImage(new StringBuffer().append(this.baseName).append("m.rim").toString());
            // Each frame is the full image width and height / frameMax rows tall, masked by the
            // file whose name ends in m.rim.
            this.sprite = new Sprite(baseImage.getData(), 0, baseImage.getWidth(),
                    baseImage.getHeight() / frameMax, alphaImage.getData(), 0, frameMax);
        } catch (Exception e) {
        }
    }

    public void unload() {
        this.sprite = null;
    }

    public void attach(GraphicObjectManager graphicObjectManager) {
        graphicObjectManager.addObject(this.sprite);
        this.frame = 0;
        this.sprite.setFrame(this.frame);
    }

    public void reset() {
        this.frame = 0;
        this.sprite.setFrame(this.frameSequence[this.frame] - 1);
    }

    /**
     * Returns true while a frame was shown; for a sequence of length 3 after reset, two calls
     * return true and the third returns false.
     */
    public boolean advance() {
        this.frame += 1;
        if (this.frame < this.frameSequence.length) {
            this.sprite.setFrame(this.frameSequence[this.frame] - 1);
            return true;
        }
        this.frame = this.frameSequence.length;
        return false;
    }

    public int getFrameCount() {
        return this.frameSequence.length;
    }

    public void hide() {
        this.sprite.setVisible(false);
    }

    public boolean detach(GraphicObjectManager graphicObjectManager) {
        if ((this.sprite != null) && (graphicObjectManager != null)) {
            // Reports true when the sprite was hidden at removal; the sprite is then dropped, so
            // load is needed before reuse.
            boolean ret = !this.sprite.getVisible();
            graphicObjectManager.deleteObject(this.sprite);
            unload();
            return ret;
        }
        return false;
    }
}
