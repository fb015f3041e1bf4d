package unnamed;

public final class AnimationData {

    public String name;
    public int[] frameIds;
    public short[] frameXs;
    public short[] frameYs;
    public short[] frameWidths;

    public AnimationData(String name, int[] frameIds, short[] frameXs, short[] frameYs, short[] frameWidths) {
        this.name = name;
        this.frameIds = frameIds;
        this.frameXs = frameXs;
        this.frameYs = frameYs;
        this.frameWidths = frameWidths;
    }

}
