/*
 * A checked exception for a failed DB cluster startup, with a message and an optional cause.
 */
package org.norvadex.studio.api.v2.exception;

public class DbClusterStartupException extends Exception {

    public DbClusterStartupException(String message) {
        super(message);
    }

    public DbClusterStartupException(String message, Throwable cause) {
        super(message, cause);
    }

}
