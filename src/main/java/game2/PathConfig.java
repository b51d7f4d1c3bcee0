package game2;

public final class PathConfig {
    // 16.16 offset of a pole from the start of its track, before its half width is added.
    public static int startOffset = 0;
}
