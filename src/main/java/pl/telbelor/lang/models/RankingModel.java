/*
 * A plain holder for one ranking row: seven strings fixed by the constructor and returned
 * unchanged by getters. Nothing is parsed or checked, so a caller that needs numbers must convert
 * number or points itself.
 */
package pl.telbelor.lang.models;

/**
 * One row of the ranking. All values are kept as the strings the server sent.
 */
public class RankingModel {
    String number;
    String firstName;
    String lastName;
    String points;
    String thisUser;
    String star;
    String country;

    /**
     * Parameters are positional strings in the same order as the fields.
     */
    public RankingModel(String number, String firstName, String lastName, String points, String thisUser, String star, String country) {
        this.number = number;
        this.firstName = firstName;
        this.lastName = lastName;
        this.points = points;
        this.thisUser = thisUser;
        this.star = star;
        this.country = country;
    }

    public String getNumber() {
        return number;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public String getPoints() {
        return points;
    }
    public String getThisUser() {
        return thisUser;
    }
    /**
     * Returns the single star field as sent.
     */
    public String getStars() {
        return star;
    }
    public String getCountry() {
        return country;
    }
}
