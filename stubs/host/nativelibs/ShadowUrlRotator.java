/*
 * Skipping static initialization leaves all of UrlRotator's static fields at their defaults.
 */
package nativelibs;

import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in on the Robolectric host for the native library "rotator-plus", which can't be had:
 * loading it does nothing. The app only reads its stored URL_ROTATOR_RESULTS setting (or the
 * built-in addresses) and never calls the native lookups.
 */
@Implements(UrlRotator.class)
public class ShadowUrlRotator {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
