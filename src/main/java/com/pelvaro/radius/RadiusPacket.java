package com.pelvaro.radius;

/**
 * A <code>RadiusPacket</code> represents a packet of the RADIUS protocol. 
 * It should be built with the <code>RadiusClient</code> class.
 * <p>
 * It is the responsibility of the implementation of this class to
 * calculate the appropriate authenticators and user encrypted attributes
 * or any other RADIUS-specific data.
 * 
 * @see com.pelvaro.radius.RadiusClient
 * @see com.pelvaro.radius.RadiusSession
 */
public interface RadiusPacket
{
    // packet constants
    public static final byte CODE_ACCESS_REQUEST                 = 1;
    /**
     * These are one-byte RADIUS packet codes. An Access-Request is answered with 2, 3 or 11, and
     * an Accounting-Request with 5. Codes and attribute types are signed Java bytes, so values
     * from 128 to 255 need a cast; for example (byte) 200 equals -56.
     */
    public static final byte CODE_ACCESS_ACCEPT                  = 2;
    public static final byte CODE_ACCESS_REJECT                  = 3;
    public static final byte CODE_ACCOUNTING_REQUEST             = 4;
    public static final byte CODE_ACCOUNTING_RESPONSE            = 5;
    public static final byte CODE_ACCESS_CHALLENGE               = 11;

    // user attribute constants
    public static final byte ATTRTYPE_USER_NAME                  = 1;
    /**
     * The RADIUS protocol requires User-Password to travel hidden with the shared secret and the
     * request authenticator. The packet implementation is responsible for that computation.
     */
    public static final byte ATTRTYPE_USER_PASSWORD              = 2;
    /**
     * Reply-Message carries text from the server, typically meant to be shown to the user, in
     * accept, reject or challenge replies.
     */
    public static final byte ATTRTYPE_REPLY_MESSAGE              = 18;
    /**
     * The server returns State in an Access-Challenge. It must be copied unchanged into the next
     * Access-Request of the same exchange.
     */
    public static final byte ATTRTYPE_STATE                      = 24;
    /**
     * NAS-Identifier names this client to the server, which may use it to select its own policy.
     */
    public static final byte ATTRTYPE_NAS_IDENTIFIER             = 32;

    // message integrity constants
    public static final byte ATTRTYPE_MESSAGE_AUTHENTICATOR      = 80;

    /**
     * Returns the code that this packet represents.
     *
     * @return operation code for this packet
     */
    byte getCode();

    /**
     * Add an attribute to the group of attributes in this packet.
     * <p>
     * <code>type</code> is the attribute code being set 
     * in the attribute. It may be a vendor-specific attribute (for example
     * 26) or standard (i.e. 18).
     * 
     * @param type the attribute code being set in the attribute
     * @param value the value being placed in the attribute
     * @see #clearAttribute
     */
    void setAttribute( byte type, byte[] value );

    /**
     * Return the attribute data. If <code>type</code> is 
     * not set in a RADIUS attribute in this packet, 
     * <code>getAttribute</code> will return <code>null</code>.
     * <p>
     * The returned array <b>must</b> not be modified by the
     * client.
     * 
     * @param type the type of attribute data to return
     * @return a byte[] if the type is present, null otherwise.
     */
    byte[] getAttribute( byte type );

    /**
     * Clear all attributes of the specified type.
     * <p>
     * If the type is mandatory for the RADIUS server
     * to behave, this call may have unexpected results
     * on the server side.
     * 
     * @param type the type of attribute to clear
     * @see #setAttribute 
     */
    void clearAttribute( byte type );

    /**
     * Same as <code>setAttribute</code>, but with
     * a double array to hold the value, so that multiple
     * instances of this attribute are put in the packet.
     * This is very practical for vendor-specific attributes
     * and certain rare cases.
     * 
     * @param type the attribute code being set in the attribute
     * @param value the double byte array being placed in the attributes
     */
    void setAttributeValues( byte type, byte[][] value );

    /**
     * Same as <code>getAttribute</code>, but with
     * a double array to hold the value, so that multiple
     * instances of this attribute are returned.
     * This is very practical for vendor-specific attributes
     * and certain rare cases.
     * <p>
     * If the type is not present in the packet, it should return
     * null.
     * <p>
     * If a modification is done to the returned array, the results
     * are undetermined.
     * 
     * @param type the type of attribute data to return
     * @return a byte[][] if the type is present, null otherwise.
     */
    byte[][] getAttributeValues( byte type );

    /**
     * Put a string value of the specified type without having to do
     * string conversions.<p>
     * 
     * Behaviour when given an invalid type is undetermined.
     * @param type the attribute code 
     * @param value the parameter in a string form
     */
    void setStringAttribute( byte type, String value );

    /**
     * Same as <code>getAttribute</code> but converting the result to a String.
     * <p>
     * Behaviour when given an invalid type is undetermined.
     * @param type the attribute code
     * @see #setStringAttribute
     */
    String getStringAttribute( byte type );

    /**
     * Set the name of the user logging in.
     * 
     * @param userName
     * @see #getStringAttribute
     */
    void setUserName( String userName );

    /**
     * Set the password of the user logging in.
     * <p>
     * The implementation of this method must not echo the password
     * anywhere.
     * 
     * @param password the user's password
     */
    void setUserPassword( String password );
} // RadiusPacket
