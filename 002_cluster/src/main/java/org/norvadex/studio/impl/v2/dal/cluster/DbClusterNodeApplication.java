/*
 * Wires the beans of a DB cluster node and drives its startup. Once all singletons exist, the
 * startup hook asks the synchronization service to choose a role. The service calls back into
 * startDb, which sets up and launches mariadbd and waits until a JDBC connection succeeds, and
 * then StartClusterSetupEvent is published. The launched process is kept in a field so destroy can
 * stop it when the context closes.
 */
package org.norvadex.studio.impl.v2.dal.cluster;

import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.norvadex.studio.api.v2.dal.cluster.PrimaryReplicaMemberStartupConfig;
import org.norvadex.studio.api.v2.exception.DbClusterStartupException;
import org.norvadex.studio.api.v2.utils.StudioConfiguration;
import org.norvadex.studio.impl.v2.service.cluster.StudioPrimaryReplicaManagementServiceImpl;
import org.norvadex.studio.impl.v2.service.cluster.StudioPrimaryReplicaUtils;
import org.norvadex.studio.impl.v2.utils.StudioConfigurationImpl;
import org.norvadex.studio.impl.v2.utils.spring.HazelcastInstanceFactoryBean;
import org.norvadex.studio.impl.v2.utils.spring.event.StartClusterSetupEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;

/**
 * Starts a DB cluster node: its Hazelcast member, the synchronization service, and the local
 * MariaDB in the role that the service chooses. The settings file is not named application.* so it
 * does not shadow the arbiter's; each setting can be overridden on the command line.
 */
@SpringBootApplication(exclude = { HazelcastAutoConfiguration.class })
@PropertySource("classpath:db-cluster-node.properties")
public class DbClusterNodeApplication implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(DbClusterNodeApplication.class);

    // Set by startDb once mariadbd is launched and read by destroy; it stays null if the DB was
    // never started.
    protected Process mariadbd;

    public static void main(String[] args) {
        SpringApplication.run(DbClusterNodeApplication.class, args);
    }

    @Bean
    public StudioConfiguration studioConfiguration(Environment environment) {
        // Wraps the Spring Environment, so values from db-cluster-node.properties and from
        // command-line arguments both resolve through it, and the command line takes precedence.
        return new StudioConfigurationImpl(environment);
    }

    @Bean
    public HazelcastInstanceFactoryBean hazelcastInstance(@Value("${spring.hazelcast.config}") Resource config) {
        HazelcastInstanceFactoryBean factory = new HazelcastInstanceFactoryBean();
        factory.setConfigLocation(config);
        return factory;
    }

    @Bean
    public StudioPrimaryReplicaUtils studioPrimaryReplicaUtils(StudioConfiguration studioConfiguration,
                                                               HazelcastInstance hazelcastInstance) {
        return new StudioPrimaryReplicaUtils(studioConfiguration, hazelcastInstance);
    }

    @Bean
    public StudioPrimaryReplicaManagementServiceImpl studioPrimaryReplicaManagementService(
            StudioConfiguration studioConfiguration) {
        return new StudioPrimaryReplicaManagementServiceImpl(studioConfiguration);
    }

    @Bean
    public DbPrimaryReplicaClusterSynchronizationServiceImpl dbPrimaryReplicaClusterSynchronizationService(
            StudioConfiguration studioConfiguration, HazelcastInstance hazelcastInstance,
            StudioPrimaryReplicaManagementServiceImpl studioPrimaryReplicaManagementService,
            StudioPrimaryReplicaUtils studioPrimaryReplicaUtils) {
        // The service is wired through setters with the beans defined above, and its delimiter is
        // set to a semicolon.
        DbPrimaryReplicaClusterSynchronizationServiceImpl service = new DbPrimaryReplicaClusterSynchronizationServiceImpl();
        service.setStudioConfiguration(studioConfiguration);
        service.setHazelcastInstance(hazelcastInstance);
        service.setDelimiter(";");
        service.setStudioPrimaryReplicaManagementService(studioPrimaryReplicaManagementService);
        service.setStudioPrimaryReplicaUtils(studioPrimaryReplicaUtils);
        return service;
    }

    /**
     * Runs once every bean exists and the event listeners are registered, but before the context
     * is refreshed, so the node reports itself Active only after its running mode is on.
     */
    @Bean
    public SmartInitializingSingleton dbClusterNodeStartup(DbPrimaryReplicaClusterSynchronizationServiceImpl service,
                                                           ApplicationEventPublisher publisher) {
        return () -> {
            try {
                // The callback passes the same service to startDb so it can read the DB paths,
                // port and socket from it.
                service.synchronizeStartup(config -> startDb(service, config));
            } catch (DbClusterStartupException e) {
                // Keeps the message, so a failed startup surfaces as an unchecked exception with
                // the service's own text, such as the node test's "Not all 2 DB cluster members
                // have started up".
                throw new IllegalStateException(e.getMessage(), e);
            }
            // Reached only when synchronizeStartup returns without throwing.
            publisher.publishEvent(new StartClusterSetupEvent(this));
        };
    }

    /**
     * Starts mariadbd (after mariadb-install-db for a new data folder) and returns once it takes
     * connections.
     */
    protected void startDb(DbPrimaryReplicaClusterSynchronizationServiceImpl service,
                           PrimaryReplicaMemberStartupConfig config) {
        logger.info("Starting the local DB of node '{}' of DB cluster '{}' as {}", config.getName(),
            config.getClusterName(), config.getMode());
        // Both mariadb-install-db and mariadbd run as the JVM's own OS user.
        String user = "--user=" + System.getProperty("user.name");
        String basedir = "--basedir=" + service.getDbBasePath();
        String datadir = "--datadir=" + service.getDbDataPath();
        try {
            // A data folder without the mysql system folder is treated as new and initialized
            // first; waitFor blocks until that finishes.
            if (!Files.exists(Paths.get(service.getDbDataPath(), "mysql"))) {
                // --skip-test-db leaves out the anonymous users, which would shadow the replication user.
                new ProcessBuilder(service.getDbBasePath() + "/bin/mariadb-install-db", "--no-defaults", user, basedir,
                    datadir, "--auth-root-authentication-method=normal", "--skip-test-db").inheritIO().start().waitFor();
            }
            // --no-defaults ignores option files, so only these arguments configure the server.
            // --log-bin together with --log-basename produces the <basename>-bin.index file that
            // StudioPrimaryReplicaUtils.getLocalNode reads.
            mariadbd = new ProcessBuilder(service.getDbBasePath() + "/sbin/mariadbd", "--no-defaults", user, basedir,
                datadir, "--port=" + service.getDbPort(), "--socket=" + service.getDbSocket(),
                "--bind-address=" + config.getAddress(), "--server-id=" + config.getServerId(),
                "--log-basename=" + config.getLogBasename(), "--log-bin").inheritIO().start();
            // This is the same URL the management service uses to set the running mode.
            String url = service.getStudioConfiguration().getProperty("studio.db.initializer.url");
            while (true) {
                // The connection only probes readiness, and try-with-resources closes it at once.
                try (Connection connection = DriverManager.getConnection(url)) {
                    return;
                } catch (SQLException e) {
                    // Polling stops with the exit code once mariadbd has exited; while the process
                    // lives, the loop retries every 500 ms with no upper limit.
                    if (!mariadbd.isAlive()) {
                        throw new IllegalStateException("mariadbd exited with code " + mariadbd.exitValue(), e);
                    }
                    Thread.sleep(500);
                }
            }
        } catch (IOException | InterruptedException e) {
            // A failure to launch a process, or an interrupted wait, becomes unchecked, so the
            // startup hook propagates it.
            throw new IllegalStateException("Error while starting the local DB", e);
        }
    }

    @Override
    public void destroy() throws InterruptedException {
        // Skipped when mariadbd was never launched; otherwise the process is asked to stop and
        // waited for, so it has exited before destroy returns.
        if (mariadbd != null) {
            mariadbd.destroy();
            mariadbd.waitFor();
        }
    }

}
