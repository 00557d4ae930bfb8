/*
 * Sends an Access-Request for the user named on the command line and keeps answering each
 * Access-Challenge with a line read from standard input, until the server accepts (normal return)
 * or sends anything else (exit status 1). One client and one session serve every round of the
 * login, and every round sends a freshly created request packet.
 */
import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusClientFactory;
import com.pelvaro.radius.RadiusConfiguration;
import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Logs a user in through a RADIUS server, answering challenges from standard input.
 * Run after the build: java -cp target/classes examples/RadiusLogin.java server[:port] secret user password
 */
public class RadiusLogin
{
    public static void main( String[] args ) throws Exception
    {
        // Wrong argument count exits with status 2, apart from the status 1 used for a failed
        // login.
        if( args.length != 4 ) {
            System.err.println("usage: RadiusLogin server[:port] secret user password");
            System.exit(2);
        }
        RadiusClientFactory factory = RadiusClientFactory.getInstance();
        RadiusConfiguration config = factory.getDefaultConfiguration();
        config.setServers( new String[] { args[0] } );
        config.setSecret( args[1] );
        RadiusClient client = factory.createClient( config );
        RadiusSession session = client.createSession();
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );

        // The first round sends the command-line password; every later round sends the line typed
        // in answer to the challenge.
        String password = args[3];
        while( true ) {
            RadiusPacket request = client.createPacket( RadiusPacket.CODE_ACCESS_REQUEST );
            request.setUserName( args[2] );
            request.setUserPassword( password );
            RadiusPacket reply = session.send( request );
            String message = reply.getStringAttribute( RadiusPacket.ATTRTYPE_REPLY_MESSAGE );
            if( reply.getCode() == RadiusPacket.CODE_ACCESS_ACCEPT ) {
                System.out.println("accept: " + message);
                return;
            }
            // Any reply code other than accept or challenge counts as a rejection and ends the
            // program with status 1.
            if( reply.getCode() != RadiusPacket.CODE_ACCESS_CHALLENGE ) {
                System.out.println("reject: " + message);
                System.exit(1);
            }
            System.out.println("challenge: " + message);
            password = in.readLine();
            // End of standard input leaves nothing to answer the challenge with, so the login
            // fails with status 1.
            if( password == null )
                System.exit(1);
        }
    }
}
