// Stand-in for Google's User Messaging Platform: the debug geography for the named test devices.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    private final int mGeography;
    private final List<String> mTestDeviceIds;

    private ConsentDebugSettings(int geography, List<String> testDeviceIds) {
        mGeography = geography;
        mTestDeviceIds = testDeviceIds;
    }

    int getDebugGeography() {
        return mGeography;
    }

    /**
     * Any added hashed id makes this true, whatever the device, and the builder ignores its
     * context; Google's UMP counts only the device whose own hashed id was added.
     */
    boolean isTestDevice() {
        return !mTestDeviceIds.isEmpty();
    }

    public static class Builder {
        private int mGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private final List<String> mTestDeviceIds = new ArrayList<>();

        public Builder(Context context) {}

        public Builder setDebugGeography(int geography) {
            mGeography = geography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            mTestDeviceIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(mGeography, mTestDeviceIds);
        }
    }
}
