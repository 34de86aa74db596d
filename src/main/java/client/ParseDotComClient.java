/*
 * Holds one shared ParseApi instance, a ParseDotComApi, created when the class first loads.
 */
package client;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;

import api.ParseApi;

/**
 * The account client used by the sign-in, sign-up and account-change tasks.
 */
public class ParseDotComClient {

    public static final ParseApi userLogin = new ParseDotComApi();
}
