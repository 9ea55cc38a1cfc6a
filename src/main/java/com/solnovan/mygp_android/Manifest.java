/*
 * Holds the app's custom permission names for C2D messages and map receiving.
 */
package com.solnovan.mygp_android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.solnovan.mygp_android.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.solnovan.mygp_android.permission.MAPS_RECEIVE";
	}
}
