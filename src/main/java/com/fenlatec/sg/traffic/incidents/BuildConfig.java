package com.fenlatec.sg.traffic.incidents;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
