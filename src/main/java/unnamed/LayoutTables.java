/*
 * Shared constant tables, declared as interface fields so that implementing classes such as
 * TextPanel can read them by bare name. The arrays hold plain short values and carry no behaviour
 * of their own. fanThresholds and fanWeights have six entries each, and offsetsX, offsetsY and
 * deltasY also have six entries each.
 */
package unnamed;

public interface LayoutTables {

    public static final short groupBases[] = {
        1, 10, 19, 28, 29, 30, 31, 32, 33, 34, 35
    };

    public static final short patternWeights[] = {
        0, 1, 1, 1, 2, 1, 3, 4, 4, 4, 
        5, 6, 6, 1, 7, 4, 8, 4, 9, 4, 
        10, 4, 11, 4, 12, 4, 13, 4, 14, 4, 
        15, 8, 16, 8, 17, 24, 18, 8, 19, 8, 
        20, 8, 22, 8, 21, 1, 23, 8, 24, 8, 
        25, 8, 26, 8, 27, 8, 28, 8, 29, 8, 
        30, 20, 31, 20, 32, 20, 41, 100
    };

    public static final short allGreenTiles[] = {
        11, 12, 13, 15, 17, 33
    };

    public static final short allRedTiles[] = {
        10, 14, 16, 18, 32
    };

    public static final short orphanTiles[] = {
        1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 
        32, 33, 34
    };

    /**
     * fanThresholds is built by a static method when the interface is initialised.
     */
    public static final short fanThresholds[] = buildFanThresholds();

    /**
     * Builds a new array on each call, so a second call never shares storage with the
     * fanThresholds field.
     */
    static short[] buildFanThresholds() {
        return new short[]{
            0, 15, 16, 21, 30, 39};
    }

    public static final short fanWeights[] = {
        8, 5, 3, 2, 1, 0
    };

    public static final short skillIconOrigins[] = {
        186, 249, 186, 28
    };

    public static final short offsetsX[] = {
        16, 27, 16, 27, 16, 27
    };

    public static final short offsetsY[] = {
        16, 19, 16, 19, 16, 19
    };

    public static final short deltasY[] = {
        0, -8, 0, -8, 0, -8
    };

    public static final short kongTileOffsets[] = {
        0, -6, 0, -5
    };

    public static final short handOrigins[] = {
        3, 288, 223, 0
    };

    public static final short pathTable[] = {
        0, 168, 1, 1, 0, 125, 1, -1
    };
}
