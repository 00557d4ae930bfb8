/*
 * Sends one request over its own UDP socket and waits for a reply that passes validation,
 * resending after each timeout with a wait that grows by the configured multiplier. Each request
 * takes the next identifier from a counter that runs from 0 to 255 and is never reset, so an
 * endpoint serves at most 256 requests; isExhausted reports when that limit is reached. close
 * releases the socket.
 */
package com.pelvaro.radius.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class ClientEndpoint
{
    private int m_nextIdentifier = 0;
    private DatagramSocket m_socket = null;
    private long m_retryDelay = 0;
    private float m_retryMult = 0;
    private int m_retryMax = 0;

    /**
     * Identifiers fit in one byte, so there are 256 values, 0 to 255.
     */
    private static final int MAX_REQUESTS = 256;

    public ClientEndpoint( long retryDelay, float retryMult, int retryMax ) throws IOException {
        m_socket = new DatagramSocket();
        m_retryDelay = retryDelay;
        m_retryMult = retryMult;
        m_retryMax = retryMax;
    }

    public void close() {
        if (m_socket != null)
            m_socket.close();
        m_socket = null;
    }

    public boolean isExhausted() {
        return m_nextIdentifier >= MAX_REQUESTS;
    }

    public PacketImpl sendRequest( PacketImpl msg, Server server )
            throws IOException, IllegalStateException {
        // -1 means the counter has reached MAX_REQUESTS; an identifier is used up even if sending
        // then fails.
        int currentIdentifier = nextIdentifier();
        if (currentIdentifier == -1)
            throw new IllegalStateException("Endpoint exhausted");

        byte[] data = msg.getWireData((byte) currentIdentifier, server.getSecret());
        DatagramPacket dgm = new DatagramPacket(data, data.length,
                server.getAddress(), server.getPort());
        final int MAX_PKT_SIZE = 4097;
        DatagramPacket reply = new DatagramPacket(new byte[MAX_PKT_SIZE], MAX_PKT_SIZE);
        PacketImpl finalReply = null;

        int delay = (int) m_retryDelay;
        int i = 0;
        // resend with a growing timeout until a valid reply arrives or retries are exhausted
        while (i <= m_retryMax && finalReply == null) {
            m_socket.send(dgm);
            boolean timeout = false;
            try {
                // A timeout of 0 would mean waiting forever, so a zero delay is raised to 1 ms.
                m_socket.setSoTimeout(delay == 0 ? 1 : delay);
                m_socket.receive(reply);
            } catch (InterruptedIOException e) {
                timeout = true;
            }
            if (!timeout && PacketImpl.validateResponseData(reply.getData(),
                    reply.getLength(), data, server.getSecret())) {
                finalReply = new PacketImpl(reply.getData());
            }
            i++;
            // The float product is truncated back to int, so with 2000 ms and 1.4 the waits are
            // 2000, 2800, 3920 ms.
            delay *= m_retryMult;
        }

        // Null when all m_retryMax + 1 sends timed out or got only replies that failed validation;
        // each send gets exactly one receive.
        return finalReply;
    }

    private int nextIdentifier() {
        if (m_nextIdentifier >= MAX_REQUESTS)
            return -1;
        return m_nextIdentifier++;
    }
}
