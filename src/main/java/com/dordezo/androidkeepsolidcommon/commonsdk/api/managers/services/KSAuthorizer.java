/*
 * Declares the account calls: sign-in with a login and password, a temporary-login flow keyed by a
 * domain, registration, sign-out, confirmation-mail and password-recovery requests, and the user's
 * teams. Each blocking call declares its failures as KSException. Its Async form takes the same
 * arguments plus a VPNUCallback of the result type and returns a Future of that type.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Account calls. The blocking methods must not run on the main thread; each has an Async twin.
 */
public interface KSAuthorizer {

    KSAccountUserInfo authorizeWithLogin(String login, String password) throws KSException;

    Future<KSAccountUserInfo> authorizeAsync(String login, String password, VPNUCallback<KSAccountUserInfo> callback);

    KSAccountUserInfo authorizeWithTemporaryLogin(String domain) throws KSException;

    Future<KSAccountUserInfo> authorizeWithTemporaryLoginAsync(String domain, VPNUCallback<KSAccountUserInfo> callback);

    KSAccountUserInfo registerWithTemporaryLogin(String domain) throws KSException;

    Future<KSAccountUserInfo> registerWithTemporaryLoginAsync(String domain, VPNUCallback<KSAccountUserInfo> callback);

    /**
     * Takes the domain of the temporary account together with the login and password it is to get,
     * and the same marketing-mail flag that registration takes.
     */
    KSAccountUserInfo migrateFromTemporaryLogin(String domain, String newLogin, String newPassword, boolean marketingMailAccepted) throws KSException;

    Future<KSAccountUserInfo> migrateFromTemporaryLoginAsync(String domain, String newLogin, String newPassword,
                                                             boolean marketingMailAccepted, VPNUCallback<KSAccountUserInfo> callback);

    KSAccountUserInfo registerWithLogin(String login, String password, boolean marketingMailAccepted) throws KSException;

    /**
     * This form adds afClickId to the three values that the shorter form carries.
     */
    KSAccountUserInfo registerWithLogin(String login, String password, boolean marketingMailAccepted, String afClickId) throws KSException;

    Future<KSAccountUserInfo> registerAsync(String login, String password, boolean marketingMailAccepted,
                                            VPNUCallback<KSAccountUserInfo> callback);

    /**
     * Async form of the four-argument registration, with afClickId passed through unchanged.
     */
    Future<KSAccountUserInfo> registerAsync(String login, String password, boolean marketingMailAccepted, String afClickId,
                                            VPNUCallback<KSAccountUserInfo> callback);

    /**
     * The three boolean calls report their outcome as true or false, and each also declares
     * KSException for failures.
     */
    boolean signOut() throws KSException;

    Future<Boolean> signOutAsync(VPNUCallback<Boolean> callback);

    boolean resendConfirmationEmailForLogin(String email) throws KSException;

    Future<Boolean> resendConfirmationEmailForLoginAsync(String email, VPNUCallback<Boolean> callback);

    boolean recoverPassword(String email) throws KSException;

    Future<Boolean> recoverPasswordAsync(String email, VPNUCallback<Boolean> callback);

    /**
     * Each Team in the list is built from one server object but keeps none of its fields, so the
     * list tells mainly how many teams there are.
     */
    List<Team> getUserTeams() throws KSException;
}
