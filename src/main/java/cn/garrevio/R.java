package cn.garrevio;

public final class R {
    private R() {
    }
}
