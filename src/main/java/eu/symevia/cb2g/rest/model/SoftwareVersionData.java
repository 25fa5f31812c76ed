/*
 * Response of getVersion, with the build date, the REST API version and the server version as
 * strings.
 */
package eu.symevia.cb2g.rest.model;

public class SoftwareVersionData {

    public String buildDate;
    public String restApiVersion;
    public String sdsServerVersion;
}
