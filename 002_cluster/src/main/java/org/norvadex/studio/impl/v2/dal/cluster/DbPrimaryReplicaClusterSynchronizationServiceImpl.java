/*
 * Coordinates the startup of the local database node in a primary/replica cluster through shared
 * Hazelcast maps, deciding whether it starts as primary or replica and running SQL scripts that
 * set up replication. synchronizeStartup reads replication files on disk to learn the node's
 * previous role, publishes the node's state into a members map with a TTL, waits for peers, then
 * picks a branch that starts the database through a callback and may run an initialize, promote,
 * demote or change-primary script over a shared JDBC connection. After startup a single-thread
 * scheduled StatusReporter queries replication status over that same connection and republishes
 * the entry. A context refresh flips appReady, which those status queries need before reporting a
 * node as Active. afterPropertiesSet must run before synchronizeStartup because it creates the
 * executor, and destroy stops the executor and closes the statement before the connection.
 */
package org.norvadex.studio.impl.v2.dal.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicates;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.norvadex.commons.crypto.CryptoException;
import org.norvadex.studio.api.v1.exception.ServiceLayerException;
import org.norvadex.studio.api.v2.dal.cluster.DbPrimaryReplicaClusterSynchronizationService;
import org.norvadex.studio.api.v2.dal.cluster.PrimaryReplicaMemberStartupConfig;
import org.norvadex.studio.api.v2.exception.DbClusterStartupException;
import org.norvadex.studio.api.v2.utils.StudioConfiguration;
import org.norvadex.studio.impl.v2.service.cluster.StudioPrimaryReplicaManagementServiceImpl;
import org.norvadex.studio.impl.v2.service.cluster.StudioPrimaryReplicaUtils;
import org.norvadex.studio.impl.v2.utils.spring.event.StartClusterSetupEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * Spring lifecycle hooks divide the work: afterPropertiesSet creates the reporter executor,
 * destroy releases it, the injected application context identifies this bean's own refresh event,
 * and a StartClusterSetupEvent switches Studio into the mode that matches the chosen role.
 */
public class DbPrimaryReplicaClusterSynchronizationServiceImpl implements DbPrimaryReplicaClusterSynchronizationService,
    InitializingBean, DisposableBean, ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(DbPrimaryReplicaClusterSynchronizationServiceImpl.class);

    /**
     * Filled with the data path and log base name; for example a data path /var/db and base name
     * node1 give /var/db/node1-bin.index.
     */
    protected static final String PRIMARY_BINLOG_INDEX_FILE_PATH_FORMAT = "%s/%s-bin.index";

    /**
     * Placeholder tokens in the SQL scripts; String.replace swaps every literal occurrence before
     * the script runs, so each token may appear any number of times.
     */
    private static final String PRIMARY_HOST = "@primary_host";
    private static final String PRIMARY_PORT = "@primary_port";
    private static final String PRIMARY_LOG_FILE = "@primary_log_file";
    private static final String PRIMARY_LOG_POS = "@primary_log_pos";
    private static final String CRAFTER_REPLICATION_USER = "@crafter_replication_user";
    private static final String CRAFTER_REPLICATION_PASSWORD = "@crafter_replication_password";

    /**
     * Queries and result columns used both while waiting for the replica to sync and by the
     * periodic status query; column names must match what the database returns.
     */
    protected static final String SHOW_PRIMARY_STATUS_DB_QUERY = "show master status";
    protected static final String SHOW_REPLICA_STATUS_DB_QUERY = "show slave status";
    protected static final String MASTER_FILE = "File";
    protected static final String MASTER_POSITION = "Position";
    protected static final String SLAVE_IO_RUNNING_COLUMN = "Slave_IO_Running";
    protected static final String SLAVE_SQL_RUNNING_COLUMN = "Slave_SQL_Running";
    protected static final String SECONDS_BEHIND_MASTER_COLUMN = "Seconds_Behind_Master";
    protected static final String MASTER_HOST = "Master_Host";
    protected static final String MASTER_PORT = "Master_Port";

    /**
     * Compared case-insensitively against the replication thread columns.
     */
    private static final String YES = "Yes";

    /**
     * Used as Hazelcast predicate attribute names for a member's primary and replica flags;
     * REPLICA is also upper-cased into log messages.
     */
    private static final String PRIMARY = "primary";
    private static final String REPLICA = "replica";

    protected ApplicationContext applicationContext;
    protected StudioConfiguration studioConfiguration;
    protected HazelcastInstance hazelcastInstance;

    protected String delimiter;
    /**
     * Milliseconds between replication checks in waitForLocalReplicaToSync; the default 30000
     * means one check every 30 seconds.
     */
    protected int replicaReadyWaitInterval = 30000;

    /**
     * Volatile because the refresh-event thread writes it while the reporter thread reads it when
     * choosing the status.
     */
    protected volatile boolean appReady;
    /**
     * Both maps are looked up in synchronizeStartup and stay null before it; clusterInfo holds the
     * primaryStarted claim and the members map is keyed by node address.
     */
    protected IMap<String, Object> clusterInfo;
    protected IMap<String, DbPrimaryReplicaClusterMember> currentClusterMembers;
    /**
     * Mutated as the role is decided and republished on every report; the reporter replaces it
     * with the object from studioPrimaryReplicaUtils on each run.
     */
    protected DbPrimaryReplicaClusterMember localNode;
    protected PrimaryReplicaMemberStartupConfig localStartupConfig;
    /**
     * Opened lazily by initConnection and shared by the scripts, the sync wait and the reporter;
     * set back to null on close so the next use reopens it.
     */
    protected Connection connection;
    protected PreparedStatement statusQueryStmt;
    protected ScheduledExecutorService periodicStatusReporterExecutor;
    protected StudioPrimaryReplicaManagementServiceImpl studioPrimaryReplicaManagementService;
    protected StudioPrimaryReplicaUtils studioPrimaryReplicaUtils;

    public String getClusterName() {
        return studioConfiguration.getProperty("studio.db.cluster.name");
    }

    public String getHazelcastClusterNamePrefix() {
        // A cluster name main gives the prefix dbCluster/main/, so the maps are
        // dbCluster/main/info and dbCluster/main/members.
        return String.format("dbCluster/%s/", getClusterName());
    }

    public int getClusterMemberCount() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.count", Integer.class);
    }

    public String getLocalNodeAddress() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.local.address");
    }

    public String getLocalNodeName() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.local.name");
    }

    public long getServerId() {
        return studioConfiguration.getProperty("studio.db.cluster.serverId", Long.class);
    }

    public String getLogBasename() {
        return studioConfiguration.getProperty("studio.db.cluster.log.baseName");
    }

    public long getStatusReportingPeriodSecs() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.status.report.period", Long.class);
    }

    /**
     * TTL applied on every put of the local entry; a node that stops reporting drops out of the
     * members map once this many seconds pass.
     */
    public long getStatusReportTtlSecs() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.status.report.ttl", Long.class);
    }

    /**
     * These timeouts are in seconds and are converted to milliseconds inside waitForCondition.
     */
    public long getWaitForInitialReportsTimeoutSecs() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.startup.wait.timeout", Long.class);
    }

    public long getWaitForClusterBootstrapTimeoutSecs() {
        return studioConfiguration.getProperty("studio.db.cluster.bootstrap.wait.timeout", Long.class);
    }

    public long getWaitForLocalNodeToBeSyncedTimeoutSecs() {
        return studioConfiguration.getProperty("studio.db.cluster.nodes.local.synced.wait.timeout", Long.class);
    }

    /**
     * The mere presence of this file marks the local node as a former replica in
     * retrievePrimaryReplicaStatus.
     */
    public Path getPrimaryReplicaMasterInfoFilePath() {
        return Paths.get(studioConfiguration.getProperty("studio.db.cluster.primaryReplica.masterInfo.filePath"));
    }

    /**
     * When the master info file is absent, a non-empty line in this index marks the node as a
     * former primary.
     */
    public Path getPrimaryBinlogIndexFilePath() {
        return Paths.get(String.format(PRIMARY_BINLOG_INDEX_FILE_PATH_FORMAT,
            studioConfiguration.getProperty("studio.db.dataPath"),
            studioConfiguration.getProperty("studio.db.cluster.log.baseName")));
    }

    public String getDbBasePath() {
        return studioConfiguration.getProperty("studio.db.basePath");
    }

    public String getDbDataPath() {
        return studioConfiguration.getProperty("studio.db.dataPath");
    }

    public String getDbPort() {
        return studioConfiguration.getProperty("studio.db.port");
    }

    public String getDbSocket() {
        return studioConfiguration.getProperty("studio.db.socket");
    }

    /**
     * The script locations are classpath resource names, loaded through this class's class loader.
     */
    private String getInitializeReplicaScriptPath() {
        return studioConfiguration.getProperty("studio.db.initializer.initializeReplicaScriptLocation");
    }

    private String getPromoteReplicaToPrimaryScriptPath() {
        return studioConfiguration.getProperty("studio.db.initializer.promoteReplicaToPrimaryScriptLocation");
    }

    private String getDemotePrimaryToReplicaScriptPath() {
        return studioConfiguration.getProperty("studio.db.initializer.demotePrimaryToReplicaScriptLocation");
    }

    private String getChangePrimaryForReplicaScriptPath() {
        return studioConfiguration.getProperty("studio.db.initializer.changePrimaryForReplicaScriptLocation");
    }

    @Override
    public void afterPropertiesSet() {
        // A single thread keeps status reports from ever overlapping on the shared connection and
        // statement.
        periodicStatusReporterExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a running report, and the statement is closed before the
        // connection it was prepared on.
        periodicStatusReporterExecutor.shutdownNow();
        closeStatusQueryStatement();
        closeConnection();
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Nested contexts publish their own refresh events; only this bean's context marks the
        // application ready.
        if (event.getSource().equals(applicationContext)) {
            logger.info("Context refreshed. Status of DB cluster node will switch to '{}'",
                "Active");
            appReady = true;
        }
    }

    @Override
    public void synchronizeStartup(Consumer<PrimaryReplicaMemberStartupConfig> startupCallback) throws DbClusterStartupException {
        String clusterName = getClusterName();
        // Every node derives the same map names from the cluster name, which is how they see each
        // other's entries.
        clusterInfo = hazelcastInstance.getMap(getHazelcastClusterNamePrefix() + "info");
        currentClusterMembers = hazelcastInstance.getMap(getHazelcastClusterNamePrefix() + "members");

        localNode = new DbPrimaryReplicaClusterMember(getLocalNodeAddress(), getLocalNodeName(), getServerId(),
            getLogBasename(), getDbPort());
        localStartupConfig = new PrimaryReplicaMemberStartupConfig(clusterName, localNode.getAddress(),
            localNode.getName(), localNode.getServerId(), localNode.getLogBasename());

        try {
            // Must run before the first reportStatus so peers see the role recorded on disk; an
            // unreadable file aborts startup.
            retrievePrimaryReplicaStatus();
        } catch (IOException e) {
            throw new DbClusterStartupException("Error retrieving Primary/Replica status of the local node.", e);
        }



        logger.info("Synchronizing startup of node {} with DB cluster '{}'", localNode.getAddress(), clusterName);
        // The report comes first so nodes already waiting can count this one; the wait that
        // follows returns at once if any member is already Active.
        reportStatus();
        waitForInitialReports();

        logger.error("\n\n" + localNode.toString() + "\n\n" );

        // Includes the local entry when it was published with the primary flag, so two former
        // primaries give a size of two.
        Collection<DbPrimaryReplicaClusterMember> primaryMembers = getPrimaryMembers();
        if (localNode.isPrimary()) {
            // Several nodes claim to have been primary; the one with the oldest start timestamp
            // keeps the role and the others start as replicas and run the demote script against
            // it.
            if (CollectionUtils.isNotEmpty(primaryMembers) && primaryMembers.size() > 1) {
                if (checkIfLocalNodeHasOldestStartTimestamp()){
                    logger.debug("\n\nLocal node is primary\n\n");
                    logger.debug("Cluster node " + localNode.getName() + " is PRIMARY and cluster is already initialized.");
                    // startPrimary can still fall back to replica mode if another node has already
                    // claimed primaryStarted in clusterInfo.
                    startPrimary(startupCallback);
                    localNode.setPrimary(true);
                    localNode.setReplica(false);
                    reportStatus();
                } else {
                    waitForPrimaryToStart();
                    startReplica(startupCallback);
                    // Runs after the database has started in replica mode so the script can point
                    // it at the elected primary's binlog file and position.
                    demotePrimaryToReplica();
                    localNode.setPrimary(false);
                    localNode.setReplica(true);
                    reportStatus();
                }
            } else {
                logger.debug("\n\nLocal node is primary\n\n");
                logger.debug("Cluster node " + localNode.getName() + " is PRIMARY and cluster is already initialized.");
                startPrimary(startupCallback);
                reportStatus();
            }
        } else if (CollectionUtils.isNotEmpty(primaryMembers)) {
            waitForPrimaryToStart();
            logger.debug("\n\nLocal node is not primary and primary already exists\n\n");
            // Captured before starting so a node that was already a replica keeps its replication
            // setup and only a fresh node runs the initialize script.
            boolean isReplica = localNode.isReplica();
            startReplica(startupCallback);
            if (!isReplica) {
                logger.debug("\n\nLocal node is not replica so we need to initialize it as replica\n\n");
                logger.debug("Initializing  cluster node " + localNode.getName() + " as " + REPLICA.toUpperCase() + ".");
                initializeReplica();
            }
            localNode.setPrimary(false);
            localNode.setReplica(true);
            reportStatus();
            logger.debug("\n\nLocal node is replica\n\n");
            logger.debug("Cluster node " + localNode.getName() + " is initialized as " + REPLICA.toUpperCase() + ". Syncing with primary.");
            // Blocks until the replication threads run and report zero seconds behind; it has no
            // timeout.
            waitForLocalReplicaToSync();
            logger.debug("Cluster node " + localNode.getName() + " finished syncing with primary.");
        } else if (areAllNodesNew()) {
            logger.debug("\n\nAll nodes are new \n\n");
            if (checkIfLocalNodeHasOldestStartTimestamp()) {
                logger.debug("\n\nLocal node has the oldest startup timestamp. It will be primary\n\n");
                startPrimary(startupCallback);
                localNode.setPrimary(true);
                localNode.setReplica(false);
                reportStatus();
            } else {
                logger.debug("\n\nLocal node does not have the oldest timestamp. It will be replica\n\n");
                waitForPrimaryToStart();
                startReplica(startupCallback);
                initializeReplica();
                localNode.setPrimary(false);
                localNode.setReplica(true);
                reportStatus();
                waitForLocalReplicaToSync();
            }
        } else if (studioPrimaryReplicaUtils.checkIfLocalNodeIsLeastSecondsBehindMaster()) {
            logger.debug("\n\nPrimary does not exist\n\n");
            logger.debug("\n\nLocal node is closest to primary. It will be new primary.\n\n");
            startPrimary(startupCallback);
            // The promote script runs after the database has started in primary mode.
            promoteReplicaToPrimary();
            localNode.setPrimary(true);
            localNode.setReplica(false);
            reportStatus();
        } else {
            logger.debug("\n\nPrimary does not exist\n\n");
            logger.debug("\n\nLocal node is not closest to primary. It will be replica.\n\n");
            waitForPrimaryToStart();
            boolean isReplica = localNode.isReplica();
            startReplica(startupCallback);
            if (!isReplica) {
                logger.debug("\n\nLocal node is not replica so we need to initialize it as replica\n\n");
                initializeReplica();
            } else {
                logger.debug("\n\nLocal node is  replica so we don't need to initialize it as replica\n\n");
                changePrimaryForReplica();
            }
            localNode.setPrimary(false);
            localNode.setReplica(true);
            reportStatus();
            waitForLocalReplicaToSync();
        }

        // Periodic reporting starts only after every branch above has finished, with no initial
        // delay; if startup throws, it never starts.
        periodicStatusReporterExecutor.scheduleAtFixedRate(new StatusReporter(), 0, getStatusReportingPeriodSecs(), TimeUnit.SECONDS);
    }


    /**
     * Reads on-disk replication files to set the role flags before the first report. A non-empty
     * master info file must have at least seven lines: index 1 becomes the primary file, index 3
     * the primary host, index 6 the primary port and index 2 is parsed as a long into the
     * seconds-behind value, so a non-numeric value there throws NumberFormatException.
     */
    protected void retrievePrimaryReplicaStatus() throws IOException{
        Path masterInfoPath = getPrimaryReplicaMasterInfoFilePath();
        if (Files.exists(masterInfoPath)) {
            logger.debug("\n\nPath " + masterInfoPath.toString() + " exists\n\n");
            localNode.setReplica(true);
            localNode.setPrimary(false);
            List<String> lines = Files.readAllLines(masterInfoPath, StandardCharsets.UTF_8);
            // Lines 5 and 6 hold the replication user and password, so only the lines before them
            // are logged.
            lines.stream().limit(4).forEach(l -> logger.debug("\n\n" + l + "\n"));
            if (CollectionUtils.isNotEmpty(lines)) {
                localNode.setPrimaryFile(lines.get(1));
                localNode.setReplicaPrimaryHost(lines.get(3));
                localNode.setReplicaPrimaryPort(lines.get(6));
                localNode.setSlaveSecondsBehindMaster(Long.parseLong(lines.get(2)));
            } else {
                logger.debug("\n\nEMPTY FILE\n\n");
            }

        } else {
            Path primaryBinlogIndexPath = getPrimaryBinlogIndexFilePath();
            if (Files.exists(primaryBinlogIndexPath)) {
                logger.debug("\n\nPath " + primaryBinlogIndexPath.toString() + " exists\n\n");
                // Reducing with (first, second) -> second keeps the last non-empty line, which is
                // the newest binlog file listed in the index.
                String line = Files.readAllLines(primaryBinlogIndexPath).stream()
                    .filter(l -> StringUtils.isNotEmpty(l))
                    .reduce((first, second) -> second)
                    .orElse(null);
                logger.debug("\n\nLast line " + line + "\n\n");
                if (StringUtils.isNotEmpty(line)) {
                    localNode.setPrimary(true);
                    localNode.setReplica(false);
                    // getName drops the directory part, so ./node1-bin.000007 becomes
                    // node1-bin.000007.
                    localNode.setPrimaryFile(FilenameUtils.getName(line));
                }
            } else {
                // With neither file present, the role flags keep whatever the member was
                // constructed with.
                logger.debug("\n\nPath " + primaryBinlogIndexPath.toString() + " does not exist\n\n");
            }

        }
    }
    /**
     * putIfAbsent on the shared map is atomic, so when several nodes race only the first gets null
     * and starts as primary; every later caller sees that node's address and starts in replica
     * mode.
     */
    private void startPrimary(Consumer<PrimaryReplicaMemberStartupConfig> startupCallback)
        throws DbClusterStartupException {
        var previous = clusterInfo.putIfAbsent("primaryStarted", localNode.getAddress());
        if (previous == null) {
            logger.info("Local DB cluster node will start primary.");
            localStartupConfig.setMode(PrimaryReplicaMemberStartupConfig.StartupMode.PRIMARY);
            start(startupCallback);
        } else {
            localStartupConfig.setMode(PrimaryReplicaMemberStartupConfig.StartupMode.REPLICA);
            startPrimaryAsReplica(startupCallback);
        }
    }

    /**
     * Passes the shared startup config to the callback, which starts the database; any exception
     * becomes a DbClusterStartupException whose message follows the mode that was set.
     */
    protected void start(Consumer<PrimaryReplicaMemberStartupConfig> startupCallback)
        throws DbClusterStartupException {
        try {
            startupCallback.accept(localStartupConfig);
        } catch (Exception e) {
            if (localStartupConfig.getMode() == PrimaryReplicaMemberStartupConfig.StartupMode.PRIMARY) {
                throw new DbClusterStartupException(
                    "Error while starting primary node of DB cluster '" + getClusterName() + "'", e);
            } else {
                throw new DbClusterStartupException(
                    "Error while starting replica node of DB cluster '" + getClusterName() + "'", e);
            }
        }
    }

    /**
     * Runs the callback with the replica mode set by startPrimary and wraps failures the same way
     * start does.
     */
    protected void startPrimaryAsReplica(Consumer<PrimaryReplicaMemberStartupConfig> startupCallback)
        throws DbClusterStartupException {
        try {
            startupCallback.accept(localStartupConfig);
        } catch (Exception e) {
            if (localStartupConfig.getMode() == PrimaryReplicaMemberStartupConfig.StartupMode.PRIMARY) {
                throw new DbClusterStartupException(
                    "Error while starting primary node of DB cluster '" + getClusterName() + "'", e);
            } else {
                throw new DbClusterStartupException(
                    "Error while starting replica node of DB cluster '" + getClusterName() + "'", e);
            }
        }
    }

    /**
     * The mode must be set before start so the callback and the error message both see REPLICA.
     */
    private void startReplica(Consumer<PrimaryReplicaMemberStartupConfig> startupCallback) throws DbClusterStartupException {
        localStartupConfig.setMode(PrimaryReplicaMemberStartupConfig.StartupMode.REPLICA);
        start(startupCallback);
    }

    /**
     * Uses getPrimaryNode as the replication source, loads the script from the classpath,
     * substitutes the primary host and port and the replication credentials, then runs it.
     * stopOnError makes the first failing statement abort the run with an exception that is
     * wrapped here.
     */
    private void initializeReplica() throws DbClusterStartupException {
        try {
            DbPrimaryReplicaClusterMember primary = getPrimaryNode();
            logger.debug("Primary " + (Objects.isNull(primary) ? " NULL!!" : primary));
            initConnection();
            String initializeReplicaScriptPath = getInitializeReplicaScriptPath();
            logger.info("Initialize replica DB cluster node from script " + initializeReplicaScriptPath);
            ScriptRunner sr = new ScriptRunner(connection);
            sr.setDelimiter(delimiter);
            sr.setStopOnError(true);
            // With no log writer, ScriptRunner does not echo the statements, which hold the
            // substituted password.
            sr.setLogWriter(null);
            String scriptContent = IOUtils.resourceToString(initializeReplicaScriptPath, StandardCharsets.UTF_8,
                this.getClass().getClassLoader());
            Reader reader = new StringReader(
                scriptContent
                    .replace(PRIMARY_HOST, primary.getAddress())
                    .replace(PRIMARY_PORT, primary.getPort())
                    .replace(CRAFTER_REPLICATION_USER, studioConfiguration.getProperty("studio.db.cluster.replicationUser"))
                    .replace(CRAFTER_REPLICATION_PASSWORD, studioConfiguration.getProperty("studio.db.cluster.replicationPassword"))
            );
            sr.runScript(reader);
        } catch (IOException e) {
            throw new DbClusterStartupException("Error while reading initialize replica script", e);
        } catch (RuntimeSqlException | SQLException e) {
            throw new DbClusterStartupException("Error while running initialize replica script", e);
        }
    }

    /**
     * Runs the promote script over the shared connection without any placeholder substitution.
     */
    private void promoteReplicaToPrimary() throws DbClusterStartupException {
        try {
            initConnection();
            String promoteReplicaToPrimaryScriptPath = getPromoteReplicaToPrimaryScriptPath();
            logger.info("Promote replica DB cluster node to primary from script " + promoteReplicaToPrimaryScriptPath);
            ScriptRunner sr = new ScriptRunner(connection);
            sr.setDelimiter(delimiter);
            sr.setStopOnError(true);
            sr.setLogWriter(null);
            String scriptContent = IOUtils.resourceToString(promoteReplicaToPrimaryScriptPath, StandardCharsets.UTF_8,
                this.getClass().getClassLoader());
            Reader reader = new StringReader(scriptContent);
            sr.runScript(reader);
        } catch (IOException e) {
            throw new DbClusterStartupException("Error while reading promote replica to primary script", e);
        }catch (RuntimeSqlException | SQLException e) {
            throw new DbClusterStartupException("Error while reading promote replica to primary script", e);
        }
    }

    /**
     * Besides host, port and credentials, substitutes the primary's binlog file and position so
     * replication starts from that point in the elected primary's log.
     */
    private void demotePrimaryToReplica() throws DbClusterStartupException {
        try {
            DbPrimaryReplicaClusterMember primary = getPrimaryNode();
            logger.debug("Primary " + (Objects.isNull(primary) ? " NULL!!" : primary));
            initConnection();
            String demotePrimaryToReplicaScriptPath = getDemotePrimaryToReplicaScriptPath();
            logger.info("Demote primary to replica DB cluster node from script " + demotePrimaryToReplicaScriptPath);
            ScriptRunner sr = new ScriptRunner(connection);
            sr.setDelimiter(delimiter);
            sr.setStopOnError(true);
            sr.setLogWriter(null);
            String scriptContent = IOUtils.resourceToString(demotePrimaryToReplicaScriptPath, StandardCharsets.UTF_8,
                this.getClass().getClassLoader());
            Reader reader = new StringReader(
                scriptContent
                    .replace(PRIMARY_HOST, primary.getAddress())
                    .replace(PRIMARY_PORT, primary.getPort())
                    .replace(PRIMARY_LOG_FILE, primary.getPrimaryFile())
                    .replace(PRIMARY_LOG_POS, Long.toString(primary.getPrimaryPosition()))
                    .replace(CRAFTER_REPLICATION_USER, studioConfiguration.getProperty("studio.db.cluster.replicationUser"))
                    .replace(CRAFTER_REPLICATION_PASSWORD, studioConfiguration.getProperty("studio.db.cluster.replicationPassword"))
            );
            sr.runScript(reader);
        } catch (IOException e) {
            throw new DbClusterStartupException("Error while reading demote primary to replica script", e);
        } catch (RuntimeSqlException | SQLException e) {
            throw new DbClusterStartupException("Error while running demote primary to replica script", e);
        }
    }

    /**
     * Repoints an existing replica at the current primary using the same substitutions as the
     * demote script, including binlog file and position.
     */
    private void changePrimaryForReplica() throws DbClusterStartupException {
        try {
            DbPrimaryReplicaClusterMember primary = getPrimaryNode();
            logger.debug("Primary " + (Objects.isNull(primary) ? " NULL!!" : primary));
            initConnection();
            String changePrimaryForReplicaScriptPath = getChangePrimaryForReplicaScriptPath();
            logger.info("Change primary for replica DB cluster node from script " + changePrimaryForReplicaScriptPath);
            ScriptRunner sr = new ScriptRunner(connection);
            sr.setDelimiter(delimiter);
            sr.setStopOnError(true);
            sr.setLogWriter(null);
            String scriptContent = IOUtils.resourceToString(changePrimaryForReplicaScriptPath, StandardCharsets.UTF_8,
                this.getClass().getClassLoader());
            Reader reader = new StringReader(
                scriptContent
                    .replace(PRIMARY_HOST, primary.getAddress())
                    .replace(PRIMARY_PORT, primary.getPort())
                    .replace(PRIMARY_LOG_FILE, primary.getPrimaryFile())
                    .replace(PRIMARY_LOG_POS, Long.toString(primary.getPrimaryPosition()))
                    .replace(CRAFTER_REPLICATION_USER, studioConfiguration.getProperty("studio.db.cluster.replicationUser"))
                    .replace(CRAFTER_REPLICATION_PASSWORD, studioConfiguration.getProperty("studio.db.cluster.replicationPassword"))
            );
            sr.runScript(reader);
        } catch (IOException e) {
            throw new DbClusterStartupException("Error while reading change primary for replica script", e);
        } catch (RuntimeSqlException | SQLException e) {
            throw new DbClusterStartupException("Error while running change primary for replica script", e);
        }
    }
    /**
     * Waits until any member reports Active, not specifically the primary, and throws on timeout;
     * the returned members are not used by the callers in this class.
     */
    protected Collection<DbPrimaryReplicaClusterMember> waitForPrimaryToStart() throws DbClusterStartupException {
        boolean success = waitForCondition(getWaitForClusterBootstrapTimeoutSecs(),
            () -> "primary to start",
            () -> CollectionUtils.isNotEmpty(getActiveClusterMembers()));
        if (success) {
            logger.info("primary started");
            return getActiveClusterMembers();
        } else {
            throw new DbClusterStartupException("Timeout while waiting for primary to start");
        }
    }

    /**
     * Loops on the replica status query until both replication threads report Yes and the lag is
     * zero. getInt returns 0 for a SQL NULL, so a NULL lag alone does not block, but both Yes
     * checks still must pass. An empty result means the node is not replicating and fails at once.
     */
    protected void waitForLocalReplicaToSync() throws DbClusterStartupException {
        boolean isReplicaReady = false;
        try {
            initConnection();
            try (Statement statement = connection.createStatement()) {
                while (!isReplicaReady) {
                    logger.debug("Check if replica is ready");
                    ResultSet rs = statement.executeQuery(SHOW_REPLICA_STATUS_DB_QUERY);
                    if (rs.next()) {
                        String ioRunningStatus = rs.getString(SLAVE_IO_RUNNING_COLUMN);
                        String sqlRunning = rs.getString(SLAVE_SQL_RUNNING_COLUMN);
                        int secondsBehindMaster = rs.getInt(SECONDS_BEHIND_MASTER_COLUMN);
                        isReplicaReady = StringUtils.equalsIgnoreCase(YES, ioRunningStatus)
                            && StringUtils.equalsIgnoreCase(YES, sqlRunning)
                            && secondsBehindMaster == 0;
                        if (!isReplicaReady) {
                            // Refreshes the local entry's TTL between checks so a long sync does
                            // not make the node drop out of the members map.
                            reportStatus();
                            try {
                                Thread.sleep(replicaReadyWaitInterval);
                            } catch (InterruptedException e) {
                                // An interruption is only logged and the loop keeps polling.
                                logger.debug("Interrupted waiting for replica to be ready", e);
                            }
                        }
                    } else {
                        throw new DbClusterStartupException(
                            "Error while waiting for local DB cluster replica to sync with the primary");
                    }
                }
            }
        } catch (SQLException e) {
            throw new DbClusterStartupException(
                "Error while waiting for local DB cluster replica to sync with the primary", e);
        }
    }

    /**
     * Only a cluster with no Active member waits until at least the configured number of entries
     * exist; a node joining a running cluster skips the wait.
     */
    protected void waitForInitialReports() throws DbClusterStartupException {
        Collection<DbPrimaryReplicaClusterMember> activeMembers = getActiveClusterMembers();
        if (CollectionUtils.isEmpty(activeMembers)) {
            int memberCount = getClusterMemberCount();
            boolean success = waitForCondition(getWaitForInitialReportsTimeoutSecs(),
                () -> "initial report of all " + memberCount + " DB cluster members",
                () -> currentClusterMembers.size() >= memberCount);
            if (success) {
                logger.info("All " + memberCount + " DB cluster members have started up");
            } else {
                throw new DbClusterStartupException("Not all " + memberCount + " DB cluster members have started up");
            }
        }
    }

    /**
     * The predicate reads the status attribute of each stored member, so it matches only entries
     * whose last report set Active.
     */
    protected Collection<DbPrimaryReplicaClusterMember> getActiveClusterMembers() {
        return currentClusterMembers.values(
            Predicates.equal("status", "Active")
        );
    }

    /**
     * Filters on the primary attribute; the debug dump walks all values and runs only when debug
     * logging is on.
     */
    protected Collection<DbPrimaryReplicaClusterMember> getPrimaryMembers() {
        if (logger.isDebugEnabled()) {
            logger.debug("\n\nClusterMembers:");
            currentClusterMembers.values().stream()
                .forEach( m -> logger.debug(m.toString()));
        }
        return currentClusterMembers.values(
            Predicates.equal(PRIMARY, true)
        );
    }

    /**
     * One primary is returned as is; with several, the highest binlog position wins, for example
     * 340 over 120, comparing positions only and not file names. With none, the local node is
     * returned.
     */
    protected DbPrimaryReplicaClusterMember getPrimaryNode() {
        DbPrimaryReplicaClusterMember primary;
        Collection<DbPrimaryReplicaClusterMember> primaryMembers = getPrimaryMembers();
        if (primaryMembers.size() == 1) {
            primary = primaryMembers.iterator().next();
        } else {
            primary = primaryMembers.stream().max(Comparator.comparingLong(DbPrimaryReplicaClusterMember::getPrimaryPosition)).orElse(localNode);
        }
        return primary;
    }


    /**
     * True when no stored member has either the primary or the replica flag set.
     */
    protected boolean areAllNodesNew() {
        return CollectionUtils.isEmpty(currentClusterMembers.values(
                Predicates.or(Predicates.equal(PRIMARY, true), Predicates.equal(REPLICA, true))
            )
        );
    }

    /**
     * An empty map falls back to the local node, so a node alone in the cluster counts as the
     * oldest.
     */
    protected boolean checkIfLocalNodeHasOldestStartTimestamp() {
        DbPrimaryReplicaClusterMember oldestMember =
            currentClusterMembers
                .values()
                .stream()
                .min(Comparator.comparingLong(DbPrimaryReplicaClusterMember::getStartTimestamp))
                .orElse(localNode);
        return oldestMember.equals(localNode);
    }

    /**
     * Loads the driver class named in the configuration and opens the initializer URL only when no
     * connection is held, so repeated calls reuse one connection.
     */
    protected void initConnection() throws SQLException {
        if (connection == null) {
            try {
                Class.forName(studioConfiguration.getProperty("studio.db.driver"));
            } catch (Exception e) {
                throw new SQLException("Error loading JDBC driver", e);
            }
            connection = DriverManager.getConnection(studioConfiguration.getProperty("studio.db.initializer.url"));
        }
    }

    /**
     * Nulls the field even when close fails, so the next initConnection always opens a new
     * connection.
     */
    protected void closeConnection() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // ignore it
        } finally {
            connection = null;
        }
    }

    protected void closeStatusQueryStatement() {
        if (statusQueryStmt == null) {
            return;
        }
        try {
            statusQueryStmt.close();
        } catch (SQLException e) {
            // ignore it
        } finally {
            statusQueryStmt = null;
        }
    }

    /**
     * Requires an open connection; closes the previous statement, then prepares the primary or
     * replica query by role. A primary records its binlog file and position and is Active only
     * after appReady. A replica is Active only when the app is ready, both threads report Yes and
     * the lag is zero, Out of Sync when the lag is above zero, and Starting otherwise; for
     * example, running threads with 5 seconds of lag give Out of Sync.
     */
    protected void queryAndUpdatePrimaryReplicaStatus() throws SQLException {
        closeStatusQueryStatement();
        if (localNode.isPrimary()) {
            statusQueryStmt = connection.prepareStatement(SHOW_PRIMARY_STATUS_DB_QUERY);
        } else {
            statusQueryStmt = connection.prepareStatement(SHOW_REPLICA_STATUS_DB_QUERY);
        }

        try (ResultSet rs = statusQueryStmt.executeQuery()) {
            while (rs.next()) {
                if (localNode.isPrimary()) {
                    localNode.setPrimaryFile(rs.getString(MASTER_FILE));
                    localNode.setPrimaryPosition(rs.getLong(MASTER_POSITION));

                    if (appReady) {
                        localNode.setStatus("Active");
                    } else {
                        localNode.setStatus("Starting");
                    }
                } else {
                    String slaveIORunning = rs.getString(SLAVE_IO_RUNNING_COLUMN);
                    String slaveSQLRunning = rs.getString(SLAVE_SQL_RUNNING_COLUMN);
                    long secondsBehindMaster = rs.getLong(SECONDS_BEHIND_MASTER_COLUMN);
                    String primaryHost = rs.getString(MASTER_HOST);
                    String primaryPort = rs.getString(MASTER_PORT);

                    boolean replicationRunning = StringUtils.equalsIgnoreCase(YES, slaveIORunning) &&
                        StringUtils.equalsIgnoreCase(YES, slaveSQLRunning);
                    if (appReady && replicationRunning && secondsBehindMaster == 0) {
                        localNode.setStatus("Active");
                    } else if (secondsBehindMaster > 0) {
                        localNode.setStatus("Out of Sync");
                    } else {
                        localNode.setStatus("Starting");
                    }

                    localNode.setSlaveIORunning(slaveIORunning);
                    localNode.setSlaveSQLRunning(slaveSQLRunning);
                    localNode.setSlaveSecondsBehindMaster(secondsBehindMaster);
                    localNode.setReplicaPrimaryHost(primaryHost);
                    localNode.setReplicaPrimaryPort(primaryPort);
                }
            }
        }
    }

    /**
     * Overwrites the entry keyed by this node's address and restarts its TTL each time, which is
     * why the wait loops call it on every cycle.
     */
    protected void reportStatus() {
        logger.debug("Reporting status of local DB cluster node to other cluster members: {}", localNode);

        currentClusterMembers.put(localNode.getAddress(), localNode, getStatusReportTtlSecs(), TimeUnit.SECONDS);
    }

    /**
     * Polls the predicate once per status-reporting period and reports status after each sleep.
     * The result depends on elapsed time: a predicate that turns true only on a check made after
     * the timeout still yields false. A 60-second timeout with a 10-second period gives about six
     * polls.
     */
    protected boolean waitForCondition(long timeoutSecs, Supplier<String> conditionStrSupplier,
                                       BooleanSupplier predicate) throws DbClusterStartupException {
        long timeBeforeWait = System.currentTimeMillis();
        long currentTime = timeBeforeWait;
        long timeoutMillis = timeoutSecs * 1000;
        while (((currentTime - timeBeforeWait) < timeoutMillis) && !predicate.getAsBoolean()) {
            String conditionStr = conditionStrSupplier.get();
            logger.info("Waiting for {}...", conditionStr);
            try {
                Thread.sleep(getStatusReportingPeriodSecs() * 1000);
            } catch (InterruptedException e) {
                // An interruption ends the wait with an exception, unlike the replica sync loop,
                // which keeps polling.
                throw new DbClusterStartupException("Thread interrupted while waiting for " + conditionStr, e);
            }

            reportStatus();

            currentTime = System.currentTimeMillis();
        }

        return (currentTime - timeBeforeWait) < timeoutMillis;
    }

    /**
     * Runs on StartClusterSetupEvent and depends on localNode set by synchronizeStartup; a primary
     * switches Studio into primary mode and any other node into replica mode.
     */
    @Override
    @EventListener(value = StartClusterSetupEvent.class)
    public void turnOnCorrectRunningMode() throws DbClusterStartupException {
        if (localNode.isPrimary()) {
            try {
                studioPrimaryReplicaManagementService.turnOnPrimaryMode();
            } catch (CryptoException | ServiceLayerException e) {
                throw new DbClusterStartupException(
                    "Error while turning on primary mode for local node of DB cluster '" + getClusterName() + "'", e);
            }
        } else  {
            try {
                studioPrimaryReplicaManagementService.turnOnReplicaMode();
            } catch (CryptoException e) {
                throw new DbClusterStartupException(
                    "Error while turning on replica mode for local node of DB cluster '" + getClusterName() + "'", e);
            }
        }
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public StudioConfiguration getStudioConfiguration() {
        return studioConfiguration;
    }

    public void setStudioConfiguration(StudioConfiguration studioConfiguration) {
        this.studioConfiguration = studioConfiguration;
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public int getReplicaReadyWaitInterval() {
        return replicaReadyWaitInterval;
    }

    public void setReplicaReadyWaitInterval(int replicaReadyWaitInterval) {
        this.replicaReadyWaitInterval = replicaReadyWaitInterval;
    }

    public StudioPrimaryReplicaManagementServiceImpl getStudioPrimaryReplicaManagementService() {
        return studioPrimaryReplicaManagementService;
    }

    public void setStudioPrimaryReplicaManagementService(StudioPrimaryReplicaManagementServiceImpl studioPrimaryReplicaManagementService) {
        this.studioPrimaryReplicaManagementService = studioPrimaryReplicaManagementService;
    }

    public StudioPrimaryReplicaUtils getStudioPrimaryReplicaUtils() {
        return studioPrimaryReplicaUtils;
    }

    public void setStudioPrimaryReplicaUtils(StudioPrimaryReplicaUtils studioPrimaryReplicaUtils) {
        this.studioPrimaryReplicaUtils = studioPrimaryReplicaUtils;
    }

    /**
     * Each run refreshes localNode, ensures a connection, queries replication status and
     * republishes the entry. Any failure closes the statement and connection so the next run
     * reconnects; catching Exception also keeps the fixed-rate schedule going, since a task that
     * throws has its later runs suppressed.
     */
    protected class StatusReporter implements Runnable {

        @Override
        public void run() {
            try {
                logger.debug("Querying cluster local node status");
                // Replaces the field with the object getLocalNode returns, and that object is what
                // gets queried and published.
                localNode = studioPrimaryReplicaUtils.getLocalNode();
                initConnection();
                queryAndUpdatePrimaryReplicaStatus();
                reportStatus();
            } catch (Exception e) {
                logger.error("Error while querying cluster local node status", e);
                closeStatusQueryStatement();
                closeConnection();
            }
        }
    }
}
