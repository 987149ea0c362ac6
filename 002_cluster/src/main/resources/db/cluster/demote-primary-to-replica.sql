STOP SLAVE;
CHANGE MASTER TO MASTER_HOST = '@primary_host', MASTER_PORT = @primary_port, MASTER_USER = '@crafter_replication_user', MASTER_PASSWORD = '@crafter_replication_password', MASTER_LOG_FILE = '@primary_log_file', MASTER_LOG_POS = @primary_log_pos;
START SLAVE;
