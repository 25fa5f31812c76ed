/*
 * Wraps an array of FileKeyContainer and serves as CompleteFileUploadRequest.userFileKeyList.
 */
package eu.symevia.cb2g.rest.model;

public class FileKeyContainerList {

    public FileKeyContainer[] items;
}
