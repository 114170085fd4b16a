package games.spektra.plugins.applovinmax;

/**
 * Empty stand-in for the generated {@code R} resources class; the plugin ships no resources.
 */
public final class R {
    private R() {}
}
