/*
 * Stand-in for the folder lookups of the vendor's Windows DLL (install, system, binaries, test
 * area, documents, application data): each is a system property, with a default on this machine.
 */
package com.obbebex.stubs.natives;

import java.io.File;

public final class StandInPaths {

    private static final String PREFIX = "com.obbebex.library.";

    private StandInPaths() {
    }

    /** The install folder: property com.obbebex.library.installPath, default the working folder. */
    public static String install() {
        return get("installPath", System.getProperty("user.dir"));
    }

    /** The system folder: com.obbebex.library.sysPath, default install/sys. */
    public static String sys() {
        return get("sysPath", new File(install(), "sys").getPath());
    }

    /** The folder of the programs: com.obbebex.library.binPath, default install/bin. */
    public static String bin() {
        return get("binPath", new File(install(), "bin").getPath());
    }

    /** The test area: com.obbebex.library.testAreaPath, default ~/testarea. */
    public static String testArea() {
        return get("testAreaPath", new File(System.getProperty("user.home"), "testarea").getPath());
    }

    /** The user's documents: com.obbebex.library.documentPath, default ~. */
    public static String documents() {
        return get("documentPath", System.getProperty("user.home"));
    }

    /** The user's application data: com.obbebex.library.appDataPath, default ~/.obbebex. */
    public static String appData() {
        return get("appDataPath", new File(System.getProperty("user.home"), ".obbebex").getPath());
    }

    private static String get(final String name, final String defaultValue) {
        return System.getProperty(PREFIX + name, defaultValue);
    }
}
