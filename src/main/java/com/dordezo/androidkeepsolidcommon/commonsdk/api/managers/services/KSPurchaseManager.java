/*
 * Declares purchase validation, blocking or as a Future with a VPNUCallback, optionally with a
 * paymentType string. The boolean is the outcome of the validation, and failures are declared as
 * KSException.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.concurrent.Future;

/**
 * Has the server validate a store purchase and credit the account.
 */
public interface KSPurchaseManager {

    boolean validatePurchaseItem(KSPurchaseItem purchaseItem) throws KSException;

    boolean validatePurchaseItem(KSPurchaseItem purchaseItem, String paymentType) throws KSException;

    Future<Boolean> validatePurchaseItemAsync(KSPurchaseItem purchaseItem, VPNUCallback<Boolean> callback);

    Future<Boolean> validatePurchaseItemAsync(KSPurchaseItem purchaseItem, String paymentType, VPNUCallback<Boolean> callback);
}
