package org.norvadex.studio.impl.v2.service.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.norvadex.studio.api.v2.utils.StudioConfiguration;
import org.norvadex.studio.impl.v2.dal.cluster.DbClusterMember;
import org.norvadex.studio.impl.v2.dal.cluster.DbPrimaryReplicaClusterMember;

/**
 * Reads the local DB cluster node from the settings and its files, and compares it with the other
 * members.
 */
public class StudioPrimaryReplicaUtils {

    protected StudioConfiguration studioConfiguration;
    protected HazelcastInstance hazelcastInstance;

    public StudioPrimaryReplicaUtils(StudioConfiguration studioConfiguration, HazelcastInstance hazelcastInstance) {
        this.studioConfiguration = studioConfiguration;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * A new member for this node. A master info file marks it as a replica; otherwise a non-empty
     * binlog index marks it as primary.
     */
    public DbPrimaryReplicaClusterMember getLocalNode() throws IOException {
        DbPrimaryReplicaClusterMember localNode = new DbPrimaryReplicaClusterMember(
            studioConfiguration.getProperty("studio.db.cluster.nodes.local.address"),
            studioConfiguration.getProperty("studio.db.cluster.nodes.local.name"),
            studioConfiguration.getProperty("studio.db.cluster.serverId", Long.class),
            studioConfiguration.getProperty("studio.db.cluster.log.baseName"),
            studioConfiguration.getProperty("studio.db.port"));
        Path binlogIndexPath = Paths.get(String.format("%s/%s-bin.index",
            studioConfiguration.getProperty("studio.db.dataPath"), localNode.getLogBasename()));
        boolean replica = Files.exists(
            Paths.get(studioConfiguration.getProperty("studio.db.cluster.primaryReplica.masterInfo.filePath")));
        localNode.setReplica(replica);
        localNode.setPrimary(!replica && Files.exists(binlogIndexPath)
            && Files.readAllLines(binlogIndexPath).stream().anyMatch(StringUtils::isNotEmpty));
        return localNode;
    }

    /**
     * With no members, or on equal lags, the local node or the first member in iteration order wins.
     */
    public boolean checkIfLocalNodeIsLeastSecondsBehindMaster() {
        String localAddress = studioConfiguration.getProperty("studio.db.cluster.nodes.local.address");
        IMap<String, DbPrimaryReplicaClusterMember> members = hazelcastInstance.getMap(
            String.format("dbCluster/%s/members", studioConfiguration.getProperty("studio.db.cluster.name")));
        return members.values()
            .stream()
            .min(Comparator.comparingLong(DbPrimaryReplicaClusterMember::getSlaveSecondsBehindMaster))
            .map(DbClusterMember::getAddress)
            .orElse(localAddress)
            .equals(localAddress);
    }

}
