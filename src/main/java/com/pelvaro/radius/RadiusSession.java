package com.pelvaro.radius;

import java.io.IOException;

/**
 * Abstraction layer on top of a socket.
 * <p>
 * Even if <code>Socket</code>-like behaviour is desirable, we chose
 * to limit the amount of methods and abstractions.
 * <code>Socket</code>-like classes often offer too much functionality
 * on top of what is needed.
 */
public interface RadiusSession
{
    /**
     * Sends a request <code>request</code> and returns
     * the server's <code>RadiusPacket</code>.  This call is synchronous and
     * will return only when the packet is received or failing that, an exception 
     * is thrown.
     *
     * This allows transmission of Radius Packets without having 
     * to call a receive method or creating a thread to do that.
     * 
     * @param request request to be sent
     * @return packet response
     * @throws IOException network error
     */
    RadiusPacket send(RadiusPacket request) throws IOException;
}
