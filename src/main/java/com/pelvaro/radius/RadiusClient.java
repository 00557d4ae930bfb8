package com.pelvaro.radius;

/**
 * Class providing a client connection to a cluster of RADIUS servers.
 * <p>
 * This class can be used to generate RADIUS packets.  It
 * also provides a way to get a <code>RadiusSession</code> object
 * which can transmit the request packets to a server.
 * <p>
 * Objects of this class are intended to generate packets and sessions
 * by way of <code>createPacket</code> and <code>createSession</code>.
 * The <code>send</code> method of the session should be used to send
 * the actual packets and get the replies.
 * 
 * @see #createSession
 * @see #createPacket
 */
public interface RadiusClient
{
    /**
     * The default port for a RADIUS server
     */
    public static final int DEFAULT_PORT = 1812;

    /**
     * Returns a <code>RadiusSession</code> object.
     * <p>
     * The servers of the configuration this <code>RadiusClient</code>
     * was created with will be used for that session.
     *
     * @return a RadiusSession to be used to talk to the server
     */
    RadiusSession createSession();

    /**
     * Returns a <code>RadiusPacket</code> with a specified code.
     * The packet is ready to hold attributes.
     * <p>
     * This method assumes that the <code>RadiusPacket</code> will be
     * sent through a <code>RadiusSession</code> obtained from this
     * class instance.
     * 
     * @see #createSession
     * @param code the 8 bit RADIUS code for the packet
     * @return the created <code>RadiusPacket</code>
     */
    RadiusPacket createPacket( byte code );
} // RadiusClient
