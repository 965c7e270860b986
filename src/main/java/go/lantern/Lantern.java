/*
 * Exposes a natively implemented library to Java through static native functions. The class's
 * static initializer prepares the Seq bridge and then calls init, so every native method here runs
 * only after both steps. Callback interfaces such as Session, UserConfig, Updater and
 * SocketProtector let Java objects be passed into those functions. The private proxy classes
 * implement the same interfaces with native methods bound to a Seq.Ref. StartResult keeps its two
 * address fields on the native side and reads them on each call.
 */
package go.lantern;

import go.Seq;

// Wrapper classes for Go interfaces
public abstract class Lantern {
    // Constructors
    private Lantern() {}

    /**
     * Has an empty body: calling it only forces the class to load, which runs the static
     * initializer, so the bridge is ready before other code needs it.
     */
    public static void touch() {}

    /**
     * Called once from the static initializer, after Seq.touch(), so the Seq bridge is set up
     * before this class registers itself.
     */
    private static native void init();

    static { Seq.touch(); init(); }

    // Functions
    public static native boolean ProRequest(boolean _method, String _path, Session _payload);

    /**
     * Takes the same Session payload type as ProRequest and reports its outcome as a boolean.
     */
    public static native boolean RemoveDevice(boolean _forceAuth, String _deviceId, Session _payload);

    /**
     * Returns a StartResult whose addresses are read natively. Failures surface as a checked
     * Exception, so callers must handle it.
     */
    public static native StartResult Start(String _configDir, long _flags, UserConfig _userConfig) throws Exception;

    public static native String CheckForUpdates(boolean _autoInstall) throws Exception;

    /**
     * Updater is the only callback here, and its single method takes a long.
     */
    public static native void DownloadUpdate(String _url, String _saveAs, boolean _force, Updater _updater);

    /**
     * SocketProtector is the callback here, and its Protect method receives the file descriptor as
     * a long and may throw.
     */
    public static native void ProtectConnections(String _tunName, SocketProtector _sp);

    public static native void RemoveOverrides();

    public static native void AddLoggingMetadata(String _key, String _value);

    /**
     * A Java implementation can be passed as the payload to ProRequest and RemoveDevice.
     */
    public interface Session {
        void AddDevice(String _id, String _name);

        void AddPlan(String _id, String _description, String _bestValue, boolean _bestDeal, long _oneMonthCost, long _totalCost);

        String Code();

        String Currency();

        String DeviceCode();

        String DeviceId();

        String DeviceName();

        String Email();

        String Locale();

        String Plan();

        String Referral();


        void SetCode(String _s);

        void SetDeviceCode(String _s, long _n);

        void SetError(String _code, String _description);

        void SetStripePubKey(String _s);

        void SetToken(String _s);

        void SetUserId(long _n);

        String StripeApiKey();

        String StripeToken();

        String Token();

        void UserData(String _currency, long _userId, String _expiration, String _subscription);

        long UserId();

        String VerifyCode();

    }

    /**
     * Each method is native and acts on the object identified by the Seq.Ref given to the
     * constructor, so this proxy holds no Java-side state.
     */
    private static final class proxySession extends Seq.Proxy implements Session {
        proxySession(Seq.Ref ref) { super(ref); }

        public native void AddDevice(String _id, String _name);

        public native void AddPlan(String _id, String _description, String _bestValue, boolean _bestDeal, long _oneMonthCost, long _totalCost);

        public native String Code();

        public native String Currency();

        public native String DeviceCode();

        public native String DeviceId();

        public native String DeviceName();

        public native String Email();

        public native String Locale();

        public native String Plan();

        public native String Referral();


        public native void SetCode(String _s);

        public native void SetDeviceCode(String _s, long _n);

        public native void SetError(String _code, String _description);

        public native void SetStripePubKey(String _s);

        public native void SetToken(String _s);

        public native void SetUserId(long _n);

        public native String StripeApiKey();

        public native String StripeToken();

        public native String Token();

        public native void UserData(String _currency, long _userId, String _expiration, String _subscription);

        public native long UserId();

        public native String VerifyCode();

    }

    public interface SocketProtector {
        void Protect(long _fileDescriptor) throws Exception;
    }

    /**
     * Declares the same checked Exception as the interface, so errors from the native Protect
     * reach Java callers.
     */
    private static final class proxySocketProtector extends Seq.Proxy implements SocketProtector {
        proxySocketProtector(Seq.Ref ref) { super(ref); }

        public native void Protect(long _fileDescriptor) throws Exception;
    }

    public interface Updater {
        void PublishProgress(long _pct);
    }

    private static final class proxyUpdater extends Seq.Proxy implements Updater {
        proxyUpdater(Seq.Ref ref) { super(ref); }

        public native void PublishProgress(long _pct);
    }

    public interface UserConfig {
        void AfterStart();

        void BandwidthUpdate(long _quota, long _remaining);

        void ConfigUpdate(boolean _new);
    }

    /**
     * Each callback method is native and works through the Seq.Ref passed in at construction.
     */
    private static final class proxyUserConfig extends Seq.Proxy implements UserConfig {
        proxyUserConfig(Seq.Ref ref) { super(ref); }

        public native void AfterStart();

        public native void BandwidthUpdate(long _quota, long _remaining);

        public native void ConfigUpdate(boolean _new);

    }

    /**
     * The private constructor means Java code gets instances only from the native side, for
     * example as Start's return value.
     */
    public static final class StartResult extends Seq.Proxy {
        private StartResult(Seq.Ref ref) { super(ref); }

        public final native String getHTTPAddr();

        public final native void setHTTPAddr(String v);

        public final native String getSOCKS5Addr();

        public final native void setSOCKS5Addr(String v);

        /**
         * Compares both addresses without throwing on null: two nulls match, but null against a
         * non-null value does not. Each call reads current values through native getters, so the
         * result can change if a setter runs in between.
         */
        @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof StartResult)) {
                return false;
            }
            StartResult that = (StartResult)o;
            String thisHTTPAddr = this.getHTTPAddr();
            String thatHTTPAddr = that.getHTTPAddr();
            if (thisHTTPAddr == null) {
                if (thatHTTPAddr != null) {
                    return false;
                }
            } else if (!thisHTTPAddr.equals(thatHTTPAddr)) {
                return false;
            }
            String thisSOCKS5Addr = this.getSOCKS5Addr();
            String thatSOCKS5Addr = that.getSOCKS5Addr();
            if (thisSOCKS5Addr == null) {
                if (thatSOCKS5Addr != null) {
                    return false;
                }
            } else if (!thisSOCKS5Addr.equals(thatSOCKS5Addr)) {
                return false;
            }
            return true;
        }

        /**
         * Uses the same two values as equals, so equal results hash alike. Arrays.hashCode treats
         * a null element as 0.
         */
        @Override public int hashCode() {
            return java.util.Arrays.hashCode(new Object[] {getHTTPAddr(), getSOCKS5Addr()});
        }

        /**
         * Prints a trailing comma after the last field, for example
         * StartResult{HTTPAddr:a,SOCKS5Addr:b,}. A null address appears as the word null.
         */
        @Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("StartResult").append("{");
            b.append("HTTPAddr:").append(getHTTPAddr()).append(",");
            b.append("SOCKS5Addr:").append(getSOCKS5Addr()).append(",");
            return b.append("}").toString();
        }
    }

}
