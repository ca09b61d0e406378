/*
 * Holds the C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package com.cynovo.mainPackage;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cynovo.artist.permission.C2D_MESSAGE";
	}
}
