package net.welnetix.AutosAbad;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    public final static class permission {
        /**
         * Cloud-to-device messaging requires this prefix to equal the app's package name.
         */
        public final static String C2D_MESSAGE = "net.welnetix.AutosAbad.permission.C2D_MESSAGE";
    }
}
