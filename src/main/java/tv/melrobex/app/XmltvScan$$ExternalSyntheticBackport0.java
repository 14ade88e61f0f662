/*
 * Declares an empty public final class with no fields or methods.
 */
package tv.melrobex.app;

public final class XmltvScan$$ExternalSyntheticBackport0 {
}
