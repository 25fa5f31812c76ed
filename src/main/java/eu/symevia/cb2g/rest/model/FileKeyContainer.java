/*
 * The parts of a file key as strings: iv, key, tag and version.
 */
package eu.symevia.cb2g.rest.model;

public class FileKeyContainer {

    public String iv;
    public String key;
    public String tag;
    public String version;
}
