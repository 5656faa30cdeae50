/*
 * An empty public class with no fields, constructors or methods.
 */
package fr.ixsario.fusion.image.deprecated;

public class MenuBarManager {
}
