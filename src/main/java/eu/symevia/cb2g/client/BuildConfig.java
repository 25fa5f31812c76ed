package eu.symevia.cb2g.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.cb2g";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "branding";
    public static final int VERSION_CODE = 101;
    public static final String VERSION_NAME = "4.0.3";
    public static final long BUILD_TIME = 1484126396876L;

    public static final boolean DEBUG = false;
    public static final String BRANDING_ID = "YOUR_BRANDING_ID";
}
