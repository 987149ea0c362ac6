package org.norvadex.studio.impl.v2.utils;

import org.norvadex.studio.api.v2.utils.StudioConfiguration;
import org.springframework.core.env.Environment;

/**
 * Reads the settings from the Spring environment: the settings file and the command line.
 */
public class StudioConfigurationImpl implements StudioConfiguration {

    protected Environment environment;

    public StudioConfigurationImpl(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String getProperty(String key) {
        return environment.getProperty(key);
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetClass) {
        return environment.getProperty(key, targetClass);
    }

}
