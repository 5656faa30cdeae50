package fr.ixsario.fusion.util;

/**
 * An {@link Object} with limited digits, to use in charting.
 */
public interface ILimitedDigits {

    /** Default maximum digits */
    public byte DEFAULT_DIGITS = 5;
}
