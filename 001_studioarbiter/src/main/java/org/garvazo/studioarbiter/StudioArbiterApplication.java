/*
 * Starts the Spring Boot application, whose context runs StudioArbiterService at startup; the
 * Hazelcast instance comes from the factory bean in HazelcastConfig.
 */
package org.garvazo.studioarbiter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;

/**
 * Hazelcast auto-configuration is excluded so that it does not build a second instance alongside
 * the one from HazelcastConfig.
 */
@SpringBootApplication(exclude = { HazelcastAutoConfiguration.class })
public class StudioArbiterApplication {

    public static void main(String[] args) {
        SpringApplication.run(StudioArbiterApplication.class, args);
    }

}
