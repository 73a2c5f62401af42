// Stand-in for the User Messaging Platform's ConsentRequestParameters, in the package Main imports it from (not served).
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
