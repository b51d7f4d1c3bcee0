/*
 * Mutable record of a row, column, kind byte, payload object and a stamp that starts at zero.
 */
package game2;

public class Cell {
    public long stamp;
    public byte kind;
    public int row;
    public int col;
    public Object payload;
    public Cell() {
        this.stamp = 0L;
    }
}
