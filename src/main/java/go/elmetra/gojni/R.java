package go.elmetra.gojni;

public final class R {
    private R() {}
}
