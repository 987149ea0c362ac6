/*
 * Holds a cluster member's full record. Its identity is fixed at construction (name, server ID,
 * log basename, port and start time), while setters update the role flags and the replication
 * progress. toString prints every field by reflection.
 */
package org.norvadex.studio.impl.v2.dal.cluster;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A member of a primary/replica DB cluster. The map is queried on the attributes "primary",
 * "replica" and "status".
 */
public class DbPrimaryReplicaClusterMember extends DbClusterMember {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected long serverId;
    protected String logBasename;
    protected String port;
    /**
     * Taken from the clock when the object is built, so a member created earlier has the smaller
     * value.
     */
    protected long startTimestamp = System.currentTimeMillis();
    /**
     * Both primary and replica start false; getLocalNode in StudioPrimaryReplicaUtils sets them
     * from the node's files and never sets both to true.
     */
    protected boolean primary;
    protected boolean replica;
    /**
     * The binary log file and position, filled through setters; they are null and zero until set.
     */
    protected String primaryFile;
    protected long primaryPosition;
    /**
     * Replication thread states and lag. checkIfLocalNodeIsLeastSecondsBehindMaster compares
     * getSlaveSecondsBehindMaster across members, and a member never given a value counts as 0.
     */
    protected String slaveIORunning;
    protected String slaveSQLRunning;
    protected long slaveSecondsBehindMaster;
    protected String replicaPrimaryHost;
    protected String replicaPrimaryPort;

    /**
     * The status is left null here, and the DbClusterMember constructor stores the address.
     */
    public DbPrimaryReplicaClusterMember(String address, String name, long serverId, String logBasename, String port) {
        super(address);
        this.name = name;
        this.serverId = serverId;
        this.logBasename = logBasename;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public long getServerId() {
        return serverId;
    }

    public String getLogBasename() {
        return logBasename;
    }

    public String getPort() {
        return port;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isReplica() {
        return replica;
    }

    public void setReplica(boolean replica) {
        this.replica = replica;
    }

    public String getPrimaryFile() {
        return primaryFile;
    }

    public void setPrimaryFile(String primaryFile) {
        this.primaryFile = primaryFile;
    }

    public long getPrimaryPosition() {
        return primaryPosition;
    }

    public void setPrimaryPosition(long primaryPosition) {
        this.primaryPosition = primaryPosition;
    }

    public void setSlaveIORunning(String slaveIORunning) {
        this.slaveIORunning = slaveIORunning;
    }

    public void setSlaveSQLRunning(String slaveSQLRunning) {
        this.slaveSQLRunning = slaveSQLRunning;
    }

    public long getSlaveSecondsBehindMaster() {
        return slaveSecondsBehindMaster;
    }

    public void setSlaveSecondsBehindMaster(long slaveSecondsBehindMaster) {
        this.slaveSecondsBehindMaster = slaveSecondsBehindMaster;
    }

    public void setReplicaPrimaryHost(String replicaPrimaryHost) {
        this.replicaPrimaryHost = replicaPrimaryHost;
    }

    public void setReplicaPrimaryPort(String replicaPrimaryPort) {
        this.replicaPrimaryPort = replicaPrimaryPort;
    }

    @Override
    public String toString() {
        // Uses the short class-name prefix style; every field appears in the output, including the
        // inherited address and status.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
