// Starts on the config dir given, prints the StartResult and keeps the proxies up until Enter.
import go.lantern.Lantern;

public class Start implements Lantern.UserConfig {
    public static void main(String[] args) throws Exception {
        // Passes the config directory from the first argument and this object as the callback
        // receiver, then prints the returned StartResult's string form.
        System.out.println(Lantern.Start(args[0], 0, new Start()));
        // Blocks on one byte of standard input so that main does not return.
        System.in.read();
    }

    /**
     * Every callback is empty, so this example only prints the start result.
     */
    public void AfterStart() {}

    public void BandwidthUpdate(long quota, long remaining) {}

    public void ConfigUpdate(boolean isNew) {}
}
