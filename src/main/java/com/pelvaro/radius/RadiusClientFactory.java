package com.pelvaro.radius;

import com.pelvaro.radius.impl.ClientFactoryImpl;

/**
 * The client factory is the entry point in the RADIUS client side API. 
 * <p>
 * The <code>getInstance</code> method can be used to get a
 * <code>RadiusClientFactory</code> object. The
 * <code>getDefaultConfiguration</code> method can then be used to get
 * a <code>RadiusConfiguration</code> object.
 * <p>
 * The <code>RadiusConfiguration</code> instance will specify a list of
 * servers and their corresponding secret, and various other runtime
 * parameters to tweak the way the implementation of
 * <code>RadiusClient</code> or <code>RadiusSession</code> will
 * behave.  <code>getDefaultConfiguration</code> returns a
 * <code>RadiusConfiguration</code> object which will have reasonable
 * defaults for all parameters (like base retry delay, blacklist
 * delays), but will have no server list and no secret list.
 * The client should call <code>setServers</code> or
 * <code>setServersAndSecrets</code> with the right values.
 * 
 * @see RadiusConfiguration
 * 
 */
public abstract class RadiusClientFactory 
{
    /**
     * Returns a <code>RadiusConfiguration</code> object with defaults.
     * 
     * @return a RadiusConfiguration object
     * @see com.pelvaro.radius.RadiusConfiguration 
     */
    public abstract RadiusConfiguration getDefaultConfiguration();

    /**
     * Returns a <code>RadiusClient</code> object.
     * <p>
     * Once the <code>RadiusClient</code> object is created, it can
     * be used to create a session.
     * Note that changes made to the configuration object after
     * the creation are not reflected in the client object, it is not "live".
     * 
     * @param config
     * @return a RadiusClient to be used with a specific configuration
     */
    public abstract RadiusClient createClient( RadiusConfiguration config );

    /**
     * Returns an instance of the <code>RadiusClientFactory</code> implementation
     * 
     * @return a new instance of RadiusClientFactory
     */
    public static RadiusClientFactory getInstance()
    {
        // Each call returns a new ClientFactoryImpl. That factory has no fields, so every instance
        // behaves the same: getDefaultConfiguration hands out a fresh ConfigurationImpl, and
        // createClient builds a client from a clone of the configuration it is given. A factory
        // can therefore be shared or recreated freely.
        return new ClientFactoryImpl();
    }
} // RadiusClientFactory
