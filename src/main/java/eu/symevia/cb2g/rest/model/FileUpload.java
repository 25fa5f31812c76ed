/*
 * Response of createFileUpload, with the token and the upload id for the later upload path
 * segments.
 */
package eu.symevia.cb2g.rest.model;

public class FileUpload {

    public String token;
    public String uploadId;
}
