/*
 * Three key-state strings, one each for the data space, the room and the user.
 */
package eu.symevia.cb2g.rest.model;

public class EncryptionInfo {

    public String dataSpaceKeyState;
    public String roomKeyState;
    public String userKeyState;
}
