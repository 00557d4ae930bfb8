package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusClient;

import java.io.IOException;
import java.net.InetAddress;

/**
* This class is used to track Radius servers including their name, port
* and secret.
*
* Thread Safety: Instances of this class can be accessed by multiple threads
* simultaneously.
**/

class Server
{
	/**
	* The host name of the server.
	**/

	private String m_name;

	/**
	* The Port which this server is listening on.
	**/

	private int m_port;

	/**
	* The secret used for communication with this server.
	**/

	private byte[] m_secret;

	/**
	* Constructor.
	* @param nameString the name of the server, in host[:port] form.
	* @param secret the secret used with this server.
	**/

	public Server(String nameString, byte[] secret)
	{
		// Only the first ':' splits off the port. A non-numeric port throws NumberFormatException.
		nameString = nameString.trim();
		int portIdx = nameString.indexOf(':');
		if (portIdx >= 0)
		{
			m_name = nameString.substring(0, portIdx);
			m_port = Integer.parseInt(nameString.substring(portIdx+1));
		}
		else
		{
			m_name = nameString;
			m_port = RadiusClient.DEFAULT_PORT;
		}

		m_secret = secret;
	}

	/**
	* Get the address represented by this server.
	* @return the address.
	**/

	public InetAddress getAddress()
		throws IOException
	{
		// Resolved on every call, so a lookup failure surfaces here as IOException, not in the
		// constructor.
		return InetAddress.getByName(m_name);
	}

	/**
	* Get the Port which this server is listening on.
	* @return the port.
	**/

	public int getPort()
	{
		return m_port;
	}

	/**
	* Return the Server's secret.
	* @return the secret
	**/

	public byte[] getSecret()
	{
		return m_secret;
	}

	/**
	* Compares this object against another for equivalence.
	* @param obj the obj to compare against.
	* @return true if equal.
	**/

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof Server)
		{
			Server rsh = (Server) obj;
			// The secret is not compared, so entries with the same host and port are equal
			// whatever their secrets.
			return (m_name.equals(rsh.m_name) && m_port == rsh.m_port);
		}
		else
			return false;
	}
}
