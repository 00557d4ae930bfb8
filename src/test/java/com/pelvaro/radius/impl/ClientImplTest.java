/*
 * Tests the implementation classes directly: how ClientImpl picks and marks servers down, how
 * TimeLimitedBlackList times entries out, and how many datagrams ClientEndpoint sends before
 * giving up.
 */
package com.pelvaro.radius.impl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramSocket;

import org.junit.Test;

import com.pelvaro.radius.RadiusClientTest;
import com.pelvaro.radius.RadiusPacket;

public class ClientImplTest
{
    /**
     * The secrets array runs parallel to servers; a null entry takes the default secret "default".
     */
    private static ClientImpl client( String[] servers, String[] secrets ) {
        ConfigurationImpl config = new ConfigurationImpl();
        config.setServersAndSecrets( servers, secrets );
        config.setSecret( "default" );
        return new ClientImpl( config );
    }

    @Test
    public void serversUseTheirOwnSecretOrTheDefault() {
        // A server without a port gets 1812, while "b:1813" keeps its own port.
        ClientImpl client = client( new String[] { "a", "b:1813" }, new String[] { "own", null } );
        Server first = client.getBestServer();
        assertEquals( 1812, first.getPort() );
        assertEquals( "own", new String( first.getSecret() ) );
        Server second = client.getNextServerAndMarkDown( first );
        assertEquals( 1813, second.getPort() );
        assertEquals( "default", new String( second.getSecret() ) );
    }

    @Test
    public void nextServerFollowsTheListAfterTheDownOneAndWrapsAround() {
        ClientImpl client = client( new String[] { "a", "b", "c" }, new String[3] );
        // These Servers have null secrets yet match the client's, so Server equality does not
        // depend on the secret.
        Server a = new Server( "a", null ), b = new Server( "b", null ), c = new Server( "c", null );
        // Marking b down returns the server after it, c; a stays up, so getBestServer returns a.
        assertEquals( c, client.getNextServerAndMarkDown( b ) );
        assertEquals( a, client.getBestServer() );
        assertEquals( a, client.getNextServerAndMarkDown( c ) );
        // With all three marked down, neither call finds a server and both return null.
        assertNull( client.getNextServerAndMarkDown( a ) );
        assertNull( client.getBestServer() );
        try {
            // A server not in the configured list is refused with IllegalArgumentException.
            client.getNextServerAndMarkDown( new Server( "d", null ) );
            fail( "an unknown server was marked down" );
        } catch( IllegalArgumentException expected ) {
        }
    }

    @Test
    public void blackListHoldsEntriesForTheDurationOrTheRecoveryDelayWhenAllAreListed() throws InterruptedException {
        // Entries last 100 ms; the recovery delay of 10 ms only applies when every server is
        // listed.
        TimeLimitedBlackList list = new TimeLimitedBlackList( 100, 10 );
        Object[] servers = { "a", "b" };
        list.add( "a" );
        assertArrayEquals( new Object[] { "b" }, list.filterAndHandleRecovery( servers ) );
        Thread.sleep( 150 );
        // Once the entry has expired, the very same input array comes back, not a copy.
        assertSame( servers, list.filterAndHandleRecovery( servers ) );

        list = new TimeLimitedBlackList( 3600000, 100 );
        list.add( "a" );
        list.add( "b" );
        // When every server is listed, filtering returns null rather than an empty array.
        assertNull( list.filterAndHandleRecovery( servers ) );
        Thread.sleep( 150 );
        // After the 100 ms recovery delay all servers return, though their hour-long duration has
        // not passed.
        assertSame( servers, list.filterAndHandleRecovery( servers ) );
    }

    @Test
    public void endpointSendsOnceAndThenEachRetryBeforeGivingUp() throws IOException {
        DatagramSocket silent = new DatagramSocket( 0 );
        try {
            PacketImpl request = new PacketImpl( RadiusPacket.CODE_ACCESS_REQUEST );
            request.setUserName( "alice" );
            ClientEndpoint endpoint = new ClientEndpoint( 10, 2.0f, 3 );
            // No reply, so sendRequest returns null after its retries instead of throwing.
            assertNull( endpoint.sendRequest( request, new Server( "127.0.0.1:" + silent.getLocalPort(), "s".getBytes() ) ) );
            endpoint.close();
            // Four datagrams: the first send plus three retries.
            assertEquals( 4, RadiusClientTest.drain( silent ) );
        } finally {
            silent.close();
        }
    }
}
