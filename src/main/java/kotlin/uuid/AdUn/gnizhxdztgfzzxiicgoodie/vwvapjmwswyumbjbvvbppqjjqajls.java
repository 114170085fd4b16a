/*
 * Holds four public int constants and nothing else; no code in the class reads them.
 */
package kotlin.uuid.AdUn.gnizhxdztgfzzxiicgoodie;

public final class vwvapjmwswyumbjbvvbppqjjqajls {
    public static final int BCCAVIJCKD = -408986118;
    public static final int HIOGTYTVFM = 1392495727;
    public static final int TVOWMNICQE = -742141866;
    public static final int ZCFPGXMCFP = -891361903;
}
