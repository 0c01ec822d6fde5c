package libs.bolts;

/**
 * Final class holding only library constants.
 */
public final class Bolts {

    /**
     * The version of the library.
     */
    public static final String VERSION = "1.1.5-SNAPSHOT";
}
