/*
 * Read-only holder pairing a spectrum's value array with an index and an optional name. The
 * two-argument constructor leaves the name null, and the array reference is returned as stored.
 */
package fr.ixsario.fusion.data;

public class IndexedSpectrum {
	private final double[] spectrum;
	private final int index;
	private final String name;

	public IndexedSpectrum(final double[] spectrum, final int index) {
		super();
		this.spectrum = spectrum;
		this.index = index;
		name = null;
	}

	public IndexedSpectrum(final double[] spectrum, final int index, final String name) {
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

	public String getName() {
		return name;
	}

}
