package top.evtetix.preview;

final class BuildConfig {
    static final String VERSION_NAME = "0.3.3";
    static final String CITY_EDITION = "meybod";
    static final String SERVER_ORIGIN = "${server.origin}";
    static final String PUBLIC_ORIGIN = "${public.origin}";
}
