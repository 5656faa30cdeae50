// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): hands acquisitions to
// acquisition targets.
package fr.ixsario.cdma.box.controller;

/**
 * Hands the acquisition being loaded (its experiment configuration) to acquisition targets (e.g. the
 * acquisition loading view), as {@link BasicAcquisitionController} does for loaded ones.
 */
public class BasicExperimentConfigController extends BasicAcquisitionController {
}
