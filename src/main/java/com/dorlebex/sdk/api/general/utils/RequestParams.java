/*
 * Collects device and app parameters into one JSONObject through a fluent Builder. Each setter
 * writes one snake_case key, and build wraps the object so toString gives the JSON text. Setters
 * may be called in any order, and calling the same setter again overwrites its key.
 */
package com.dorlebex.sdk.api.general.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app parameters a page asks for; toString gives them as JSON.
 */
public class RequestParams {
    /**
     * This is the builder's own object, not a copy, so setters called on the builder after build
     * also change every RequestParams it built.
     */
    private final JSONObject values;

    private RequestParams(JSONObject values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // JSONObject.toString gives compact JSON text with no whitespace.
        return values.toString();
    }

    public static class Builder {
        private final JSONObject values = new JSONObject();

        /**
         * JSONObject.put throws JSONException for a non-finite number such as NaN, and that value
         * is then dropped while the chain goes on. A null value removes the key instead of storing
         * null, so setDeviceMaker(null) leaves device_maker out.
         */
        private Builder put(String key, Object value) {
            try {
                values.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public Builder setPublisherId(String value) { return put("publisher_id", value); }
        public Builder setAuthToken(String value) { return put("auth_token", value); }
        public Builder setAppId(String value) { return put("app_id", value); }
        public Builder setPlatformType(String value) { return put("platform_type", value); }
        public Builder setSdkVersion(String value) { return put("sdk_version", value); }
        public Builder setOsVersion(int value) { return put("os_version", value); }
        public Builder setOsType(String value) { return put("os_type", value); }
        public Builder setExtensionType(String value) { return put("extension_type", value); }
        public Builder setAppVersionName(String value) { return put("app_version_name", value); }
        /**
         * The version code is a long, so codes above the int range keep their full value in the
         * JSON.
         */
        public Builder setAppVersionCode(long value) { return put("app_version_code", value); }
        public Builder setConnectionType(String value) { return put("connection_type", value); }
        public Builder setLanguage(String value) { return put("language", value); }
        public Builder setTotalMemory(long value) { return put("total_memory", value); }
        public Builder setDeviceMaker(String value) { return put("device_maker", value); }
        public Builder setDeviceModel(String value) { return put("device_model", value); }
        public Builder setTimeZone(String value) { return put("time_zone", value); }
        public Builder setAdvertisingId(String value) { return put("advertising_id", value); }
        public Builder setDeviceType(String value) { return put("device_type", value); }
        public Builder setOperatorName(String value) { return put("operator_name", value); }
        public Builder setNetworkType(String value) { return put("network_type", value); }
        /**
         * A NaN or infinite density is rejected by put and leaves screen_density out.
         */
        public Builder setScreenDensity(float value) { return put("screen_density", value); }
        public Builder setScreenCategory(String value) { return put("screen_category", value); }
        public Builder setScreenHeight(int value) { return put("screen_height", value); }
        public Builder setScreenWidth(int value) { return put("screen_width", value); }
        public Builder setWidgetType(String value) { return put("widget_type", value); }
        public Builder setSessionId(String value) { return put("session_id", value); }

        /**
         * build can be called more than once, and each result shares the same JSONObject.
         */
        public RequestParams build() {
            return new RequestParams(values);
        }
    }
}
