package com.cydara.ott.overseas.global;

import java.util.Date;

/**
 * The build's constants, written by hand under Maven: BUILD_TIME is when this release was built.
 */
public final class BuildConfig {

    public static final Date BUILD_TIME = new Date(1797465600000L);
}
