package it.sirius;

public class Release {
    /**
     * Loader version string, kept apart from the launch logic.
     */
    public static final String LOADER_VERSION = "6.07.18";
}
