/*
 * Pairs a byte state with a Cell reference; copyFrom overwrites both with another instance's
 * values, sharing its Cell.
 */
package unnamed;

public final class GClosure {
    public byte state = -1;
    public Cell cell = null;

    public GClosure(FishGame owner, byte state, Cell cell) {
        this.state = state;
        this.cell = cell;
    }

    public final void copyFrom(GClosure other) {
        this.state = other.state;
        this.cell = other.cell;
    }
}
