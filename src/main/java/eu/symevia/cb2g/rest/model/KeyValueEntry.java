/*
 * A string key/value pair, the element type of SystemConfigList.items.
 */
package eu.symevia.cb2g.rest.model;

public class KeyValueEntry {

    public String key;
    public String value;
}
