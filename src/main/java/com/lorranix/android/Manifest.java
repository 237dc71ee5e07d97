package com.lorranix.android;

public final class Manifest {
    /** Permissions that have a signature-level protection: only applications signed with the
	same certificate can use them.
     */
    public static final class permission {
        /**
         * Permission names under the sampleagent package, kept as constants for code use.
         */
        public static final String C2D_MESSAGE="com.lorranix.android.sampleagent.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.lorranix.android.sampleagent.permission.MAPS_RECEIVE";
    }
}
