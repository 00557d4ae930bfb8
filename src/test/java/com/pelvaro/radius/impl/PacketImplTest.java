/*
 * Checks PacketImpl's encoding against digests computed here with the JDK: the HMAC-MD5
 * Message-Authenticator, the MD5-chained hiding of the password, and response validation using a
 * reply signed by hand as a server would.
 */
package com.pelvaro.radius.impl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.pelvaro.radius.RadiusPacket;

public class PacketImplTest
{
    /**
     * Shared by the request encoding, the manual digests and the hand-built reply, so all of them
     * agree.
     */
    private static final byte[] SECRET = "testing123".getBytes();

    private static byte[] hmac( byte[] data ) throws Exception {
        Mac mac = Mac.getInstance( "HmacMD5" );
        mac.init( new SecretKeySpec( SECRET, "HmacMD5" ) );
        return mac.doFinal( data );
    }

    private static byte[] md5( byte[]... parts ) throws Exception {
        MessageDigest md = MessageDigest.getInstance( "MD5" );
        for( byte[] part : parts )
            md.update( part );
        return md.digest();
    }

    private static byte[] request() throws IOException {
        PacketImpl packet = new PacketImpl( RadiusPacket.CODE_ACCESS_REQUEST );
        packet.setUserName( "bob" );
        packet.setUserPassword( "can-we-fix-it-yes-we-can" );
        // Identifier 7, which the reply tests echo or spoil.
        return packet.getWireData( (byte) 7, SECRET );
    }

    @Test
    public void wireDataIsSignedFirstAndHidesThePassword() throws Exception {
        byte[] data = request();
        assertEquals( 7, data[1] );
        // 20-byte header, 18-byte Message-Authenticator, 5 bytes for User-Name "bob" (2 + 3), and
        // 34 for the 24-character password padded to 32 plus its 2-byte header.
        assertEquals( 20 + 18 + 5 + 34, data.length );
        assertEquals( data.length, PacketImpl.parsePacketLen( data ) );
        // The Message-Authenticator (type 80, length 18) comes first, straight after the header.
        assertEquals( 80, data[20] );
        assertEquals( 18, data[21] );
        byte[] unsigned = data.clone();
        // Zeroing its 16-byte value and taking the HMAC of the whole packet must reproduce it,
        // showing it was computed over the finished packet with that field zeroed.
        Arrays.fill( unsigned, 22, 38, (byte) 0 );
        assertArrayEquals( hmac( unsigned ), Arrays.copyOfRange( data, 22, 38 ) );

        byte[] hidden = new PacketImpl( data ).getAttribute( RadiusPacket.ATTRTYPE_USER_PASSWORD );
        assertEquals( 32, hidden.length );
        byte[] plain = new byte[32];
        byte[] previous = PacketImpl.parsePacketAuthenticator( data );
        // Each 16-byte block is XORed with MD5(secret + previous), where previous starts as the
        // request authenticator and then becomes the prior hidden block.
        for( int block = 0; block < 32; block += 16 ) {
            byte[] pad = md5( SECRET, previous );
            for( int i = 0; i < 16; i++ )
                plain[block + i] = (byte) ( hidden[block + i] ^ pad[i] );
            previous = Arrays.copyOfRange( hidden, block, block + 16 );
        }
        // The 24 characters are padded with zero bytes to the 32-byte block boundary.
        assertEquals( "can-we-fix-it-yes-we-can\0\0\0\0\0\0\0\0", new String( plain, "UTF8" ) );
        assertFalse( new String( data, "ISO-8859-1" ).contains( "can-we" ) );
    }

    @Test
    public void anEmptyUserNameOrTooLargeAPacketIsRefused() {
        PacketImpl packet = new PacketImpl( RadiusPacket.CODE_ACCESS_REQUEST );
        // An empty User-Name is only refused when encoding, with IOException.
        packet.setUserName( "" );
        try {
            packet.getWireData( (byte) 1, SECRET );
            fail( "empty User-Name sent" );
        } catch( IOException expected ) {
        }
        packet.setUserName( "alice" );
        // Sixteen 253-byte values with 2-byte headers take 4080 bytes; with the 20-byte header and
        // the 7-byte User-Name the packet passes 4096.
        byte[][] values = new byte[16][253];
        packet.setAttributeValues( (byte) 26, values );
        try {
            packet.getWireData( (byte) 1, SECRET );
            fail( "packet over 4096 bytes sent" );
        } catch( IOException expected ) {
        }
    }

    /** An Access-Accept to request, signed as a server would; spoilSignature breaks its Message-Authenticator. */
    private static byte[] reply( byte[] request, int id, boolean spoilSignature ) throws Exception {
        // 38 bytes: the 20-byte header and the 18-byte Message-Authenticator only.
        byte[] data = new byte[38];
        data[0] = RadiusPacket.CODE_ACCESS_ACCEPT;
        data[1] = (byte) id;
        data[3] = 38;
        // The request authenticator sits in bytes 4 to 19 while signing, as the response is
        // computed over it.
        System.arraycopy( request, 4, data, 4, 16 );
        data[20] = 80;
        data[21] = 18;
        // The HMAC is taken while bytes 22 to 37 are still zero.
        System.arraycopy( hmac( data ), 0, data, 22, 16 );
        // Flipping one bit after signing leaves everything else valid, so only the
        // Message-Authenticator check can fail.
        data[22] ^= spoilSignature ? 1 : 0;
        // The response authenticator is MD5 over the packet, still holding the request
        // authenticator, followed by the secret, and overwrites bytes 4 to 19.
        System.arraycopy( md5( data, SECRET ), 0, data, 4, 16 );
        return data;
    }

    @Test
    public void validationRefusesWrongIdAuthenticatorLengthOrSignature() throws Exception {
        byte[] request = request();
        byte[] reply = reply( request, 7, false );
        assertTrue( PacketImpl.validateResponseData( reply, 38, request, SECRET ) );
        // Identifier 8 does not match the request's 7.
        assertFalse( PacketImpl.validateResponseData( reply( request, 8, false ), 38, request, SECRET ) );
        // A length of 37 disagrees with the 38 in the header.
        assertFalse( PacketImpl.validateResponseData( reply, 37, request, SECRET ) );
        assertFalse( PacketImpl.validateResponseData( reply( request, 7, true ), 38, request, SECRET ) );
        // Changing the response authenticator breaks its MD5 check.
        reply[4] ^= 1;
        assertFalse( PacketImpl.validateResponseData( reply, 38, request, SECRET ) );
    }
}
