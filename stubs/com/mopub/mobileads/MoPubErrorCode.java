// Stand-in for the MoPub ad SDK's error codes that the adapter reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    UNSPECIFIED
}
