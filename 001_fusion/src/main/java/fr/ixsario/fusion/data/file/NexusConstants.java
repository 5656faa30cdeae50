package fr.ixsario.fusion.data.file;

/**
 * Values written in the NeXus files the program exports.
 */
public interface NexusConstants {

    /**
     * Written as the "psi" item of a 2θ/ψ polar export: the rows of the polar data are the ψ
     * angles, from 0 by steps of the "psiStep" item, in degrees.
     */
    public static final String PSI_COORDINATE = "row index * psiStep";

}
