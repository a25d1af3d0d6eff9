/*
 * Declares this package's C2D_MESSAGE permission name as a string constant.
 */
package com.calranor.redlynx.trialsfrontier.ggpj;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.calranor.redlynx.trialsfrontier.ggpj.permission.C2D_MESSAGE";
	}
}
