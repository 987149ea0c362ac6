/*
 * Holds a member's address and a status string, and is serializable so the value can travel
 * through Hazelcast.
 */
package org.norvadex.studio.impl.v2.dal.cluster;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member of a DB cluster as stored in the Hazelcast map "dbCluster/&lt;name&gt;/members", keyed
 * by its address.
 */
public class DbClusterMember implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String address;
    protected String status;

    public DbClusterMember(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        // Only the address counts: the status and any subclass fields are ignored, and the
        // instanceof test lets a subclass instance equal a base instance with the same address.
        return o instanceof DbClusterMember && Objects.equals(address, ((DbClusterMember) o).address);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the address; a null address hashes to 0.
        return Objects.hashCode(address);
    }

}
