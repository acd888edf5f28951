package app;

/**
 * 动画帧属性类。
 */
final class AnimFrame {

    /**
     * Fields are public and set directly; a new frame starts with all of them zero.
     */
    public byte frameType;
    public byte frameIndex;
    public int offsetX;
    public int offsetY;
    public short duration;

    public AnimFrame() {
    }
}
