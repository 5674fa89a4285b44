package com.obbebex.birt.reporting.api;

/**
 * An optional boolean parameter of a report template, shown as a check box in the report
 * settings and handed to the renderer with its current value.
 */
public class ReportOption {

    private final String key;
    private final String displayName;
    private final boolean defaultValue;
    /**
     * Starts at the default and is the only field that changes; toString shows it, e.g.
     * "key=true".
     */
    private boolean value;

    public ReportOption(String key, String displayName, boolean defaultValue) {
        this.key = key;
        this.displayName = displayName;
        this.defaultValue = defaultValue;
        // defaultValue stays as given, so the original value is still known after setValue.
        this.value = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
