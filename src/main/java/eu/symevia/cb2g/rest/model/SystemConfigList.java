/*
 * Response of getSystemConfig, holding the settings as an array of KeyValueEntry.
 */
package eu.symevia.cb2g.rest.model;

public class SystemConfigList {

    public KeyValueEntry[] items;
}
