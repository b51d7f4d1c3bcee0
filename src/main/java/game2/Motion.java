package game2;

public final class Motion {
    // Speed of a new shot in 16.16 pixels per frame; ShipMove.start moves it up by this.
    public static int defaultType = 8 << 16;
}
