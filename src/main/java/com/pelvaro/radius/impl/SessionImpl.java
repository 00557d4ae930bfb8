package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.IOException;

/**
* An SessionImpl instance is used perform a series of related Radius transactions.
*
* Thread Safety: None.
**/

class SessionImpl implements RadiusSession
{
	/**
	* State buffer.
	**/

	byte[] m_state = null;

	/**
	* Request Host.
	**/

	Server m_chosenServer = null;

	/**
	* The Radius client which is being used to send/receive packets.
	**/

	ClientImpl m_client = null;

	/**
	* Constructor.
	**/

	public SessionImpl(ClientImpl client)
	{
		m_client = client;
	}

	/**
	* Send a radius packet to the chosen server. If a server has not yet been
	* chosen then the best candidate is chosen. If a session is sending more
	* than one request then all must go to the same server, therefore the
	* current RadiusServer returned from the best server algorithm is tracked
	* and used for all subsequent requests.
	* @param requestPacket the packet to send to the radius server.
	* @throws IOException if there is an error communicating with the server
	* or if no Radius servers are available.
	**/

	public RadiusPacket send(RadiusPacket requestPacket)
		throws IOException
	{
		// m_state is replaced by each response's State and becomes null when a response has none,
		// so only the latest response's State is echoed.
		PacketImpl responsePacket = null;

		// If we have state add it to the packet (State attribute, type 24).

		if (m_state != null)
		{
			// Echoes the State (24) from the previous response. setAttribute replaces any State
			// already on the packet.
			requestPacket.setAttribute(RadiusPacket.ATTRTYPE_STATE, m_state);
		}

		// Send the packet, setting the set state.

		if (m_chosenServer != null)
			responsePacket = sendDirected((PacketImpl) requestPacket, m_chosenServer);
		else
			responsePacket = sendUndirected((PacketImpl) requestPacket);

		// Set the response packet's state.

		m_state = responsePacket.getAttribute(RadiusPacket.ATTRTYPE_STATE);

		// Return the response.

		return responsePacket;
	}

	/**
	* Send a Radius request to any of the servers.
	* @param requestPacket the request packet to send.
	* @return the response packet.
	* @throws IOException if no server answered.
	**/

	private PacketImpl sendUndirected(PacketImpl requestPacket)
		throws IOException
	{
		// Checkout a client endpoint which is used for the entire lifecycle of
		// the request and return it to the end point manager.

		ClientEndpoint endPoint = m_client.checkOutEndpoint();
		// Once a server answers, it is latched in m_chosenServer, and later sends in this session
		// go only to it through sendDirected.
		try
		{
			// Grab the best server to send to at the moment and if we can't
			// find one then return an error.

			Server bestServer = m_client.getBestServer();
			if (bestServer == null)
				throw new IOException("No servers available");

			// Set the starting server.

			Server startingServer = bestServer;

			PacketImpl response = null;
			// Walks the servers from the best one until one answers, marking each failed server
			// down. It gives up when the next server is null or the walk returns to the start,
			// compared by name and port.
			while (response == null)
			{
				// If this end point is exhausted then replace with a fresh new one.

				if (endPoint.isExhausted())
					endPoint = m_client.replaceEndpoint(endPoint);

				// If we get a response then stop here.

				try
				{
					// endPoint may have been replaced above. The finally block returns whichever
					// endpoint is current.
					response = endPoint.sendRequest(requestPacket, bestServer);
				}
				catch(IOException e)
				{
					response = null;
				}

				if (response == null)
				{
					// Sending & receiving of the packet failed so mark the
					// current server as down. If we have run out of servers
					// then we are throwing an error.

					bestServer = m_client.getNextServerAndMarkDown(bestServer);
					if (bestServer == null || startingServer.equals(bestServer)  == true)
					{
						throw new IOException("No servers available");
					}
				}
			}

			// We have sent the request and got the response so latch this
			// server as our chosen one.

			m_chosenServer = bestServer;

			// Return the response.

			return response;
		}
		finally
		{
			// Return the endpoint to the endpoint manager.

			m_client.returnEndpoint(endPoint);
		}
	}

	/**
	* Send a Radius request only to the chosen server.
	* @param requestPacket the packet to send.
	* @param server the server to which to send the request.
	* @return the response packet.
	* @throws IOException if the server did not answer.
	**/

	private PacketImpl sendDirected(PacketImpl requestPacket, Server server)
		throws IOException
	{
		// Checkout a client endpoint which is used for the entire lifecycle of
		// the request and return it to the end point manager.

		ClientEndpoint endPoint = m_client.checkOutEndpoint();
		try
		{
			// Perform the send request and if we get null marked the chosen
			// server as down.

			PacketImpl response = null;

			try
			{
				response = endPoint.sendRequest(requestPacket, server);
			}
			catch(IOException e)
			{
				response = null;
			}

			// No fallback to another server here. The server is marked down, any error from that
			// is ignored, and the caller gets IOException.
			if (response == null)
			{
				// We got an error sending the packet so suspend the server
				// and throw an error.

				try { m_client.getNextServerAndMarkDown(server); } catch(Exception e) {}
				throw new IOException("Session's server is unavailable");
			}

			// Return the response.

			return response;
		}
		finally
		{
			// Return the end point to the manager.

			m_client.returnEndpoint(endPoint);
		}
	}
}
