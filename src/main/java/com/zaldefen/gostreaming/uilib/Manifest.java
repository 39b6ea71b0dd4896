/*
 * Holds the app-specific C2D_MESSAGE permission string used for Google Cloud Messaging.
 */
package com.zaldefen.gostreaming.uilib;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zaldefen.gostreaming.uilib.permission.C2D_MESSAGE";
    }
		
}
