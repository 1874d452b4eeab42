/*
 * Holds one permission name as a static string constant.
 */
package com.ralvirix.fpt;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "ar.com.lacorte.fpt.permission.C2D_MESSAGE";
	}
}
