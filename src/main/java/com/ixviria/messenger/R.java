package com.ixviria.messenger;

/**
 * Application-specific resources.
 * The build tool generates constants for these.
 * 
 * Only resources defined for the app appear here;
 * resources included from libraries are declared in the library project.
 * Library resources can be obtained at run time from the Resources object.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int vova_icon = 0x7f040013;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_VovaMessenger = 0x7f09000a;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;
        private xml() {}
    }
}
