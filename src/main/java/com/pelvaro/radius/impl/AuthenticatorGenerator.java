/*
 * Produces fresh random request authenticators of PacketImpl.AUTHENTICATOR_SIZE bytes from one
 * shared SecureRandom, synchronizing on the class for each call to generate.
 */
package com.pelvaro.radius.impl;

import java.security.SecureRandom;

class AuthenticatorGenerator
{
    private static SecureRandom m_rng = null;

    static {
        m_rng = new SecureRandom();
    }

    private AuthenticatorGenerator() {
        // this class cannot be instantiated
    }

    public static synchronized byte[] generate() {
        byte[] authenticator = new byte[PacketImpl.AUTHENTICATOR_SIZE];
        m_rng.nextBytes(authenticator);
        return authenticator;
    }
}
