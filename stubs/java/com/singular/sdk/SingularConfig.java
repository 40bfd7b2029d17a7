// Stand-in for the Singular SDK's SingularConfig (API key and secret).
package com.singular.sdk;

public class SingularConfig {
    public SingularConfig(String apiKey, String secret) {
    }
}
