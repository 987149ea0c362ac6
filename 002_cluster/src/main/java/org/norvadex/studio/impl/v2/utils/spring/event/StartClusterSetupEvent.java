package org.norvadex.studio.impl.v2.utils.spring.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published once the local DB has started, so its running mode is turned on.
 */
public class StartClusterSetupEvent extends ApplicationEvent {

    public StartClusterSetupEvent(Object source) {
        super(source);
    }

}
