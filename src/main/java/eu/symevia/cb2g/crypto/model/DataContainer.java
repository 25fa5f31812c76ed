package eu.symevia.cb2g.crypto.model;

/**
 * Marker interface for data model classes.
 */
public interface DataContainer {

}
