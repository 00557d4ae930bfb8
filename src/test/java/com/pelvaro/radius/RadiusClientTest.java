/*
 * Drives the public client API against a local server. Each test builds its settings with
 * config(), gets a client from the shared factory and sends through login(), which creates a new
 * request packet on every call. Passing an explicit session lets successive requests belong to one
 * exchange, such as a challenge and its answer. Without one, every login starts from a fresh
 * session.
 */
package com.pelvaro.radius;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The library's jobs through its public API, against the local FreeRADIUS that
 * src/test/freeradius/start runs: auth on 1812, accounting on 1813, the challenge site on 2000.
 */
public class RadiusClientTest
{
    private static final RadiusClientFactory FACTORY = RadiusClientFactory.getInstance();

    /**
     * Retry delay 200 ms, multiplier 1.0 and a maximum of one retry, so an unanswered server gets
     * one send and one retry, as the fail-over test counts, and tests that meet a dead server stay
     * short.
     */
    private static RadiusConfiguration config( String... servers ) {
        RadiusConfiguration config = FACTORY.getDefaultConfiguration();
        config.setServers( servers );
        config.setSecret( "testing123" );
        config.setRetryParameters( 200, 1.0f, 1 );
        return config;
    }

    private static RadiusPacket login( RadiusClient client, RadiusSession session, String user, String password ) throws IOException {
        RadiusPacket request = client.createPacket( RadiusPacket.CODE_ACCESS_REQUEST );
        request.setUserName( user );
        request.setUserPassword( password );
        return session.send( request );
    }

    /**
     * A new session per call, so nothing from an earlier reply carries into this request.
     */
    private static RadiusPacket login( RadiusClient client, String user, String password ) throws IOException {
        return login( client, client.createSession(), user, password );
    }

    @Test
    public void configureFallsBackToTheDefaultSecretAndSnapshotsTheConfiguration() throws IOException {
        RadiusConfiguration config = FACTORY.getDefaultConfiguration();
        assertNull( config.getServers() );
        assertEquals( 2000, config.getRetryDelay() );
        assertEquals( 1.4f, config.getRetryMultiplier(), 0 );
        assertEquals( 5, config.getRetryMaximum() );
        assertEquals( 300000, config.getBlackListDuration() );
        assertEquals( 10000, config.getBlackListRecoveryDelay() );
        assertFalse( config.getLoadBalancingEnabled() );

        // A null per-server secret is filled in by the default secret set on the next line.
        config.setServersAndSecrets( new String[] { "127.0.0.1" }, new String[] { null } );
        config.setSecret( "testing123" );
        RadiusConfiguration copy = (RadiusConfiguration) config.clone();
        assertEquals( config, copy );
        // The client keeps its own snapshot: after the configuration is changed to a wrong secret
        // and port 9, the login below is still accepted with the settings taken here.
        RadiusClient client = FACTORY.createClient( config );

        config.setSecret( "wrong" );
        config.setServers( new String[] { "127.0.0.1:9" } );
        assertFalse( config.equals( copy ) );
        assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, login( client, "alice", "wonderland" ).getCode() );

        config.setSecret( "testing123" );
        config.setServers( new String[] { "127.0.0.1", "127.0.0.1:9" } );
        // The first server answers, so the second one, on port 9, is never needed.
        assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, login( FACTORY.createClient( config ), "alice", "wonderland" ).getCode() );
    }

    @Test
    public void packetsHoldAttributesByType() {
        RadiusPacket packet = FACTORY.createClient( config( "127.0.0.1" ) ).createPacket( RadiusPacket.CODE_ACCESS_REQUEST );
        assertEquals( RadiusPacket.CODE_ACCESS_REQUEST, packet.getCode() );
        assertNull( packet.getAttribute( RadiusPacket.ATTRTYPE_STATE ) );

        packet.setStringAttribute( RadiusPacket.ATTRTYPE_NAS_IDENTIFIER, "first" );
        // Setting a single-valued attribute again replaces the value instead of adding a second
        // one.
        packet.setStringAttribute( RadiusPacket.ATTRTYPE_NAS_IDENTIFIER, "nas" );
        assertEquals( "nas", packet.getStringAttribute( RadiusPacket.ATTRTYPE_NAS_IDENTIFIER ) );
        packet.setUserName( "alice" );
        assertEquals( "alice", packet.getStringAttribute( RadiusPacket.ATTRTYPE_USER_NAME ) );

        byte[][] values = { { 1 }, { 2 } };
        // Type 26 holds several values; getAttribute returns the first of them.
        packet.setAttributeValues( (byte) 26, values );
        assertArrayEquals( values, packet.getAttributeValues( (byte) 26 ) );
        assertArrayEquals( values[0], packet.getAttribute( (byte) 26 ) );
        // setAttribute replaces all values with one; 253 bytes is the largest value accepted.
        packet.setAttribute( (byte) 26, new byte[253] );
        assertEquals( 1, packet.getAttributeValues( (byte) 26 ).length );
        try {
            // A 254-byte value is refused and the earlier 253-byte value stays in place.
            packet.setAttribute( (byte) 26, new byte[254] );
            fail( "254 bytes accepted" );
        } catch( IllegalArgumentException e ) {
            assertEquals( 253, packet.getAttribute( (byte) 26 ).length );
        }
        // Setting null removes the attribute completely, so getAttributeValues returns null rather
        // than an empty array.
        packet.setAttribute( (byte) 26, null );
        assertNull( packet.getAttributeValues( (byte) 26 ) );
        packet.clearAttribute( RadiusPacket.ATTRTYPE_USER_NAME );
        assertNull( packet.getAttribute( RadiusPacket.ATTRTYPE_USER_NAME ) );
    }

    @Test
    public void authenticateGetsAcceptOrRejectWithTheReplyMessage() throws IOException {
        RadiusClient client = FACTORY.createClient( config( "127.0.0.1" ) );
        RadiusPacket reply = login( client, "alice", "wonderland" );
        assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, reply.getCode() );
        assertEquals( "Welcome, alice", reply.getStringAttribute( RadiusPacket.ATTRTYPE_REPLY_MESSAGE ) );
        assertEquals( RadiusPacket.CODE_ACCESS_REJECT, login( client, "alice", "looking-glass" ).getCode() );
        assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, login( client, "bob", "can-we-fix-it-yes-we-can" ).getCode() );

        // carol's reply is expected to carry a Message-Authenticator attribute.
        reply = login( client, "carol", "signed-reply" );
        assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, reply.getCode() );
        assertNotNull( reply.getAttribute( RadiusPacket.ATTRTYPE_MESSAGE_AUTHENTICATOR ) );
    }

    @Test
    public void challengeStateIsEchoedToTheServerThatAnswered() throws IOException {
        // Spread over the challenge site and the default site, where dave is unknown: only the
        // server that sent a challenge can accept its answer.
        RadiusConfiguration config = config( "127.0.0.1:2000", "127.0.0.1" );
        // With load balancing, sessions land on either site; those sent to the default site get
        // rejected and are retried by the loop.
        config.setLoadBalancingEnabled( true );
        RadiusClient client = FACTORY.createClient( config );
        // The loop runs until eight logins succeed, with no limit on attempts; it only ends if
        // enough sessions reach the challenge site.
        for( int accepted = 0; accepted < 8; ) {
            RadiusSession session = client.createSession();
            RadiusPacket challenge = login( client, session, "dave", "hello" );
            String message = challenge.getStringAttribute( RadiusPacket.ATTRTYPE_REPLY_MESSAGE );
            // The stock site drops a leading zero of its OTP, which can then never be entered: ask again.
            if( challenge.getCode() == RadiusPacket.CODE_ACCESS_REJECT || message.matches( "Please enter OTP \\d{1,5}" ) )
                continue;
            assertEquals( RadiusPacket.CODE_ACCESS_CHALLENGE, challenge.getCode() );
            assertNotNull( challenge.getAttribute( RadiusPacket.ATTRTYPE_STATE ) );
            assertTrue( message, message.matches( "Please enter OTP \\d{6}" ) );
            // The OTP is the last six characters of the message, e.g. "Please enter OTP 042917"
            // gives "042917".
            String otp = message.substring( message.length() - 6 );
            // The answer goes through the same session; it can only be accepted by the server that
            // issued the challenge, so eight accepts under load balancing show the session keeps
            // sending to that server.
            assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, login( client, session, "dave", otp ).getCode() );
            accepted++;
        }
    }

    @Test
    public void accountingRequestIsAnsweredWithAccountingResponse() throws IOException {
        RadiusClient client = FACTORY.createClient( config( "127.0.0.1:1813" ) );
        RadiusPacket request = client.createPacket( RadiusPacket.CODE_ACCOUNTING_REQUEST );
        request.setUserName( "alice" );
        request.setAttribute( (byte) 40, new byte[] { 0, 0, 0, 1 } );
        request.setStringAttribute( (byte) 44, "session-1" );
        assertEquals( RadiusPacket.CODE_ACCOUNTING_RESPONSE, client.createSession().send( request ).getCode() );
    }

    @Test
    public void sendGivesUpWhenTheServerDropsEveryRequest() throws IOException {
        // The server drops requests signed with the wrong secret, so every try goes unanswered.
        RadiusConfiguration config = config( "127.0.0.1" );
        config.setSecret( "not-the-secret" );
        // A 10 ms delay with two retries keeps the give-up fast; session.send reports it by
        // throwing IOException.
        config.setRetryParameters( 10, 2.0f, 2 );
        try {
            login( FACTORY.createClient( config ), "alice", "wonderland" );
            fail( "a request signed with the wrong secret was answered" );
        } catch( IOException expected ) {
        }
    }

    @Test
    public void failOverBlacklistsASilentServerAndUsesTheNext() throws IOException {
        // Port 0 binds a free port; the socket receives but never replies, acting as a dead
        // server.
        DatagramSocket silent = new DatagramSocket( 0 );
        try {
            // The silent server is listed first, so the first login tries it before falling over
            // to the real one.
            RadiusConfiguration config = config( "127.0.0.1:" + silent.getLocalPort(), "127.0.0.1" );
            RadiusClient client = FACTORY.createClient( config );
            config.setRetryMaximum( 5 ); // the client keeps its own copy, with one retry
            // The first login sends to the silent server twice (send plus one retry), blacklists
            // it and is answered by the second server.
            assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, login( client, "alice", "wonderland" ).getCode() );
            assertEquals( RadiusPacket.CODE_ACCESS_ACCEPT, login( client, "alice", "wonderland" ).getCode() );
            // Two datagrams, not four: the second login skipped the blacklisted server, whose
            // default blacklist duration is 300000 ms.
            assertEquals( 2, drain( silent ) );
        } finally {
            silent.close();
        }
    }

    /** Counts the datagrams that reach socket until none comes for 100 ms. */
    public static int drain( DatagramSocket socket ) throws IOException {
        // Each receive waits at most 100 ms, so counting stops once the socket has been quiet that
        // long.
        socket.setSoTimeout( 100 );
        DatagramPacket packet = new DatagramPacket( new byte[4096], 4096 );
        int count = 0;
        try {
            // count is incremented only after a receive returns, so the timeout that ends the loop
            // is not counted.
            for( ;; count++ )
                socket.receive( packet );
        } catch( SocketTimeoutException e ) {
            return count;
        }
    }

    @Test
    public void loadBalancingSpreadsRequestsOverTheServers() throws IOException {
        // alice's password is accepted on 1812 and rejected by the challenge site on 2000.
        RadiusConfiguration config = config( "127.0.0.1", "127.0.0.1:2000" );
        config.setLoadBalancingEnabled( true );
        RadiusClient client = FACTORY.createClient( config );
        boolean accepted = false, rejected = false;
        // Up to 30 logins, stopping early once both outcomes have been seen; if every request went
        // to one server, the assertion below fails.
        for( int i = 0; i < 30 && !( accepted && rejected ); i++ ) {
            byte code = login( client, "alice", "wonderland" ).getCode();
            accepted |= code == RadiusPacket.CODE_ACCESS_ACCEPT;
            rejected |= code == RadiusPacket.CODE_ACCESS_REJECT;
        }
        assertTrue( accepted && rejected );
    }
}
