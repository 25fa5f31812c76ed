/*
 * Body of updateUserAccount, with EULA acceptance, login, email, first and last name, gender and
 * title.
 */
package eu.symevia.cb2g.rest.model;

public class UpdateUserAccountRequest {

    public Boolean acceptEULA;
    public String email;
    public String firstName;
    public String gender;
    public String lastName;

    public String login;
    public String title;
}
