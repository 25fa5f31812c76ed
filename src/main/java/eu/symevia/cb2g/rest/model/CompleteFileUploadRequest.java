/*
 * Body of completeFileUpload, with the file name, resolution strategy, file key and user file
 * keys.
 */
package eu.symevia.cb2g.rest.model;

public class CompleteFileUploadRequest {

    public FileKeyContainer fileKey;
    public String fileName;
    public String resolutionStrategy;
    public FileKeyContainerList userFileKeyList;
}
