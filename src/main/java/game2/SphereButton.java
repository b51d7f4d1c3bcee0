/*
 * Button that, on an event, picks view 0 when highlighted and view 1 otherwise, then selects its
 * "sphere" entry and resets it. If the scene's spheresReady flag is not set, the event sets it and
 * calls setEntityValue with 6 and 7. init places the button through Mover.start and stores both
 * flags.
 */
package game2;

public final class SphereButton extends Mover {
    public boolean locked;
    public boolean highlighted;
    private BitmapFont parent;

    public SphereButton(BitmapFont parent) {
        this.parent = parent;
    }

    public final void handleEvent(LevelActor actor) {
        int activeIndex;
        if (!this.highlighted) {
            activeIndex = 1;
        } else {
            activeIndex = 0;
        }
        this.parent.views[activeIndex].selectByName("sphere");
        this.parent.views[activeIndex].reset();
        if (!parent.scene.spheresReady) {
            parent.scene.spheresReady = true;
            parent.scene.setEntityValue(6);
            parent.scene.setEntityValue(7);
        }
    }


    public final void init(int bx, int by, int w, int h, boolean locked, boolean highlighted) {
        super.start(bx, by, w, h, 0, 0);
        this.locked = locked;
        this.highlighted = highlighted;
    }
}
