package org.norvadex.studio.api.v2.dal.cluster;

import java.util.function.Consumer;

import org.norvadex.studio.api.v2.exception.DbClusterStartupException;

/**
 * Coordinates the start of the local DB node with the other members of its DB cluster.
 */
public interface DbPrimaryReplicaClusterSynchronizationService {

    /**
     * Chooses the local node's role and calls the callback to start the local DB in that role.
     */
    void synchronizeStartup(Consumer<PrimaryReplicaMemberStartupConfig> startupCallback) throws DbClusterStartupException;

    /**
     * Puts the running local DB into the mode of its chosen role.
     */
    void turnOnCorrectRunningMode() throws DbClusterStartupException;

}
