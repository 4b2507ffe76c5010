// Stand-in for the platform: ORM switches; the privacy (field encryption) switch is off.
package kd.bos.orm.config;

public enum ORMConfig {
    PRIVACY_ENABLE(false);

    private final boolean value;

    ORMConfig(boolean value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return value;
    }
}
