/*
 * Holds a customer's id, name and encryption flag, with its account and space limits next to the
 * amounts used.
 */
package eu.symevia.cb2g.rest.model;

public class CustomerData {

    public Integer accountsLimit;
    public Integer accountsUsed;
    public Boolean customerEncryptionEnabled;
    public Long id;
    public Boolean isProviderCustomer;
    public String name;
    public Long spaceLimit;
    public Long spaceUsed;

}
