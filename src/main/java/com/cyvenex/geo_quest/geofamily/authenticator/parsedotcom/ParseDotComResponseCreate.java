/*
 * Holds the objectId from a create reply. It stays null when the reply has none.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

/**
 * Reply of the POST that creates an object: the objectId the server assigned.
 */
public class ParseDotComResponseCreate {

    public String objectId;
}
