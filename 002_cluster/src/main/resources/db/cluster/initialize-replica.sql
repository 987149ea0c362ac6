CHANGE MASTER TO MASTER_HOST = '@primary_host', MASTER_PORT = @primary_port, MASTER_USER = '@crafter_replication_user', MASTER_PASSWORD = '@crafter_replication_password';
START SLAVE;
