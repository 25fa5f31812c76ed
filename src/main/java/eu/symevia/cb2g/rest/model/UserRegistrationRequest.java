/*
 * Body of registerCB2GoUser, with email, first name, last name and gender.
 */
package eu.symevia.cb2g.rest.model;

public class UserRegistrationRequest {

    public String email;
    public String firstName;
    public String gender;
    public String lastName;

}
