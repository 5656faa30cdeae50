/*
 * Holds a spectrum array, its integer index and an optional name in final fields; the two-argument
 * constructor leaves the name null. The array reference is stored as given.
 */
package fr.ixsario.fusion.image.data;

public class IndexedSpectrum {

	private final double[] spectrum;
	private final int index;
	private final String name;

	public IndexedSpectrum(double[] spectrum, int index) {
		super();
		this.spectrum = spectrum;
		this.index = index;
		name = null;
	}

	public IndexedSpectrum(double[] spectrum, int index, String name) {
		super();
		this.spectrum = spectrum;
		this.index = index;
		this.name = name;
	}

	public double[] getSpectrum() {
		return spectrum;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

}
