/*
 * Pairs a file id with its FileKeyContainer in the way MissingFileKeys.files lists them.
 */
package eu.symevia.cb2g.rest.model;

public class FileFileKeyContainer {

    public FileKeyContainer fileKeyContainer;
    public Long id;
}
