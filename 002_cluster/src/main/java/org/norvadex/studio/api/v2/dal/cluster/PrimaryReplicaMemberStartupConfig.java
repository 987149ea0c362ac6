/*
 * Holds the settings a startup callback reads to start a cluster member's local DB; the
 * constructor fixes all of them except the mode, which is set afterwards.
 */
package org.norvadex.studio.api.v2.dal.cluster;

/**
 * What the startup callback needs to start the local DB of a cluster member.
 */
public class PrimaryReplicaMemberStartupConfig {

    /**
     * The two roles a member can be started in.
     */
    public enum StartupMode {
        PRIMARY, REPLICA
    }

    protected String clusterName;
    protected String address;
    protected String name;
    /**
     * Passed to mariadbd as its server ID.
     */
    protected long serverId;
    protected String logBasename;
    /**
     * Null until setMode is called, since the constructor does not take it.
     */
    protected StartupMode mode;

    public PrimaryReplicaMemberStartupConfig(String clusterName, String address, String name, long serverId,
                                             String logBasename) {
        this.clusterName = clusterName;
        this.address = address;
        this.name = name;
        this.serverId = serverId;
        this.logBasename = logBasename;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getAddress() {
        return address;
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

    public StartupMode getMode() {
        return mode;
    }

    public void setMode(StartupMode mode) {
        this.mode = mode;
    }

}
