/*
 * Checks that the arbiter application reads the active members of a DB cluster from Hazelcast and
 * runs the configured garbd binary with them, and that startup fails when no member is active in
 * time. The first test plays a DB node: its own Hazelcast member fills the map
 * "dbCluster/c1/members" with two Active members, and a shell script at the binary path records
 * the arguments it gets. The second test points at cluster c2, which has no members at all.
 */
package org.garvazo.studioarbiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.config.ClasspathYamlConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvadex.studio.impl.v2.dal.cluster.DbClusterMember;
import org.norvadex.studio.impl.v2.dal.cluster.DbPrimaryReplicaClusterMember;
import org.springframework.boot.SpringApplication;

class StudioArbiterServiceTest {

    @TempDir
    Path dir;

    @Test
    void runsGarbdWithTheActiveMembersOfTheCluster() throws Exception {
        // Another Hazelcast member writes the members the way the DB nodes do.
        HazelcastInstance dbNode = Hazelcast.newHazelcastInstance(new ClasspathYamlConfig("db-cluster-hazelcast.yaml"));
        try {
            // The map name is built from the cluster name c1 passed below, and each entry is keyed
            // by the member's address.
            IMap<String, DbClusterMember> members = dbNode.getMap("dbCluster/c1/members");
            for (String address : List.of("127.0.0.1", "127.0.0.2")) {
                DbPrimaryReplicaClusterMember member = new DbPrimaryReplicaClusterMember(address, address, 1, "n", "3306");
                member.setStatus("Active");
                members.put(address, member);
            }
            Path garbd = dir.resolve("garbd");
            // printf '%s\n' writes each argument on its own line, so the args file holds exactly
            // one line per argument.
            Files.writeString(garbd, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + dir.resolve("args") + "\n");
            garbd.toFile().setExecutable(true);

            SpringApplication.run(StudioArbiterApplication.class, "--studio.arbiter.binaryPath=" + garbd,
                "--studio.arbiter.clusterName=c1").close();

            List<String> args = Files.readAllLines(dir.resolve("args"));
            assertEquals(3, args.size());
            assertEquals("--group=c1", args.get(0));
            // The member order inside the gcomm address is not fixed, so both orders pass, and the
            // actual value becomes the failure message.
            assertTrue(Set.of("--address=gcomm://127.0.0.1,127.0.0.2", "--address=gcomm://127.0.0.2,127.0.0.1")
                .contains(args.get(1)), args.get(1));
            assertEquals("--log=./logs/studio-arbiter.log", args.get(2));
        } finally {
            dbNode.shutdown();
        }
    }

    @Test
    void failsWhenNoMemberIsActiveInTime() {
        // Nothing is written at the binary path here, and the startup check runs with an interval
        // and a timeout of 1.
        Exception e = assertThrows(IllegalStateException.class, () -> SpringApplication.run(
            StudioArbiterApplication.class, "--studio.arbiter.binaryPath=" + dir.resolve("garbd"),
            "--studio.arbiter.clusterName=c2", "--studio.arbiter.startupCheckInterval=1",
            "--studio.arbiter.startupCheckTimeout=1"));
        assertEquals("Cluster did not start in time", e.getMessage());
    }

}
