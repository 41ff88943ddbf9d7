package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockA {
    /**
     * 2130771980 is 0x7F01000C, with package byte 0x7F, type byte 0x01 and entry 0x000C.
     */
    public static int idA = 2130771980;
}
