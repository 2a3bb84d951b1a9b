/*
 * Tags a URL with the kind of endpoint it serves.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities;

/**
 * The three endpoints held by UrlRotatorResults.
 */
public enum UrlType {
    AUTH,
    API,
    SIMPLEX
}
