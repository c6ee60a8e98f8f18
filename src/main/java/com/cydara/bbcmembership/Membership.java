package com.cydara.bbcmembership;

/**
 * The membership library's entry point for its host app: the keys of the login-screen settings
 * that the app hands it.
 */
public class Membership {

    /** Login-screen settings that the library names itself; the others are plain string keys. */
    public enum ConfigKeys {
        SHOW_ASTRO_LOGIN, SHOW_SINGTEL_LOGIN
    }
}
