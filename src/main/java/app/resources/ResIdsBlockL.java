package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockL {
    /**
     * 2132148229 is 0x7F160005, and idB is the next entry, 0x7F160006.
     */
    public static int idA = 2132148229;
    public static int idB = 2132148230;
}
