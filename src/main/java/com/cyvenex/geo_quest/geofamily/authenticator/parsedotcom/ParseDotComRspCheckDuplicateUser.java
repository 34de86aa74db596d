/*
 * Holds the duplicate-user result. Fields missing from the reply stay null and 0.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

/**
 * Result of the duplicate-user check: the existing account name and the kind of match.
 */
public class ParseDotComRspCheckDuplicateUser {

    public String username;
    public int userType;
}
