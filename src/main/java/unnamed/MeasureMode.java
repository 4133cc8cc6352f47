/*
 * Two measure modes; Recording stores ESPACE by name as its default unit.
 */
package unnamed;

public enum MeasureMode {
    ESPACE,
    TEMPS;
}
