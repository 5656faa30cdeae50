/*
 * Lists three modes, TWO_THETA, Q and BOTH; no behaviour is attached here.
 */
package fr.ixsario.fusion.image.view.panel;

public enum EditionMode {

    TWO_THETA, Q, BOTH;

}
