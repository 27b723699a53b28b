package org.cyletix.igg3.genetformator;

/**
 * Merges IMPUTE data sets; only the developer main of ImputeFiles creates it.
 */
public class MergeImputeDatasets {
	/**
	 * Holds no state; nothing happens at construction.
	 */
	public MergeImputeDatasets() {
	}
}
