/*
 * Holds countByCondition's count. A missing value reads as 0, the same as a real zero.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

/**
 * Result of the cloud function countByCondition.
 */
public class ParseDotComRspCount {

    public int count;
}
