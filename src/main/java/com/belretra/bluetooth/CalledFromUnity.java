package com.belretra.bluetooth;

/**
 * This annotation is used to mark methods that will be called from Unity.
 */
public @interface CalledFromUnity {
}
