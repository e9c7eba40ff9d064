/*
 * Option keys as full dotted names. Most use the "run." prefix, but primaryWaitThreshold uses
 * "asynch.", so the prefix cannot be built from one shared string.
 */
package com.norbevia.rap.utility;

/**
 * Names of the run options passed to the RAP engine.
 */
public final class RunOption {
	public static final String xslURL = "run.xslURL";
	public static final String verticalElement = "run.verticalElements";
	public static final String selectionBasedFeatures = "run.selectionBasedFeatures";
	public static final String outputFormat = "run.outputFormat";
	public static final String promptFormat = "run.promptFormat";
	public static final String prompt = "run.prompt";
	public static final String primaryWaitThreshold = "asynch.primaryWaitThreshold";
}
