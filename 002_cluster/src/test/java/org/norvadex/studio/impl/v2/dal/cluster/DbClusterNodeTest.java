/*
 * Tests DB cluster nodes end to end and tests the role choice on its own. startNode launches
 * DbClusterNodeApplication with per-node settings and a shorter replica wait, and awaitActive
 * polls the shared member map until a node reports Active. The first test runs a primary and a
 * replica, checks that data replicates, and then restarts the replica alone; the second checks the
 * startup timeout. The last two drive the synchronization service and StudioPrimaryReplicaUtils
 * directly against files in the temp folder.
 */
package org.norvadex.studio.impl.v2.dal.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.hazelcast.config.ClasspathYamlConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.norvadex.studio.api.v2.dal.cluster.PrimaryReplicaMemberStartupConfig.StartupMode;
import org.norvadex.studio.api.v2.utils.StudioConfiguration;
import org.norvadex.studio.impl.v2.service.cluster.StudioPrimaryReplicaUtils;
import org.norvadex.studio.impl.v2.utils.StudioConfigurationImpl;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockEnvironment;

/**
 * Starts DB cluster nodes, with real mariadbd processes, the way DbClusterNodeApplication does.
 */
@ExtendWith(OutputCaptureExtension.class)
class DbClusterNodeTest {

    @TempDir
    Path dir;

    /**
     * The port also serves as the server ID, which keeps both unique per node. Each node's data
     * sits under dir/<name>, so restarting with the same name reuses its data. Extra args come
     * first and can add keys not set here, such as the startup wait timeout.
     */
    ConfigurableApplicationContext startNode(String name, String address, int port, int count, String... args) {
        return new SpringApplicationBuilder(DbClusterNodeApplication.class)
            .initializers(context -> context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) {
                    // Runs before the bean's initialization callbacks, so the service starts with
                    // a replica ready wait interval of 500.
                    if (bean instanceof DbPrimaryReplicaClusterSynchronizationServiceImpl service) {
                        service.setReplicaReadyWaitInterval(500);
                    }
                    return bean;
                }
            }))
            .run(ArrayUtils.addAll(args, "--studio.db.cluster.nodes.local.name=" + name,
                "--studio.db.cluster.nodes.local.address=" + address, "--studio.db.port=" + port,
                "--studio.db.cluster.serverId=" + port, "--studio.db.cluster.nodes.count=" + count,
                "--studio.db.dataPath=" + dir.resolve(name), "--studio.db.cluster.nodes.status.report.period=1",
                "--studio.db.cluster.nodes.status.report.ttl=10", "--studio.db.cluster.bootstrap.wait.timeout=60"));
    }

    /**
     * Polls the member map up to 120 times, 500 ms apart, which is about 60 seconds in all; the
     * map name fixes the cluster name to studio.
     */
    static DbPrimaryReplicaClusterMember awaitActive(ConfigurableApplicationContext node, String address)
        throws InterruptedException {
        IMap<String, DbPrimaryReplicaClusterMember> members =
            node.getBean(HazelcastInstance.class).getMap("dbCluster/studio/members");
        for (int i = 0; i < 120; i++) {
            DbPrimaryReplicaClusterMember member = members.get(address);
            if (member != null && "Active".equals(member.getStatus())) {
                return member;
            }
            Thread.sleep(500);
        }
        // fail always throws, and returning its result satisfies the return type.
        return fail(address + " did not report itself Active: " + members.get(address));
    }

    @Test
    void primaryThenReplicaThenPromotionOfTheReplica(CapturedOutput output) throws Exception {
        // Each node is started with an expected member count of 1, so it does not wait for a
        // second member.
        ConfigurableApplicationContext primary = startNode("node1", "127.0.0.1", 33316, 1);
        ConfigurableApplicationContext replica = null;
        try {
            assertTrue(awaitActive(primary, "127.0.0.1").isPrimary());
            // Each status report closes the statement of the one before.
            PreparedStatement reported = primary.getBean(DbPrimaryReplicaClusterSynchronizationServiceImpl.class).statusQueryStmt;
            // After 1500 ms a later report has replaced the captured statement, and the assertion
            // expects that statement to be closed.
            Thread.sleep(1500);
            assertTrue(reported.isClosed());

            // node2 starts second, after node1 is already Active.
            replica = startNode("node2", "127.0.0.2", 33317, 1);
            assertTrue(awaitActive(primary, "127.0.0.2").isReplica());
            // Starting as a replica leaves master.info in the node's data folder.
            assertTrue(Files.exists(dir.resolve("node2/master.info")));
            // Writes go to the primary and are then read back on the replica.
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:33316/?user=root");
                 Statement statement = connection.createStatement()) {
                statement.execute("CREATE DATABASE studio_test");
                statement.execute("CREATE TABLE studio_test.item (id INT)");
                statement.execute("INSERT INTO studio_test.item VALUES (7)");
            }
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.2:33317/?user=root");
                 Statement statement = connection.createStatement()) {
                int id = 0;
                // Up to 60 tries, 500 ms apart. id stays 0 until the row is seen, and a missing
                // database or table raises an SQLException that the loop ignores.
                for (int i = 0; i < 60 && id == 0; i++) {
                    Thread.sleep(500);
                    try (ResultSet rs = statement.executeQuery("SELECT id FROM studio_test.item")) {
                        id = rs.next() ? rs.getInt(1) : 0;
                    } catch (SQLException e) {
                        // not replicated yet
                    }
                }
                assertEquals(7, id);
            }
        } finally {
            // Closing a context runs destroy on the application, which stops mariadbd, and also
            // shuts down that node's Hazelcast member.
            primary.close();
            if (replica != null) {
                replica.close();
            }
        }

        // The old primary is gone: the replica restarts alone and is promoted.
        replica = startNode("node2", "127.0.0.2", 33317, 1);
        try {
            assertTrue(awaitActive(replica, "127.0.0.2").isPrimary());
            // Promotion removes master.info, so a later start is not read as a replica.
            assertFalse(Files.exists(dir.resolve("node2/master.info")));
            // The restart read master.info, which holds the replication user and password.
            assertFalse(output.getAll().contains("studio_replication"));
        } finally {
            replica.close();
        }
    }

    @Test
    void failsWhenNotAllMembersStartUpInTime() {
        // Only one node runs while 2 are expected, so the wait timeout of 2 ends the startup, with
        // the service's message wrapped by the startup hook.
        Exception e = assertThrows(IllegalStateException.class,
            () -> startNode("node3", "127.0.0.3", 33318, 2, "--studio.db.cluster.nodes.startup.wait.timeout=2"));
        assertEquals("Not all 2 DB cluster members have started up", e.getMessage());
    }

    MockEnvironment environment() {
        // Minimal settings for getLocalNode: with data path dir and log basename n, the binlog
        // index is dir/n-bin.index and master.info sits at dir/master.info.
        return new MockEnvironment()
            .withProperty("studio.db.cluster.nodes.local.address", "127.0.0.1")
            .withProperty("studio.db.cluster.serverId", "1")
            .withProperty("studio.db.cluster.log.baseName", "n")
            .withProperty("studio.db.dataPath", dir.toString())
            .withProperty("studio.db.cluster.primaryReplica.masterInfo.filePath", dir.resolve("master.info").toString());
    }

    @Test
    void oldestOfTwoPrimariesStaysPrimary() throws Exception {
        // A non-empty binlog index marks the local node as primary.
        Files.writeString(dir.resolve("n-bin.index"), "./n-bin.000001\n");
        // A single Hazelcast member holds the map and also serves the service, so both see the
        // same entries.
        HazelcastInstance hazelcast = Hazelcast.newHazelcastInstance(new ClasspathYamlConfig("db-cluster-hazelcast.yaml"));
        try {
            IMap<String, DbPrimaryReplicaClusterMember> members = hazelcast.getMap("dbCluster/studio/members");
            DbPrimaryReplicaClusterMember other = new DbPrimaryReplicaClusterMember("127.0.0.2", "m", 2, "m", "3307");
            other.setPrimary(true);
            // The other primary gets the largest possible timestamp, so any member stamped with
            // the clock counts as older than it.
            other.startTimestamp = Long.MAX_VALUE;
            members.put(other.getAddress(), other);
            DbPrimaryReplicaClusterSynchronizationServiceImpl service = new DbPrimaryReplicaClusterSynchronizationServiceImpl();
            service.setStudioConfiguration(new StudioConfigurationImpl(environment()
                .withProperty("studio.db.cluster.name", "studio")
                .withProperty("studio.db.cluster.nodes.count", "2")
                .withProperty("studio.db.cluster.nodes.startup.wait.timeout", "10")
                .withProperty("studio.db.cluster.nodes.status.report.period", "1")
                .withProperty("studio.db.cluster.nodes.status.report.ttl", "10")));
            service.setHazelcastInstance(hazelcast);
            // No Spring context runs here, so afterPropertiesSet and destroy are called by hand
            // around synchronizeStartup.
            service.afterPropertiesSet();
            List<StartupMode> modes = new ArrayList<>();
            // The callback only records the chosen mode; no DB is started.
            service.synchronizeStartup(config -> modes.add(config.getMode()));
            service.destroy();

            assertEquals(List.of(StartupMode.PRIMARY), modes);
            // The local node is stored under its configured address, 127.0.0.1.
            assertTrue(members.get("127.0.0.1").isPrimary());
            assertFalse(members.get("127.0.0.1").isReplica());
        } finally {
            hazelcast.shutdown();
        }
    }

    @Test
    void rolesFollowTheNodeFiles() throws Exception {
        StudioConfiguration configuration = new StudioConfigurationImpl(environment());
        // getLocalNode reads only settings and files, so Hazelcast can be null here.
        StudioPrimaryReplicaUtils utils = new StudioPrimaryReplicaUtils(configuration, null);
        DbPrimaryReplicaClusterSynchronizationServiceImpl service = new DbPrimaryReplicaClusterSynchronizationServiceImpl();
        service.setStudioConfiguration(configuration);

        // An empty line does not count, so neither role is set.
        Files.writeString(dir.resolve("n-bin.index"), "\n");
        assertRole(service, utils, false, false);
        Files.writeString(dir.resolve("n-bin.index"), "./n-bin.000001\n");
        assertRole(service, utils, true, false);
        // A master.info file marks a replica even though the binlog index still names a file.
        Files.writeString(dir.resolve("master.info"), "33\nn-bin.000001\n4\n127.0.0.2\nrepl\npw\n33306\n");
        assertRole(service, utils, false, true);
    }

    static void assertRole(DbPrimaryReplicaClusterSynchronizationServiceImpl service, StudioPrimaryReplicaUtils utils,
                           boolean primary, boolean replica) throws Exception {
        // A fresh member is made each time, since retrievePrimaryReplicaStatus sets the flags on
        // service.localNode; the service and utils readings of the same files must agree.
        service.localNode = new DbPrimaryReplicaClusterMember("127.0.0.1", "n", 1, "n", "3306");
        service.retrievePrimaryReplicaStatus();
        DbPrimaryReplicaClusterMember localNode = utils.getLocalNode();
        assertEquals(primary, service.localNode.isPrimary());
        assertEquals(replica, service.localNode.isReplica());
        assertEquals(primary, localNode.isPrimary());
        assertEquals(replica, localNode.isReplica());
    }

}
