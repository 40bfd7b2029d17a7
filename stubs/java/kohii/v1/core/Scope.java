// Part of the Kohii stand-in (see kohii.v1.exoplayer.Kohii).
package kohii.v1.core;

public enum Scope {
    GLOBAL,
    PLAYBACK
}
