/*
 * Supplies the factory's concrete objects, a default ConfigurationImpl or a ClientImpl built from
 * a given configuration, and keeps no state between calls.
 */
package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusClientFactory;
import com.pelvaro.radius.RadiusConfiguration;

public final class ClientFactoryImpl extends RadiusClientFactory
{
    public RadiusConfiguration getDefaultConfiguration()
    {
        return new ConfigurationImpl();
    }

    public RadiusClient createClient( RadiusConfiguration config )
    {
        return new ClientImpl( config );
    }
} // ClientFactoryImpl
