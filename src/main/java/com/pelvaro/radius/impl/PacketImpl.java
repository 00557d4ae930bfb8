package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements the RadiusPacket interface. It is responsible for
 * parsing and checking data from incoming UDP packet's and for serializing
 * packet data for sending via UDP.
 *
 * Thread Safety: None.
 **/

class PacketImpl implements RadiusPacket
{

	/**
	 * Radius packet code.
	 **/

	protected byte m_code=0;

	/**
	 * A Map of attributes keyed by Byte(attribute type)
	 **/

	protected HashMap m_attributes=null;

	/**
	 * Wire layout: a 20-byte header of code (1), id (1), big-endian length (2) and authenticator
	 * (16), then attributes of type (1), length (1) and value. The length byte counts the 2 header
	 * bytes, so a value holds at most 255 - 2 = 253 bytes.
	 */
	public static final String STRING_ENCODING = "UTF8";
	public static final int AUTHENTICATOR_SIZE = 16;
	public static final int PKT_HEADER_SIZE = 20;
	public static final int PKT_HEADER_OFFSET_CODE = 0;
	public static final int PKT_HEADER_OFFSET_ID = 1;
	public static final int PKT_HEADER_OFFSET_LEN = 2;
	public static final int PKT_HEADER_OFFSET_AUTH = 4;
	public static final int ATTR_HEADER_SIZE = 2;
	public static final int ATTR_HEADER_OFFSET_TYPE = 0;
	public static final int ATTR_HEADER_OFFSET_LEN = 1;
	public static final int MAX_PACKET_SIZE = 4096;
	public static final int MIN_PACKET_SIZE = 20;
	public static final int MAX_ATTR_SIZE = 255;
	public static final int MIN_ATTR_SIZE = 2;
	public static final int MAX_ATTR_VALUE_SIZE = MAX_ATTR_SIZE-ATTR_HEADER_SIZE;
	public static final int MAX_USER_NAME_ATTR_SIZE = MAX_ATTR_VALUE_SIZE;
	public static final int MIN_USER_NAME_ATTR_SIZE = 1;
	public static final int MAX_USER_PASSWORD_ATTR_SIZE = 128;
	public static final int MIN_USER_PASSWORD_ATTR_SIZE = AUTHENTICATOR_SIZE;
	public static final int USER_PASSWORD_ATTR_SEG_SIZE = 16;

	/**
	 * Password blocks and the HMAC-MD5 signature are each one MD5 digest long.
	 */
	private static final int PW_BLOBSIZE = 16;
	private static final int SIGNATURE_SIZE = 16;

	/**
	 * Constructor
	 * @param code the packet's code.
	 **/

	public PacketImpl(byte code)
	{
		m_code = code;
		m_attributes = new HashMap(10);
	}

	/**
	 * Constructor which builds from raw data.
	 * @param data byte array containing UDP packet data.
	 **/

	public PacketImpl(byte[] data)
	{
		// Extract the packet code.
		m_code = PacketImpl.parsePacketCode(data);

		// Allocate the attr map.
		m_attributes = new HashMap(10);

		// Iterate over each attribute adding it to our map.
		int attrOffset = PKT_HEADER_SIZE;
		// Walks attributes up to the header length, not data.length, stepping by each attribute's
		// own length byte. Those bytes must agree with the buffer, as validateResponseData checks.
		int packetLen = PacketImpl.parsePacketLen(data);
		while (attrOffset < packetLen)
		{
			byte type = PacketImpl.parseAttributeType(data, attrOffset);
			byte[] value = PacketImpl.parseAttributeValue(data, attrOffset);
			// Repeated types collect as multiple values in the order they appear, including the
			// Message-Authenticator (type 80).
			addAttributeValue(type, value);
			attrOffset += PacketImpl.parseAttributeLen(data, attrOffset);
		}
	}

	/**
	* Get the packet's code.
	* @return the packet's code.
	**/

	public byte getCode()
	{
		return m_code;
	}

	/**
	* Set an attribute's value. If the specified type already has a value
	* assigned then it is overwritten. Radius supports UP to 255 different
	* attribute types. If value is null the attribute is dropped. This method
	* is not compatible with setAttributeValues.
	* @param type the attribute's type.
	* @param value the attribute's contents.
	**/

	public void setAttribute(byte type, byte[] value)
	{
		if (value == null)
			clearAttribute(type);
		else
		{
			if (value.length > MAX_ATTR_VALUE_SIZE)
				throw new IllegalArgumentException("Value to large ("+value.length+" bytes)");

			// Replaces the whole value set with one value, so values added by addAttributeValue
			// are dropped.
			Byte typeObj = new Byte(type);
			byte[][] valueSet = {value};
			m_attributes.put(typeObj, valueSet);
		}
	}

	/**
	* Return an attribute's value. If the specified type doesn't have an assigned
	* value then null is returned. This method is not compatible with
	* getAttributeValues().
	* @param type the attribute's type.
	* @return the attributes's value, or null if not assigned.
	**/

	public byte[] getAttribute(byte type)
	{
		Byte typeObj = new Byte(type);
		if (m_attributes.containsKey(typeObj) == true)
		{
			byte[][] values = (byte[][]) m_attributes.get(typeObj);
			// Only the first value is returned when several were added.
			return values[0];
		}
		else
			return null;
	}

	/**
	* Remove an attribute's value.
	* @param type the attribute's type.
	**/

	public void clearAttribute(byte type)
	{
		Byte typeObj = new Byte(type);
		if (m_attributes.containsKey(typeObj) == true)
			m_attributes.remove(typeObj);
	}

	/**
	* Add an attribute value. If the specified type already has a value
	* assigned then it is added to the set of values. Radius supports up to
	* 255 different attributes, each with multiple values up to 253 bytes each.
	* Null values are not allowed.
	* @param type the attribute's type.
	* @param value the attribute's value.
	**/

	public void addAttributeValue(byte type, byte[] value)
	{
		if (value == null)
			throw new IllegalArgumentException("Cannot add null value");
		if (value.length > MAX_ATTR_VALUE_SIZE)
			throw new IllegalArgumentException("Value to big");

		Byte typeObj = new Byte(type);
		if (m_attributes.containsKey(typeObj) == true)
		{
			byte[][] oldValues = (byte[][]) m_attributes.get(typeObj);
			// The value array is replaced by a copy one element longer. Earlier values keep their
			// order and duplicates are kept.
			byte[][] newValues = new byte[oldValues.length+1][];
			for (int i=0; i<oldValues.length; i++)
				newValues[i] = oldValues[i];
			newValues[oldValues.length] = value;
			m_attributes.put(typeObj, newValues);
		}
		else
		{
			byte[][] newValues = {value};
			m_attributes.put(typeObj, newValues);
		}
	}

	/**
	* Set all of the values for a given attribute type. Existing values are
	* overwritten.
	* @param type the attribute's type.
	* @param values an array of values.
	**/

	public void setAttributeValues(byte type, byte[][] values)
	{
		if (values == null || values.length == 0)
		{
			clearAttribute(type);
			return;
		}

		// Every element is checked before the map is touched, so a null or oversize element leaves
		// the previous values in place. The outer array is copied, but the value arrays are shared
		// with the caller.
		byte[][] valuesCopy = new byte[values.length][];
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null)
				throw new IllegalArgumentException("null value at index " + i);
			if (values[i].length > MAX_ATTR_VALUE_SIZE)
				throw new IllegalArgumentException("Value to large (" +
					values[i].length + " bytes)");
			valuesCopy[i] = values[i];
		}

		Byte typeObj = new Byte(type);
		m_attributes.put(typeObj, valuesCopy);
	}

	/**
	* Helper for setting the User-Name attribute using a Java String.
	* This method requires that the string have a length of:
	* MIN_USER_NAME_ATTR_SIZE <= length <= MAX_USER_NAME_ATTR_SIZE
	* @param userName a String containing the username.
	**/

	public void setUserName(String userName)
	{
		// Only the 253-byte limit of setAttribute applies here. The User-Name range above is
		// enforced when getWireData validates.
		setStringAttribute(ATTRTYPE_USER_NAME, userName);
	}

	/**
	* Helper for setting the User-Password attribute using a Java String.
	* This method requires that:
	* MIN_USER_PASSWORD_ATTR_SIZE <= length <= MAX_USER_PASSWORD_ATTR_SIZE
	* @param userPassword a String containing the password.
	**/

	public void setUserPassword(String userPassword)
	{
		// Stored as plaintext and encrypted only in getWireData. Validation there sees the padded
		// length, so a 1-byte password passes as 16 bytes, while one over 128 bytes makes
		// getWireData throw.
		setStringAttribute(ATTRTYPE_USER_PASSWORD, userPassword);
	}

	/**
	* Return all of the values for a specific attribute type.
	* @param type the attributes type.
	* @return an array of values.
	**/

	public byte[][] getAttributeValues(byte type)
	{
		Byte typeObj = new Byte(type);
		if (m_attributes.containsKey(typeObj) == true)
			return (byte[][]) m_attributes.get(typeObj);
		else
			return null;
	}

	/**
	* Helper for setting attributes with string data.
	* @param type the type of the attribute.
	* @param s the string data.
	**/

	public void setStringAttribute(byte type, String s)
	{
		try
		{
			// A null s throws NullPointerException rather than clearing the attribute as
			// setAttribute would.
			setAttribute(type, s.getBytes(STRING_ENCODING));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(STRING_ENCODING + " encoding not available");
		}
	}

	/**
	* Helper for getting string attributes.
	* @param type the type of the attribute.
	* @returns the string version of the attribute.
	**/

	public String getStringAttribute(byte type)
	{
		try
		{
			// Decodes only the first value.
			return (getAttribute(type) == null)? null: new String(getAttribute(type), STRING_ENCODING);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(STRING_ENCODING + " encoding not available");
		}
	}

	// Static helpers for parsing the fields of an incoming radius data buffer.

	/**
	* Extract the packet code from a Radius packet buffer.
	* @param data the radius data buffer.
	* @return the packet's code.
	**/

	public static byte parsePacketCode(byte[] data)
	{
		return data[PKT_HEADER_OFFSET_CODE];
	}

	/**
	* Extract the packet id from a Radius packet buffer.
	* @param data the radius data buffer.
	* @return the packet's id.
	**/

	public static byte parsePacketId(byte[] data)
	{
		return data[PKT_HEADER_OFFSET_ID];
	}

	/**
	* Extract the packet length from a Radius packet buffer.
	* @param data the radius data buffer.
	* @return the packet's length.
	**/

	public static int parsePacketLen(byte[] data)
	{
		// Big-endian 16-bit read. The shift sign-extends the high byte and the mask below removes
		// that: bytes 0x01 0x2C give 300, and 0xFF 0x00 gives 65280, not a negative number.
		int out = (data[PKT_HEADER_OFFSET_LEN] << 8) |
			 (data[PKT_HEADER_OFFSET_LEN+1] & 0xff);
		out &= 0xffff;
		return out;
	}

	/**
	* Extract the packet length bytes from a Radius packet buffer.
	* @param data the radius data buffer.
	* @return the packet's length as a byte array.
	**/

	public static byte[] parsePacketLenBytes(byte[] data)
	{
		byte[] out = new byte[2];
		out[0] = data[PKT_HEADER_OFFSET_LEN];
		out[1] = data[PKT_HEADER_OFFSET_LEN+1];
		return out;
	}

	/**
	* Extract the packet authenticator from a Radius packet buffer.
	* @param data the radius data buffer.
	* @return the packet's authenticator
	**/

	public static byte[] parsePacketAuthenticator(byte[] data)
	{
		byte[] out = new byte[AUTHENTICATOR_SIZE];
		for (int i = 0; i < AUTHENTICATOR_SIZE; i++)
		{
			out[i] = data[PacketImpl.PKT_HEADER_OFFSET_AUTH + i];
		}
		return out;
	}

	/**
	* Extract the type from an attribute in a Radius packet buffer.
	* @param data the radius data buffer.
	* @param offset the offset of the attribute.
	* @return the attribute's type.
	**/

	public static byte parseAttributeType(byte[] data, int offset)
	{
		return data[offset+ATTR_HEADER_OFFSET_TYPE];
	}

	/**
	* Extract the length of a radius attribute from a Radius packet buffer.
	* @param data the radius data buffer.
	* @param offset the offset of the attribute.
	* @return the attribute's length.
	**/

	public static int parseAttributeLen(byte[] data, int offset)
	{
		// Masked to 0..255 so that lengths above 127 are not negative.
		return (data[offset+ATTR_HEADER_OFFSET_LEN] & 0xFF);
	}

	/**
	* Extract the value of a radius attribute from a Radius packet buffer.
	* @param data the radius data buffer.
	* @param offset the offset of the attribute.
	* @return the attribute's value.
	**/

	public static byte[] parseAttributeValue(byte[] data, int offset)
	{
		// A length byte below 2 gives a negative size and NegativeArraySizeException. A length of
		// 2 gives an empty value.
		byte[] out = new byte[PacketImpl.parseAttributeLen(data, offset) - ATTR_HEADER_SIZE];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = data[offset + i + ATTR_HEADER_SIZE];
		}
		return out;
	}

	/**
	* Return a complete UDP style packet datagram with the specified id. The data
	* is built using the client's secret to sign, encrypt and otherwise deck out
	* the packet.
	* @param id the packet's id.
	* @param secret the secret to use for encoding sensitive data.
	* @return the UDP packet ready for sending in a datagram.
	**/

	public byte[] getWireData(byte id, byte[] secret)
		throws IOException
	{
		// Calculate the length of our data.

		int len = 0;
		// This total must equal the bytes written below, because it goes into the header before
		// they are written. A User-Password counts its encrypted size, rounded up to 16: a 20-byte
		// password takes 2 + 32 = 34 bytes.
		len += PKT_HEADER_SIZE; // Header.
		Iterator names = m_attributes.keySet().iterator();
		while (names.hasNext())
		{
			byte attrType = ((Byte) names.next()).byteValue();
			byte[][] values = getAttributeValues(attrType);
			for (int idx=0; idx<values.length; idx++)
				if (attrType == ATTRTYPE_USER_PASSWORD) // User-Password is padded to whole blocks.
					len += ATTR_HEADER_SIZE + ((values[idx].length + (PW_BLOBSIZE-1)) / PW_BLOBSIZE) * PW_BLOBSIZE;
				else
					len += ATTR_HEADER_SIZE + values[idx].length; // Attribute values.
		}

		// Add in the HMAC Message-Authenticator attribute (RFC 2869)
		len += ATTR_HEADER_SIZE + SIGNATURE_SIZE;

		// Header 20 plus Message-Authenticator 18 gives the 38-byte minimum. Above 4096 bytes
		// nothing is written.
		if (len > MAX_PACKET_SIZE)
			throw new IOException("Packet data too large.");

		// Create the output stream

		ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
		DataOutputStream dos = new DataOutputStream(baos);

		// Generate the authenticator. An Accounting-Request holds 16 zero octets here until it is
		// signed, and gets its Request Authenticator last (RFC 2866).

		byte[] auth = (m_code == CODE_ACCOUNTING_REQUEST) ? new byte[AUTHENTICATOR_SIZE] : AuthenticatorGenerator.generate();

		// Write the packet code and id

		dos.writeByte(m_code);
		dos.writeByte(id);

		// Write the overall packet length.

		dos.writeShort(len);

		// Write the authenticator.

		dos.write(auth);

		// Write the Message-Authenticator attribute (type 80), with room reserved for the content.

		dos.writeByte(ATTRTYPE_MESSAGE_AUTHENTICATOR);
		// Placed first, right after the header, because signPacket is given PKT_HEADER_SIZE as its
		// start. The 16 zero bytes must stay zero until signing, since the HMAC covers them as
		// zeros.
		dos.writeByte(ATTR_HEADER_SIZE + SIGNATURE_SIZE);	// Length - 18 is standard for MD5
		dos.write(new byte[SIGNATURE_SIZE]);				// reserve room for the signature.

		// Iterate through the attribute table writing each attribute to the stream.

		names = m_attributes.keySet().iterator();
		while (names.hasNext())
		{
			byte attrType = ((Byte) names.next()).byteValue();
			byte[][] values = getAttributeValues(attrType);
			for (int idx=0; idx<values.length; idx++)
			{
				// Passwords are encrypted with auth, the same authenticator written into the
				// header, because the server decrypts with the header value.
				byte[] value = null;

				// Pull the attribute value from the table. If the type is UserPassword then encrypt it.

				if (attrType == ATTRTYPE_USER_PASSWORD)
					value = encryptPassword(values[idx], auth, secret);
				else
					value = values[idx];

				// Validate the attribute value.

				if (validateAttributeValue(attrType, value) == false)
				{
					dos.close();
					throw new IOException("Attribute:'"+attrType+"' has an invalid value of '"+(new String(value))+"'.");
				}

				// Write the attribute data out.

				dos.writeByte(attrType);
				dos.writeByte(ATTR_HEADER_SIZE+value.length);
				dos.write(value);
			}
		}
		dos.flush();
		dos.close();

		// Retrieve the packet data and sign it.

		byte[] data = baos.toByteArray();
		// The HMAC covers every byte of the finished packet while the signature field is still
		// zero. Only an Accounting-Request's authenticator is written after it: MD5 over the signed
		// packet, with its zero authenticator field, followed by the secret.
		signPacket(data, PKT_HEADER_SIZE, secret);
		if (m_code == CODE_ACCOUNTING_REQUEST)
		{
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(data);
				copyBlob(data, PKT_HEADER_OFFSET_AUTH, md.digest(secret), 0, AUTHENTICATOR_SIZE);
			}
			catch(NoSuchAlgorithmException e)
			{
				throw new RuntimeException("MD5 digest not available");
			}
		}

		// Return the packet.

		return data;
	}

	/**
	 * Validate the data of an attribute. The parameter values are coded to the
	 * requirements of the latest Radius spec. Anything which is undefined is
	 * assumed valid.
	 * @param type the attribute's type.
	 * @param value the attribute's data.
	 * @return true if valid, false if invalid.
	 **/

	public static boolean validateAttributeValue(byte type, byte[] value)
	{
		// type is a signed byte, so types 128-255 arrive negative and fall to the default case as
		// valid.
		boolean valid = false;
		switch (type)
		{
			case ATTRTYPE_USER_NAME:
				if (value.length >= MIN_USER_NAME_ATTR_SIZE &&
					value.length <= MAX_USER_NAME_ATTR_SIZE)
					valid = true;
				break;
			case ATTRTYPE_USER_PASSWORD:
				// Checks the encrypted form: a multiple of 16 between 16 and 128 bytes.
				if (value.length >= MIN_USER_PASSWORD_ATTR_SIZE &&
					value.length <= MAX_USER_PASSWORD_ATTR_SIZE &&
					value.length % USER_PASSWORD_ATTR_SEG_SIZE == 0)
					valid = true;
				break;
			default:
				valid = true;
		}
		return valid;
	}

	/**
	 * Validates a response packet received from a server.
	 * @param responseBuf contains the data for the response.
	 * @param responseLen the actual length of the response.
	 * @param requestBuf contains the data for the original request.
	 * @param secret the shared secret.
	 * @return true if valid.
	 **/

	public static boolean validateResponseData(byte[] responseBuf, int responseLen,
		byte[] requestBuf, byte[] secret)
	{
		try
		{
			// Validate length of response packet.

			if (responseBuf.length < responseLen || responseLen < MIN_PACKET_SIZE ||
				responseLen > MAX_PACKET_SIZE)
				return false;

			// Validate length of response packet vs. its internal length.

			int len = PacketImpl.parsePacketLen(responseBuf);
			// The header length may be below responseLen. Bytes past it are left out of every
			// check below.
			if (len > responseLen || len < MIN_PACKET_SIZE)
				return false;

			// Validate the id's match.

			if (PacketImpl.parsePacketId(requestBuf) != PacketImpl.parsePacketId(responseBuf))
				return false;

			// Validate the authenticators.

			byte[] auth = PacketImpl.parsePacketAuthenticator(responseBuf);
			byte[] check = null;
			// Response Authenticator check: MD5 over code, id, length, the request's
			// authenticator, the attributes up to the header length, then the secret.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(PacketImpl.parsePacketCode(responseBuf));
			md.update(PacketImpl.parsePacketId(responseBuf));
			md.update(PacketImpl.parsePacketLenBytes(responseBuf));
			md.update(PacketImpl.parsePacketAuthenticator(requestBuf));
			md.update(responseBuf, PKT_HEADER_SIZE, len - PKT_HEADER_SIZE);
			md.update(secret);
			check = md.digest();
			if (byteArraysEqual(auth, check) == false)
				return false;

			// Loop through the attributes and validate each attribute.

			int attrOffset = PKT_HEADER_SIZE;

			int messageAuthOffset = -1; // Overwritten if/when message-authenticator found.

			// Also records the offset of the last Message-Authenticator seen. If several appear,
			// only that one is verified.
			while (attrOffset < len)
			{
				// Validate the length of the attribute total, remaining and it's internal value.

				if (attrOffset+ATTR_HEADER_SIZE > len)
					return false;
				// Checking attrOffset + 2 first keeps this length byte inside len.
				int attrLen = PacketImpl.parseAttributeLen(responseBuf, attrOffset);
				if (attrLen > MAX_ATTR_SIZE ||
					attrLen < MIN_ATTR_SIZE)
					return false;

				// Detect position of message-authenticator (type 80) for later calculations.
				if (PacketImpl.parseAttributeType(responseBuf, attrOffset) == ATTRTYPE_MESSAGE_AUTHENTICATOR)
					messageAuthOffset = attrOffset;

				// Adjust for the next attribute.

				attrOffset += attrLen;
				if (attrOffset > len)
					return false;
			}

			// Verify the message authenticator when present.

			if (messageAuthOffset != -1)
			{
				// If it isn't the right length then the packet isn't valid.

				if (PacketImpl.parseAttributeLen(responseBuf, messageAuthOffset) !=
					ATTR_HEADER_SIZE + SIGNATURE_SIZE)
				{
					return false;
				}

				// Get and blank out the message-authenticator value.

				byte[] exclSign = PacketImpl.parseAttributeValue(responseBuf, messageAuthOffset);
				// The HMAC is taken over a copy of the first len bytes, with the signature zeroed
				// and the request authenticator in place of the response one.
				byte[] signBlob = new byte[len];
				copyBlob(signBlob, 0, responseBuf, 0, len);
				for (int n=0; n<SIGNATURE_SIZE; n++)
					signBlob[messageAuthOffset+ATTR_HEADER_SIZE+n] = 0;

				// Use the request auth in place of the response auth.

				copyBlob(signBlob, PKT_HEADER_OFFSET_AUTH,
					requestBuf, PKT_HEADER_OFFSET_AUTH, AUTHENTICATOR_SIZE);

				if (byteArraysEqual(exclSign, calcHMACMD5(signBlob, secret)) == false)
					return false;
			}

			// It all checks out then return true.

			return true;
		}
		catch(NoSuchAlgorithmException e)
		{
			// MD5 is needed for every packet, so its absence is raised as an unchecked error, not
			// reported as an invalid packet.
			throw new RuntimeException("MD5 not available");
		}
	}

	/*
	* Compute a packet "signature" (HMAC-MD5) and store it in the
	* Message-Authenticator attribute at the given offset.
	*/

	private void signPacket(byte[] buffer, int offset, byte[] secret)
	{
		// buffer is signed while its signature field still holds zeros. offset is the start of the
		// Message-Authenticator attribute, and the 16 digest bytes go after its 2-byte header.
		byte[] sign = calcHMACMD5(buffer, secret);

		copyBlob(buffer, offset + ATTR_HEADER_SIZE, sign, 0, sign.length);
	}

	/**
	* Encrypts a password attribute according to the RFC 2865 specification
	* @param password the unencrypted password.
	* @param auth the request authenticator.
	* @param secret the shared secret.
	* @return the encrypted password.
	**/

	private static byte[] encryptPassword(byte[] password, byte[] auth, byte[] secret)
	{
		try
		{
			// RFC 2865 scheme: block 1 is p1 XOR MD5(secret + auth), and each later block is pi
			// XOR MD5(secret + previous cipher block). The secret is hashed once into md, and each
			// step clones it so md itself is never finished.
			MessageDigest md = MessageDigest.getInstance("MD5");
			int partialBlockLen  = password.length % PW_BLOBSIZE;
			int numBlocks = password.length / PW_BLOBSIZE +
				(partialBlockLen != 0 ? 1 : 0);
			// Rounded up to whole blocks, with the short tail padded with zeros by xorBlob: 20
			// bytes become 32. An empty password gives an empty array, which validation then
			// rejects.
			byte[] encPassword = new byte[numBlocks * PW_BLOBSIZE];
			MessageDigest mdCopy;

			// Hash the secret.

			md.update(secret);

			// Get a copy of the MD with the secret.

			mdCopy = (MessageDigest) md.clone();

			// Hash the shared secret and the authenticator.

			byte[] lastBlob = mdCopy.digest(auth);

			// Loop through the password XORing each blob with the hash.

			for(int blobIdx=0; blobIdx<numBlocks; blobIdx++)
			{
				int blobOffset = blobIdx*PW_BLOBSIZE;
				xorBlob(encPassword, blobOffset, password, blobOffset, lastBlob, 0);
				mdCopy = (MessageDigest) md.clone();
				// Chaining uses the cipher block just written, not the plaintext.
				mdCopy.update(encPassword, blobOffset, PW_BLOBSIZE);
				lastBlob = mdCopy.digest();
			}
			return encPassword;
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException("MD5 digest does not support clone");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException("MD5 digest not available");
		}
	}

	/**
	 * Calculate the MD5-based HMAC (Hash Message Authentication) for the
	 * specified array of bytes and secret.
	 * @param dataBytes the data to sign.
	 * @param secretBytes the secret to sign with.
	 * @returns the signed data, suitable for using with the Message
	 * Authenticator Attribute (80)
	 **/

	private static byte[] calcHMACMD5(byte[] dataBytes, byte[] secretBytes)
	{
		try
		{
			// RFC 2104 HMAC-MD5. Keys over 64 bytes are first hashed to 16 bytes. Shorter keys are
			// zero-padded to the 64-byte block by the fresh ipad and opad arrays.
			byte[] actualKey = secretBytes;

			// If the key is too long (>64), shorten with a straight md5 digest.

			if (secretBytes.length > 64)
			{
				MessageDigest keyDigest = MessageDigest.getInstance("MD5");
				actualKey = keyDigest.digest(secretBytes);
			}

			// MD5 works on 64 byte blocks.

			byte[] ipad = new byte[64];
			byte[] opad = new byte[64];

			// Perform the RFC2104 HMAC transform.

			copyBlob(ipad, 0, actualKey, 0, actualKey.length);
			copyBlob(opad, 0, actualKey, 0, actualKey.length);

			for (int ipadIdx=0; ipadIdx<64; ipadIdx++)
			{
				ipad[ipadIdx] = (byte) (ipad[ipadIdx] ^ 0x36);
				opad[ipadIdx] = (byte) (opad[ipadIdx] ^ 0x5C);
			}

			MessageDigest mdContext1 = MessageDigest.getInstance("MD5");
			MessageDigest mdContext2 = MessageDigest.getInstance("MD5");
			mdContext1.update(ipad);
			mdContext2.update(opad);
			// Inner hash of ipad + data, then outer hash of opad + inner digest, giving 16 bytes.
			return mdContext2.digest(mdContext1.digest(dataBytes));
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException("MD5 digest not available");
		}
	}

	/**
	 * Utility to copy one blob of data from one area to another.
	 * @param dest the destination buffer.
	 * @param destOffset the offset for where at which to store the data.
	 * @param src the source buffer.
	 * @param srcOffset the offset at which to pull the data.
	 * @param len the length of the data.
	 **/

	private static void copyBlob(byte[] dest, int destOffset,
		byte[] src, int srcOffset,
		int len)
	{
		// dest must have room for destOffset + len bytes, or ArrayIndexOutOfBoundsException is
		// thrown.
		for (int i=0; i<len; i++)
			dest[destOffset+i] = src[srcOffset+i];
	}

	/**
	 * Utility to XOR one blob of data from two buffers into a destination.
	 * Bytes beyond the end of a source buffer count as zero.
	 * @param buf1 the destination buffer.
	 * @param buf1Offset the offset at which to store the data.
	 * @param buf2 the first source buffer.
	 * @param buf2Offset the offset at which to pull the first data.
	 * @param bufX the second source buffer.
	 * @param bufXOffset the offset at which to pull the second data.
	 **/

	private static void xorBlob(
		byte[] buf1, int buf1Offset,
		byte[] buf2, int buf2Offset,
		byte[] bufX, int bufXOffset)
	{
		// Always writes 16 bytes, so buf1 needs room for them. Bytes past a source's end read as
		// zero, which pads the last password block.
		for (int i=0; i<PW_BLOBSIZE; i++)
		{
			byte buf2Val = (buf2Offset+i < buf2.length)? buf2[buf2Offset+i]: 0;
			byte bufXVal = (bufXOffset+i < bufX.length)? bufX[bufXOffset+i]: 0;
			buf1[buf1Offset+i] = (byte) (buf2Val ^ bufXVal);
		}
	}

	/**
	 * quick comparison
	 * @param x first byte array
	 * @param y second byte array
	 */
	private static boolean byteArraysEqual(byte[] x, byte[] y) {
		// Returns at the first differing byte.
		if (x.length != y.length)
			return false;
		for (int i = 0; i < x.length; ++i)
			if (x[i] != y[i])
				return false;
		return true;
	}
}
