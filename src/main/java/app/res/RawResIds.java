package app.res;

/**
 * Fields are mutable statics with no synchronization, so a reassignment on one thread is not
 * guaranteed to be visible to another.
 */
public abstract class RawResIds {

    public static int raw1 = 2131623938;
    public static int raw2 = 2131623951;
    public static int raw3 = 2131623952;
    public static int raw4 = 2131623953;
    public static int raw5 = 2131623954;
    public static int raw6 = 2131623955;
    public static int raw7 = 2131623956;
    public static int raw8 = 2131623957;
    public static int raw9 = 2131623958;
    public static int raw10 = 2131623965;
}
