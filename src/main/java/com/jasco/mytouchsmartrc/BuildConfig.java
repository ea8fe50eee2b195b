package com.jasco.mytouchsmartrc;

/** The build's constants, as Android's build would write them. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jasco.mytouchsmartrc";
}
