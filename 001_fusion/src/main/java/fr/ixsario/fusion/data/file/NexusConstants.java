package fr.ixsario.fusion.data.file;

/**
 * Marks the classes that write the program's NeXus files. It holds no value of its own: the values
 * those classes write come from the processors they belong to (the ψ coordinates of a 2θ/ψ polar
 * export are those of the processor).
 */
public interface NexusConstants {

}
