/*
 * Turns the local DB into a primary or a replica by running SQL, opening a fresh JDBC connection
 * for each statement. Primary mode creates the replication user, grants it replication, and then
 * disables read_only; replica mode enables read_only.
 */
package org.norvadex.studio.impl.v2.service.cluster;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.norvadex.commons.crypto.CryptoException;
import org.norvadex.studio.api.v1.exception.ServiceLayerException;
import org.norvadex.studio.api.v2.utils.StudioConfiguration;

/**
 * Sets the running mode of the local DB node, on the JDBC URL studio.db.initializer.url.
 */
public class StudioPrimaryReplicaManagementServiceImpl {

    protected StudioConfiguration studioConfiguration;

    public StudioPrimaryReplicaManagementServiceImpl(StudioConfiguration studioConfiguration) {
        this.studioConfiguration = studioConfiguration;
    }

    /**
     * The replicas connect with the replication user, so it must exist before the primary reports
     * itself Active.
     */
    public void turnOnPrimaryMode() throws CryptoException, ServiceLayerException {
        String user = studioConfiguration.getProperty("studio.db.cluster.replicationUser");
        try {
            // The user name and password are bound as parameters. IF NOT EXISTS leaves an existing
            // user, and its password, untouched on later runs.
            execute("CREATE USER IF NOT EXISTS ?@'%' IDENTIFIED BY ?", user,
                studioConfiguration.getProperty("studio.db.cluster.replicationPassword"));
            execute("GRANT REPLICATION SLAVE ON *.* TO ?@'%'", user);
            // Comes last, so writes open only after the replication user exists.
            execute("SET GLOBAL read_only = OFF");
        } catch (SQLException e) {
            throw new ServiceLayerException("Error while turning on primary mode of the local DB", e);
        }
    }

    public void turnOnReplicaMode() throws CryptoException {
        try {
            execute("SET GLOBAL read_only = ON");
        } catch (SQLException e) {
            // Unlike primary mode, a failure here is unchecked.
            throw new IllegalStateException("Error while turning on replica mode of the local DB", e);
        }
    }

    /**
     * Binds the values in order to parameters 1..n; for example, the GRANT call binds the user to
     * parameter 1. Each call opens and closes its own connection.
     */
    protected void execute(String sql, String... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(studioConfiguration.getProperty("studio.db.initializer.url"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.execute();
        }
    }

}
