/*
 * Holds a named entry's integer attributes and three short arrays for frame X values, skill IDs
 * and a drop table, stored as given without copying.
 */
package unnamed;

public final class AnimationData {

    public String name;
    public int[] attributes;
    public short[] frameXs;
    public short[] skillIds;
    public short[] dropTable;

    public AnimationData(String name, int[] attributes, short[] frameXs, short[] skillIds, short[] dropTable) {
        this.name = name;
        this.attributes = attributes;
        this.frameXs = frameXs;
        this.skillIds = skillIds;
        this.dropTable = dropTable;
    }

}
