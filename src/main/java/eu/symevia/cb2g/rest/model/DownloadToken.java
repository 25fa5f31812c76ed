/*
 * Response of getDownloadToken, holding a single token string.
 */
package eu.symevia.cb2g.rest.model;

public class DownloadToken {

    public String token;
}
