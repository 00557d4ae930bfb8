/*
 * Checks that ConfigurationImpl clamps retry settings, refuses mismatched server and secret arrays
 * without losing its old ones, and counts per-server secrets in equality.
 */
package com.pelvaro.radius.impl;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigurationImplTest
{
    @Test
    public void retryParametersAreClampedToTheirRanges() {
        ConfigurationImpl config = new ConfigurationImpl();
        // Values below range are raised to the minimums: delay 10 ms, multiplier 1.0, retry
        // maximum 0.
        config.setRetryParameters( 0, 0.5f, -1 );
        assertEquals( 10, config.getRetryDelay() );
        assertEquals( 1.0f, config.getRetryMultiplier(), 0 );
        assertEquals( 0, config.getRetryMaximum() );
        // Values above range are lowered to the maximums: delay 60000 ms, multiplier 100, retry
        // maximum 100.
        config.setRetryParameters( 120000, 250f, 101 );
        assertEquals( 60000, config.getRetryDelay() );
        assertEquals( 100f, config.getRetryMultiplier(), 0 );
        assertEquals( 100, config.getRetryMaximum() );
    }

    @Test
    public void serversAndSecretsOfDifferentLengthsAreRefusedAndTheOldOnesKept() {
        ConfigurationImpl config = new ConfigurationImpl();
        config.setServersAndSecrets( new String[] { "a" }, new String[] { "s" } );
        try {
            // Two servers with one secret are refused, and the earlier pair stays set.
            config.setServersAndSecrets( new String[] { "b", "c" }, new String[] { "t" } );
            fail( "arrays of different lengths accepted" );
        } catch( IllegalArgumentException expected ) {
        }
        assertArrayEquals( new String[] { "a" }, config.getServers() );
        assertArrayEquals( new String[] { "s" }, config.getSecrets() );
    }

    @Test
    public void equalityComparesServersAndPerServerSecrets() {
        ConfigurationImpl config = new ConfigurationImpl();
        ConfigurationImpl other = new ConfigurationImpl();
        assertEquals( config, other );
        config.setServers( new String[] { "a" } );
        assertFalse( config.equals( other ) );
        other.setServersAndSecrets( new String[] { "a" }, new String[] { "s" } );
        // The same server list with a per-server secret on one side is still unequal, so secrets
        // are compared too.
        assertFalse( config.equals( other ) );
        config.setServersAndSecrets( new String[] { "a" }, new String[] { "s" } );
        assertEquals( config, other );
        assertEquals( config, config.clone() );
    }
}
