/*
 * Expiry setting made of an enable flag and the expiry moment as a java.util.Date.
 */
package eu.symevia.cb2g.rest.model;

import java.util.Date;

public class Expiration {

    public Boolean enableExpiration;
    public Date expireAt;
}
