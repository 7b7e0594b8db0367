// Stand-in for CC: Tweaked's server config, at its default modem ranges.
package dan200.computercraft.shared.config;

public final class Config {
    public static int modemRange = 64;
    public static int modemHighAltitudeRange = 384;
    public static int modemRangeDuringStorm = 64;
    public static int modemHighAltitudeRangeDuringStorm = 384;

    private Config() {}
}
