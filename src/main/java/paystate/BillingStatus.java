package paystate;

/**
 * A step of the billing flow: the status number (1 connecting ... 107), the Play response code,
 * a message for the user and a log line.
 */
public class BillingStatus {
    public int status;
    public int responseCode;
    public String errorMessage = "";
    public String logMessage = "";

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a status. */
    public static class Builder {
        private final BillingStatus billingStatus = new BillingStatus();

        public Builder status(int status) {
            billingStatus.status = status;
            return this;
        }

        public Builder code(int responseCode) {
            billingStatus.responseCode = responseCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            billingStatus.errorMessage = errorMessage;
            return this;
        }

        public Builder logMessage(String logMessage) {
            billingStatus.logMessage = logMessage;
            return this;
        }

        public BillingStatus build() {
            return billingStatus;
        }
    }
}
