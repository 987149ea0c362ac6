/*
 * Defines a Spring bean that builds the Hazelcast instance from the configuration resource named
 * by "spring.hazelcast.config". The property has no default, so the context cannot start without
 * it.
 */
package org.garvazo.studioarbiter.config;

import org.norvadex.studio.impl.v2.utils.spring.HazelcastInstanceFactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
public class HazelcastConfig {

    @Bean
    public HazelcastInstanceFactoryBean factory(@Value("${spring.hazelcast.config}") Resource config) {
        HazelcastInstanceFactoryBean factory = new HazelcastInstanceFactoryBean();
        factory.setConfigLocation(config);
        return factory;
    }

}
