/*
 * Stores client settings, keeping secrets as UTF-8 bytes and turning them back into strings only
 * when read through getSecret and getSecrets. The retry setters clamp to the RETRY_MIN and
 * RETRY_MAX limits, while blacklist timings are stored as given. Server and secret arrays are
 * replaced as a whole and never edited in place, which lets clone share them with the copy.
 * setServers clears the per-server secrets, so if both setters are used, setServersAndSecrets must
 * come last; the default secret from setSecret is independent of both.
 */
package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusConfiguration;

import java.io.UnsupportedEncodingException;

final class ConfigurationImpl implements RadiusConfiguration
{
    private String[] m_servers = null;
    /**
     * Indexed like m_servers; a null entry, or a null array, means the default secret applies.
     */
    private byte[][] m_secrets = null;
    private boolean m_loadBalance = false;
    /**
     * Default secret as UTF-8 bytes; null until setSecret receives a non-null string.
     */
    private byte[] m_defSecret = null;
    private long m_retryDelay = RETRY_DEFAULT_DELAY;
    private float m_retryMult = RETRY_DEFAULT_MULT;
    private int m_retryMax = RETRY_DEFAULT_RETRANS;
    private long m_blackListDuration = BLACKLIST_DEFAULT_DURATION;
    private long m_blackListRecoveryDelay = BLACKLIST_DEFAULT_RECOVERY_DELAY;

    ConfigurationImpl() {
        // no special code here
    }

    ConfigurationImpl( ConfigurationImpl config ) {
        // shallow copy: the arrays are replaced, never modified, once set,
        // so they can be shared
        m_servers = config.m_servers;
        m_secrets = config.m_secrets;
        m_loadBalance = config.m_loadBalance;
        m_defSecret = config.m_defSecret;
        m_retryDelay = config.m_retryDelay;
        m_retryMult = config.m_retryMult;
        m_retryMax = config.m_retryMax;
        m_blackListDuration = config.m_blackListDuration;
        m_blackListRecoveryDelay = config.m_blackListRecoveryDelay;
    }

    /**
     * Returns a ConfigurationImpl with the same values and shared arrays; ClientImpl casts the
     * result to this class.
     */
    public Object clone() {
        return new ConfigurationImpl(this);
    }

    public void setServers( String[] servers ) {
        // take copies of servers as we don't want client's modifications to reflect in the servers array
        String[] newServers = new String[servers.length];
        for( int i = 0; i < servers.length; ++i ) {
            // new String gives each entry its own object; a null entry throws NullPointerException
            // here.
            newServers[i] = new String(servers[i]);
        }
        m_servers = newServers;
        // Secrets of an earlier setServersAndSecrets belonged to the old list: every server now
        // uses the default secret.
        m_secrets = null;
    }

    public void setServersAndSecrets( String[] servers, String[] secrets ) {
        // Checked before any copying, so a mismatch leaves the current servers and secrets
        // unchanged.
        if( servers.length != secrets.length )
            throw new IllegalArgumentException("Length of servers and secrets arrays must be identical");

        // take copies of servers as we don't want client's modifications change the internal array
        String[] newServers = new String[servers.length];
        for( int i = 0; i < servers.length; ++i )
            newServers[i] = new String(servers[i]);

        byte[][] newSecrets = new byte[secrets.length][];
        // Null secrets stay null, marking servers that fall back to the default secret.
        for( int i = 0; i < secrets.length; ++i )
            newSecrets[i] = secretToBytes( secrets[i] );

        // Both fields are assigned only after all copies succeed, so a failure midway changes
        // neither.
        m_servers = newServers;
        m_secrets = newSecrets;
    }

    public String[] getServers()
    {
        return m_servers;
    }

    public String[] getSecrets()
    {
        // Null until setServersAndSecrets is called, and again after setServers. Entries are
        // decoded from UTF-8 bytes again on every call.
        if( m_secrets == null )
            return null;
        String[] secretList = new String[m_secrets.length];
        for( int i = 0; i < secretList.length; ++i ) {
            secretList[i] = secretFromBytes(m_secrets[i]);
        }
        return secretList;
    }

    public void setLoadBalancingEnabled( boolean bLoadBalancing )
    {
        m_loadBalance = bLoadBalancing;
    }

    public boolean getLoadBalancingEnabled()
    {
        return m_loadBalance;
    }

    public void setRetryParameters( long delay, float multiplier, int maximumTries )
    {
        setRetryDelay( delay );
        setRetryMultiplier( multiplier );
        setRetryMaximum( maximumTries );
    }

    public void setRetryDelay( long delay ) {
        // For example 5 becomes 10, 90000 becomes 60000, and 3000 is kept.
        if (delay < RETRY_MIN_DELAY)
            m_retryDelay = RETRY_MIN_DELAY;
        else if (delay > RETRY_MAX_DELAY)
            m_retryDelay = RETRY_MAX_DELAY;
        else
            m_retryDelay = delay;
    }

    public long getRetryDelay() {
        return m_retryDelay;
    }

    public void setRetryMultiplier( float m ) {
        // Below 1.0 the wait would shrink with each retry, so the value is raised to 1.0; above
        // 100 it is capped at 100.
        if (m < RETRY_MIN_MULT)
            m_retryMult = RETRY_MIN_MULT;
        else if (m > RETRY_MAX_MULT)
            m_retryMult = RETRY_MAX_MULT;
        else
            m_retryMult = m;
    }

    public float getRetryMultiplier() {
        return m_retryMult;
    }

    public void setRetryMaximum( int retryMaximum ) {
        // Negative counts become 0, meaning a single send with no retransmission; counts above 100
        // become 100.
        if (retryMaximum < RETRY_MIN_RETRANS)
            m_retryMax = RETRY_MIN_RETRANS;
        else if (retryMaximum > RETRY_MAX_RETRANS)
            m_retryMax = RETRY_MAX_RETRANS;
        else
            m_retryMax = retryMaximum;
    }

    public int getRetryMaximum() {
        return m_retryMax;
    }

    /**
     * Unlike the retry setters, these values have no range check and reach the blacklist as given.
     */
    public void setBlackListParameters(long blackListDuration, long blackListRecoveryDelay) {
        m_blackListDuration = blackListDuration;
        m_blackListRecoveryDelay = blackListRecoveryDelay;
    }

    public long getBlackListDuration() {
        return m_blackListDuration;
    }

    public long getBlackListRecoveryDelay() {
        return m_blackListRecoveryDelay;
    }

    public void setSecret( String secret )
    {
        m_defSecret = secretToBytes( secret );
    }

    public String getSecret()
    {
        return secretFromBytes( m_defSecret );
    }

    /**
     * These return the stored arrays themselves, not copies.
     */
    public byte[] getSecretBytes() {
        return m_defSecret;
    }

    public byte[][] getSecretsAsBytes() {
        return m_secrets;
    }

    /**
     * Compares through getters, so another RadiusConfiguration implementation can match; secrets
     * are compared as decoded strings, and server and per-server secret lists element by element.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof RadiusConfiguration)) {
            return false;
        }
        RadiusConfiguration myConf = this;
        RadiusConfiguration otherConf = (RadiusConfiguration) other;
        if (myConf == otherConf)
            return true;

        if (myConf.getBlackListDuration() != otherConf.getBlackListDuration())
            return false;
        if (myConf.getBlackListRecoveryDelay() != otherConf.getBlackListRecoveryDelay())
            return false;
        if (myConf.getLoadBalancingEnabled() != otherConf.getLoadBalancingEnabled())
            return false;
        if (myConf.getRetryDelay() != otherConf.getRetryDelay())
            return false;
        if (myConf.getRetryMaximum() != otherConf.getRetryMaximum())
            return false;
        if (myConf.getRetryMultiplier() != otherConf.getRetryMultiplier())
            return false;

        if (!stringEquals(myConf.getSecret(), otherConf.getSecret())) {
            return false;
        }

        if (!arrayEquals(myConf.getServers(), otherConf.getServers())) {
            return false;
        }

        if (!arrayEquals(myConf.getSecrets(), otherConf.getSecrets())) {
            return false;
        }

        return true;
    }

    /**
     * Equal when both references are the same array (including both null), or when the lengths
     * match and each pair is equal, with null equal only to null.
     */
    private boolean arrayEquals(Object[] m, Object[] o) {
        if (m == o)
            return true;
        if (m == null || o == null)
            return false;
        if (m.length != o.length)
            return false;
        for (int i = 0; i < m.length; ++i) {
            if (m[i] != null) {
                if (!m[i].equals(o[i])) {
                    return false;
                }
            } else if (o[i] != null) {
                return false;
                // if both are null they are considered equal
            }
        }
        return true;
    }

    private boolean stringEquals(String s1, String s2) {
        return s1 != null ? s1.equals(s2) : s2 == null;
    }

    /**
     * Encodes as UTF-8, passing null through as null; the checked UnsupportedEncodingException is
     * rethrown as a RuntimeException.
     */
    public byte[] secretToBytes(String secret)
    {
        try {
            return secret != null ? secret.getBytes("UTF8" ) : null;
        } catch (UnsupportedEncodingException e) {
            // any decent JRE will support UTF8....
            throw new RuntimeException("UTF8 encoding not available");
        }
    }

    /**
     * Inverse of secretToBytes: decodes UTF-8 and maps null to null.
     */
    public String secretFromBytes(byte[] secret) {
        try {
            return secret != null ? new String( secret, "UTF8" ) : null;
        } catch (UnsupportedEncodingException e) {
            // any decent JRE will support UTF8....
            throw new RuntimeException("UTF8 encoding not available");
        }
    }
} // ConfigurationImpl
