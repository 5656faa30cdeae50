/*
 * Target exposing a settable and readable extractor path string.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;

public interface IExtractorTarget extends ITarget {

	public String getExtractorPath();

	public void setExtractorPath(String extractorPath);
}
