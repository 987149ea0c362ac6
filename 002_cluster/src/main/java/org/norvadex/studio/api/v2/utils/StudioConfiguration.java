/*
 * Reads settings by key, either as a string or converted to a given type.
 */
package org.norvadex.studio.api.v2.utils;

public interface StudioConfiguration {

    String getProperty(String key);

    <T> T getProperty(String key, Class<T> targetClass);

}
