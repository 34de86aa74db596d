/*
 * Holds getInitialData's two values, still encrypted. The getters return them unchanged, and a
 * missing value is null, so callers must null-check before decrypting.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

/**
 * Result of the cloud function getInitialData: two values encrypted with the user's secret key.
 */
public class ParseDotComRspInitData {

    private String gpplkLastPart;
    private String gmeak;

    public String getGpplkLastPart() {
        return gpplkLastPart;
    }

    public String getGmeak() {
        return gmeak;
    }
}
