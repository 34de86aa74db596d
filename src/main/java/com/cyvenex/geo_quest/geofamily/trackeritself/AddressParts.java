/*
 * Holds five address strings (street, city, state, postal code and country) that are set only
 * through a constructor and read through getters; with no setters, an instance keeps its values
 * after construction.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

public class AddressParts {
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public AddressParts(String street, String city, String state, String postalCode, String country) {
        this.street = street;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
    }

    /**
     * Copies the five references from another instance; because Strings are immutable, the copy
     * and its source cannot affect each other, and a null argument throws NullPointerException.
     */
    AddressParts(AddressParts addressParts) {
        this.street = addressParts.street;
        this.city = addressParts.city;
        this.state = addressParts.state;
        this.postalCode = addressParts.postalCode;
        this.country = addressParts.country;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }
}
