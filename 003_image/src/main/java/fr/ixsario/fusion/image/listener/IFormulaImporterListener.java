/*
 * Callback that FormulaImporter calls after each load attempt on an existing path.
 */
package fr.ixsario.fusion.image.listener;

public interface IFormulaImporterListener {

    void fileChanged();

}
