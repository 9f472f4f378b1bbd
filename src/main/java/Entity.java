/**
 * Shared fields; kind is 0 for units, 1 enemies, 2 line paths.
 */
public class Entity {
    public byte kind;
    public boolean active;
    public int screenY;
    public byte layer;
}
