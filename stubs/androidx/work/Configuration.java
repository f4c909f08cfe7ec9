// Stand-in for androidx.work.Configuration (androidx.work): WorkManager settings.
package androidx.work;

/**
 * Settings handed to {@link WorkManager#initialize}.
 */
public final class Configuration {
    private final String defaultProcessName;

    private Configuration(Builder builder) {
        defaultProcessName = builder.defaultProcessName;
    }

    /**
     * Builds a Configuration.
     */
    public static final class Builder {
        private String defaultProcessName;

        public Builder setDefaultProcessName(String processName) {
            defaultProcessName = processName;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
