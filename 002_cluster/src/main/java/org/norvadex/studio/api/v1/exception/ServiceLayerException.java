/*
 * A checked exception that carries a message and its cause.
 */
package org.norvadex.studio.api.v1.exception;

public class ServiceLayerException extends Exception {

    public ServiceLayerException(String message, Throwable cause) {
        super(message, cause);
    }

}
