// Stand-in for the platform: database settings; empty strings are stored as empty, not a space.
package kd.bos.xdb;

public final class XDBConfig {

    private static final XDBConfig INSTANCE = new XDBConfig();

    private XDBConfig() {
    }

    public static XDBConfig get() {
        return INSTANCE;
    }

    public boolean isSpaceAsEmptyString() {
        return false;
    }
}
