package games.spektra.plugins.appsflyerpurchaseconnector;

public final class R {
    private R() {}
}
