/*
 * Body of setFileKeys, an array of key items, one for each file and user.
 */
package eu.symevia.cb2g.rest.model;

public class SetFileKeysRequest {

    public SetFileKeysRequestItem[] items;
}
