// Stand-in for gomobile's Java runtime: only what Lantern.java uses.
package go;

public abstract class Seq {
    static { System.loadLibrary("gojni"); }

    public static void touch() {}

    public abstract static class Proxy {
        protected Proxy(Ref ref) {}
    }

    /**
     * This Ref holds nothing, unlike gomobile's Seq.Ref, which carries the Go object's refnum.
     */
    public static final class Ref {}
}
