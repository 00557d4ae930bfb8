/*
 * Turns a cloned configuration into a fixed Server list and hands out packets, sessions and
 * single-use endpoints. Its package-private methods choose servers through a shared time-limited
 * blacklist and open or close endpoints. With load balancing, the best server is drawn at random
 * from those not blacklisted; otherwise it is the first such server in configuration order.
 */
package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusConfiguration;
import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.IOException;
import java.util.Random;

class ClientImpl implements RadiusClient
{
    private ConfigurationImpl m_config = null;
    private TimeLimitedBlackList m_serverBlackList = null;
    private Server[] m_servers = null;
    private Random m_rng = null;

    public ClientImpl( RadiusConfiguration config ) {
        // Cloning means later changes to the caller's object do not reach this client.
        m_config = (ConfigurationImpl) config.clone();

        m_serverBlackList = new TimeLimitedBlackList(
                config.getBlackListDuration(),
                config.getBlackListRecoveryDelay()
        );

        String[] configServers = m_config.getServers();
        byte[][] configSecrets = m_config.getSecretsAsBytes();
        m_servers = new Server[configServers.length];

        for( int i = 0; i < configServers.length; ++i ) {
            // Each server starts with the default secret and takes its own entry only when
            // setServersAndSecrets supplied a non-null one; configSecrets then has the same length
            // as configServers.
            byte[] secret = m_config.getSecretBytes();
            if( configSecrets != null && configSecrets[i] != null )
                secret = configSecrets[i];
            m_servers[i] = new Server( configServers[i], secret );
        }

        if( m_config.getLoadBalancingEnabled() ) {
            // allocate the rng only once per client
            m_rng = new Random();
        }
    }

    public RadiusSession createSession() {
        return new SessionImpl(this);
    }

    public RadiusPacket createPacket( byte code ) {
        return new PacketImpl( code );
    }

    ClientEndpoint checkOutEndpoint() throws IOException {
        // a new endpoint is created for every checkout
        return new ClientEndpoint(
                m_config.getRetryDelay(),
                m_config.getRetryMultiplier(),
                m_config.getRetryMaximum()
        );
    }

    void returnEndpoint( ClientEndpoint endpoint ) {
        // the endpoint is not used anymore
        endpoint.close();
    }

    /**
     * Swaps an endpoint, for example one whose 256 identifiers are used up, for a new one with the
     * same retry settings.
     */
    ClientEndpoint replaceEndpoint( ClientEndpoint endpoint ) throws IOException {
        returnEndpoint( endpoint );
        return checkOutEndpoint();
    }

    Server getBestServer() {
        Object[] bestServers = m_serverBlackList.filterAndHandleRecovery( m_servers );

        // Null when the list is empty or no server passes the blacklist filter.
        if( bestServers == null || bestServers.length == 0 ) {
            return null;
        }
        if( m_rng == null ) {
            return (Server) bestServers[0];
        }

        // load balancing: pick a random server among the available ones
        return (Server) bestServers[ m_rng.nextInt( bestServers.length ) ];
    }

    /**
     * Blacklists downServer and returns the first available server after it in configuration
     * order, wrapping around; with servers A, B, C and B down, the candidates before filtering are
     * C, A, B. Matches with Server.equals and throws IllegalArgumentException if downServer is not
     * in the list.
     */
    Server getNextServerAndMarkDown( Server downServer ) {
        int i = 0;
        // linear search, server lists are small
        for( ; i < m_servers.length && !m_servers[i].equals(downServer); ++i ) {
            // continue searching
        }
        if( i >= m_servers.length )
            throw new IllegalArgumentException("Down server is unknown");

        m_serverBlackList.add( m_servers[i] );

        Server[] newServerList = new Server[m_servers.length];
        // rotate the list so that it starts right after the down server,
        // wrapping around to the beginning
        int j = 0;
        i = (i + 1) % m_servers.length;
        while( j < m_servers.length ) {
            newServerList[j] = m_servers[i];
            ++j;
            ++i; i %= m_servers.length;
        }
        Object[] bestGuessServers = m_serverBlackList.filterAndHandleRecovery( newServerList );

        if( bestGuessServers != null && bestGuessServers.length >= 1 ) {
            return (Server) bestGuessServers[0];
        } else {
            return null;
        }
    }
} // ClientImpl
