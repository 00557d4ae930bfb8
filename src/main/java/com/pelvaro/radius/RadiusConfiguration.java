package com.pelvaro.radius;

/**
 * Configuration for the RADIUS client side API. An
 * object of this class can be obtained from
 * RadiusClientFactory.getDefaultConfiguration();
 * <p>
 * Default values will be provided for every parameter (except for
 * the server list and secret list) and the user of this API can change
 * most parameters to suit his needs.
 * <p>
 * <i>servers</i> and <i>secrets</i> basically contain the same data.
 * An array of servers can be provided to the configuration by using
 * setServers(). Secrets will be provided in another array of same length.
 * Secrets can be provided to be shared among different servers by putting 
 * a <code>null</code> entry in the secrets array (it will be replaced
 * by the default secret).
 * I.E. servers[2] will have secrets[2] as a secret.  If secrets[2] is null,
 * the default secret will be used.
 */
public interface RadiusConfiguration
{
    /**
     * Retry delays are in milliseconds. setRetryDelay clamps to RETRY_MIN_DELAY..RETRY_MAX_DELAY,
     * so a requested 0 becomes 10 and 120000 becomes 60000.
     */
    static final int RETRY_DEFAULT_DELAY = 2000;
    static final int RETRY_MIN_DELAY = 10;
    static final int RETRY_MAX_DELAY = 60000;
    /**
     * The wait is multiplied by this factor after every attempt. It is clamped to 1.0..100.0, so
     * the wait never shrinks. With the defaults the waits are roughly 2000, 2800, 3920, 5488 ms.
     */
    static final float RETRY_DEFAULT_MULT = 1.4f;
    static final float RETRY_MIN_MULT = 1.0f;
    static final float RETRY_MAX_MULT = 100.0f;
    /**
     * Counts retransmissions after the first send and is clamped to 0..100. With the default of 5,
     * one request is sent at most six times.
     */
    static final int RETRY_DEFAULT_RETRANS = 5;
    static final int RETRY_MIN_RETRANS = 0;
    static final int RETRY_MAX_RETRANS = 100;
    /**
     * Blacklist defaults in milliseconds: 300000 is five minutes and 10000 is ten seconds.
     * setBlackListParameters stores its values without clamping.
     */
    static final long BLACKLIST_DEFAULT_DURATION = 5*60*1000;
    static final long BLACKLIST_DEFAULT_RECOVERY_DELAY = 10*1000;

    /**
     * ClientImpl clones the configuration when it is built, so later changes to the caller's
     * object are not seen by that client. The ConfigurationImpl clone shares the server and secret
     * arrays.
     */
    Object clone();

    /**
     * Set the server array into the configuration.  The secret delivered
     * to <code>setSecret</code> will be used for the servers that have
     * no secret of their own.
     * 
     * A copy of this array will be returned by the
     * <code>getServers()</code> method.
     * @param servers String[]
     */
    void setServers( String[] servers );

    /**
     * Set both server and secret array into the configuration.
     * Those arrays must respect the specification given 
     * in the <code>RadiusConfiguration</code> class documentation.
     * <p>
     * null secret entries will be replaced by the value
     * delivered to <code>setSecret</code>
     * 
     * secrets will be returned by the
     * <code>getSecrets()</code> method.
     * A copy of servers will be returned by the
     * <code>getServers()</code> method.
     * @param servers String[]
     * @param secrets String[]
     * @throws IllegalArgumentException if the arrays differ in length
     */
    void setServersAndSecrets( String[] servers, String[] secrets );

    /**
     * Return the array of servers prepared by a previous call to
     * <code>setServers</code> or <code>setServersAndSecrets</code>.
     * @return the servers array
     */
    String[] getServers();

    /**
     * Return the array of secrets prepared by a previous call to
     * <code>setServersAndSecrets</code>.
     * @return the secrets array
     */
    String[] getSecrets();

    /**
     * This allows the configuration to load balance all
     * requests among the server list.  Behaviour may
     * vary a lot depending on the RADIUS server setup, the
     * network latency and the process time.
     * <p>
     * Defaults to <code>false</code>.
     * <p>
     * The application can get the current configuration
     * by calling <code>getLoadBalancingEnabled</code>.
     * @param loadBalancing load balancing parameter
     */
    void setLoadBalancingEnabled( boolean loadBalancing );

    /**
     * The application can get the current configuration for load balancing.
     * @return the load balancing configuration parameter
     */
    boolean getLoadBalancingEnabled();
        
    /**
     * Sets the retry parameters for the communications with the servers.
     * <p>
     * The <code>delay</code> is the amount of time in milliseconds that the
     * protocol will wait for a reply to the first request, at which point,
     * the request will be sent again.
     * <p>
     * <code>multiplier</code> is the factor applied to the wait before each
     * next retry.
     * <p>
     * Example: With a <code>delay</code> of 5 seconds and a 
     * <code>multiplier</code> of 2, the protocol waits 5 seconds after the
     * first request, 10 seconds after the first retry, 20 seconds after the
     * second retry and so on.
     * <p>
     * <code>maximum</code> is the number of retries that the protocol will
     * try before giving up.
     * Defaults are provided and are set to 2 seconds, <code>multiplier</code> is 
     * 1.4 and <code>maximum</code> is 5.
     * <p>
     * Values out of range are clamped to the allowed limits.
     * <p>
     * A call to this method is equivalent to call
     * <code>setRetryDelay</code>,
     * <code>setRetryMultiplier</code> and 
     * <code>setRetryMaximum</code> 
     * @param delay the base delay between the first request and the first retry
     * @param multiplier the retransmit approximate tempo multiplier
     * @param maximum number of retransmissions before giving up
     */
    void setRetryParameters( long delay, float multiplier, int maximum );

    /**
     * Set the amount of time in milliseconds that the protocol will
     * wait for a reply to the first request, at which point, the request
     * will be sent again.
     * This is the same as the delay in <code>setRetryParameters</code>
     * @param delay the base delay between the first request and the first retry
     */
    void setRetryDelay( long delay );

    /**
     * @return the base delay between the first request and the first retry
     */
    long getRetryDelay();

    /**
     * Set the rate of each wait until the next retry.
     * This is the same as the multiplier of <code>setRetryParameters</code>.
     * @see #setRetryParameters
     * @param multiplier the retransmit approximate tempo multiplier
     */
    void setRetryMultiplier( float multiplier );

    /**
     * @return the retransmit approximate tempo multiplier
     */
    float getRetryMultiplier();

    /**
     * Set the number of retries that the protocol will
     * try before giving up.
     * This is the same as the maximum in <code>setRetryParameters</code>.
     * @param maximum number of retransmissions before giving up
     */
    void setRetryMaximum( int maximum );

    /**
     * @return the number of retransmissions before giving up
     */
    int getRetryMaximum();

    /**
     * Sets the blacklisting parameters for the servers
     * to choose from.
     * <p>
     * If a transmission to a server fails, it will be added to
     * the blacklist for <i>duration</i> milliseconds.
     * @param duration time of the blacklist on a server, expressed in milliseconds
     * @param recoveryDelay delay between two retries on a blacklisted server
     */
    void setBlackListParameters( long duration, long recoveryDelay );

    /**
     * @return the time of the blacklist on a server, expressed in milliseconds
     */
    long getBlackListDuration();

    /**
     * 
     * @return delay between two retries on a blacklisted server
     */
    long getBlackListRecoveryDelay();

    /**
     * Set the default secret of the remote RADIUS servers.
     * <p>
     * It is used for the servers that have no secret of their own.
     * <p>
     * The application can get the current secret
     * by calling <code>getSecret</code>.
     * @param secret the secret on the remote RADIUS server
     */
    void setSecret( String secret );

    /**
     * Get the secret that the application provided to
     * the configuration.
     * @return the secret on the remote RADIUS server
     */
    String getSecret();

    /**
     * @return equality of the two configurations
     */
    boolean equals(Object other);
} // RadiusConfiguration
