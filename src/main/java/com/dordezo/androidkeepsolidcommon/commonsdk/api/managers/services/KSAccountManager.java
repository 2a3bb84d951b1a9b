/*
 * Declares reading the signed-in account's status as a KSAccountStatus, with failures thrown as
 * KSException.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;

/**
 * Reads the status of the signed-in account.
 */
public interface KSAccountManager {

    KSAccountStatus getStatus() throws KSException;
}
