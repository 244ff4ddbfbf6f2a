package app.res;

/** Android resource identifiers. */
public final class ResourceIds {
    /**
     * Values must match the resource table built for this app.
     */
    public static final int idFirst = 0x7f03002c;
    public static final int idSecond = 0x7f0300a1;
    public static final int idThird = 0x7f0300c3;
}
