/*
 * On startup, copies an executable from the classpath to binaryPath if none is there, then opens
 * the shared Hazelcast map of database cluster members for the configured cluster. It polls that
 * map until some member has status "Active" or the timeout passes. It then launches the executable
 * with the group name, the active members' addresses and, optionally, a log file, and waits for it
 * to exit. Settings are bound from "studio.arbiter" properties, while logPath comes from LOG_PATH
 * and defaults to "./logs".
 */
package org.garvazo.studioarbiter;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicates;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.norvadex.studio.impl.v2.dal.cluster.DbClusterMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@ConfigurationProperties("studio.arbiter")
public class StudioArbiterService implements CommandLineRunner {

    /**
     * Filled with clusterName to form the group argument, e.g. "--group=prod".
     */
    public static final String CLUSTER_NAME_ARG_FORMAT = "--group=%s";
    public static final String CLUSTER_ADDRESS_ARG_FORMAT = "--address=%s";

    private static final Logger logger = LoggerFactory.getLogger(StudioArbiterService.class);

    /**
     * Serves both as the install target for the extracted binary and as the command that is
     * launched.
     */
    protected String binaryPath;
    protected boolean useLogfile;
    @Value("${LOG_PATH:./logs}")
    protected String logPath;
    protected String clusterName;
    /**
     * Given in seconds; it is both the sleep length and the step added to the elapsed counter.
     */
    protected int startupCheckInterval;
    protected int startupCheckTimeout;

    @Autowired
    protected HazelcastInstance hazelcastInstance;
    /**
     * Null until run assigns it, so the member queries below only work after that assignment.
     */
    protected IMap<String, DbClusterMember> currentClusterMembers;

    public void setBinaryPath(String binaryPath) {
        this.binaryPath = binaryPath;
    }

    public void setUseLogfile(final boolean useLogfile) {
        this.useLogfile = useLogfile;
    }

    public void setClusterName(final String clusterName) {
        this.clusterName = clusterName;
    }

    public void setStartupCheckInterval(final int startupCheckInterval) {
        this.startupCheckInterval = startupCheckInterval;
    }

    public void setStartupCheckTimeout(final int startupCheckTimeout) {
        this.startupCheckTimeout = startupCheckTimeout;
    }

    protected String getHazelcastClusterNamePrefix() {
        // For example, clusterName "prod" gives "dbCluster/prod/", so run opens the map
        // "dbCluster/prod/members".
        return String.format("dbCluster/%s/", clusterName);
    }

    protected Collection<DbClusterMember> getActiveClusterMembers() {
        // Each call queries the map afresh, so repeated calls can return different members.
        return currentClusterMembers.values(Predicates.equal("status", "Active"));
    }

    protected String getClusterAddress(Collection<DbClusterMember> members) {
        return "gcomm://" + members.stream().map(DbClusterMember::getAddress).collect(Collectors.joining(","));
    }

    protected void waitUntilClusterIsReady() {
        int elapsed = 0;
        // The elapsed counter counts only slept seconds. With interval 5 and timeout 12 it goes
        // 0→5→10→15, so the loop sleeps at most three times, 15 seconds in all.
        while (CollectionUtils.isEmpty(getActiveClusterMembers()) && elapsed < startupCheckTimeout) {
            logger.info("Cluster is not ready yet, waiting {} seconds..", startupCheckInterval);
            try {
                // Converts seconds to the milliseconds that Thread.sleep expects.
                Thread.sleep(startupCheckInterval * 1000);
                elapsed += startupCheckInterval;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an unchecked
                // exception.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Error waiting for cluster to be ready", e);
            }
        }
        // The loop can also end on timeout, so the member set is checked again to tell success
        // from giving up.
        if (CollectionUtils.isEmpty(getActiveClusterMembers())) {
            throw new IllegalStateException("Cluster did not start in time");
        }

        logger.info("Cluster is ready with {} members", getActiveClusterMembers().size());
    }

    @Override
    public void run(String... args) {
        extractFromClasspath();
        // Must be assigned before waitUntilClusterIsReady, which queries this map.
        currentClusterMembers = hazelcastInstance.getMap(getHazelcastClusterNamePrefix() + "members");
        waitUntilClusterIsReady();
        List<String> commandWithArgs = new ArrayList<>();
        commandWithArgs.add(binaryPath);
        commandWithArgs.add(String.format(CLUSTER_NAME_ARG_FORMAT, clusterName));
        // Queries the members again, so the address list reflects the map at this moment rather
        // than at the readiness check.
        commandWithArgs.add(String.format(CLUSTER_ADDRESS_ARG_FORMAT, getClusterAddress(getActiveClusterMembers())));
        if (useLogfile) {
            commandWithArgs.add("--log=" + logPath + "/studio-arbiter.log");
        }
        // With inheritIO the child process writes to this JVM's standard output and error.
        ProcessBuilder builder = new ProcessBuilder()
                .command(commandWithArgs)
                .inheritIO();
        try {
            logger.info("Starting arbiter");
            final Process process = builder.start();
            // Blocks the runner thread until the launched process ends.
            int exitVal = process.waitFor();
            logger.info("Studio arbiter exited with exit code {}", exitVal);
        } catch (IOException | InterruptedException e) {
            // Failures are only logged; run returns normally.
            logger.error("Error occurred while running studio arbiter", e);
        }
    }

    private void extractFromClasspath() {
        try {
            final URL url = new ClassPathResource("garbd").getURL();
            File file = new File(binaryPath);
            // Only install the binary if it hasn't been installed yet
            if (!file.exists()) {
                FileUtils.copyURLToFile(url, file);
                file.setExecutable(true);
            }
        } catch (IOException e) {
            // The error is only logged, so run goes on and a missing binary surfaces later when
            // the process is started.
            logger.error("Error occurred while extracting files from archive", e);
        }
    }

}
