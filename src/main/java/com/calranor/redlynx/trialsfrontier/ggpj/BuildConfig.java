package com.calranor.redlynx.trialsfrontier.ggpj;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
