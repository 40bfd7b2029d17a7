// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.media;

public final class VolumeInfo {
    private final boolean mute;
    private final float volume;

    public VolumeInfo(boolean mute, float volume) {
        this.mute = mute;
        this.volume = volume;
    }

    public boolean getMute() {
        return mute;
    }

    public float getVolume() {
        return volume;
    }
}
