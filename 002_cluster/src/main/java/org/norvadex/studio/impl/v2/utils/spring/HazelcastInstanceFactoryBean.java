/*
 * A Spring factory bean whose product is a Hazelcast member: createInstance reads the configured
 * resource into a Config, and destroyInstance shuts the member down.
 */
package org.norvadex.studio.impl.v2.utils.spring;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.InputStream;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.core.io.Resource;

/**
 * Builds a Hazelcast member from an XML or YAML config file and shuts it down when the context
 * closes.
 */
public class HazelcastInstanceFactoryBean extends AbstractFactoryBean<HazelcastInstance> {

    protected Resource configLocation;

    public void setConfigLocation(Resource configLocation) {
        this.configLocation = configLocation;
    }

    @Override
    public Class<?> getObjectType() {
        return HazelcastInstance.class;
    }

    @Override
    protected HazelcastInstance createInstance() throws Exception {
        // Config.loadFromStream accepts XML or YAML, and the stream is closed once the config is
        // parsed.
        try (InputStream in = configLocation.getInputStream()) {
            return Hazelcast.newHazelcastInstance(Config.loadFromStream(in));
        }
    }

    @Override
    protected void destroyInstance(HazelcastInstance instance) {
        // Called when the context closes, so the member leaves the cluster along with it.
        instance.shutdown();
    }

}
