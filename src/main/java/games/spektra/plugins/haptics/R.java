package games.spektra.plugins.haptics;

public final class R {
    private R() {}
}
