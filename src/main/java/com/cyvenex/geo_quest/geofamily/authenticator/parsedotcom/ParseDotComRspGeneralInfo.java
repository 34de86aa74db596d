/*
 * Holds getGeneralInformation's latest version code. There is no setter, and a missing value reads
 * as 0.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

/**
 * Result of the cloud function getGeneralInformation.
 */
public class ParseDotComRspGeneralInfo {

    private int latestVersionCode;

    public int getLatestVersionCode() {
        return latestVersionCode;
    }
}
