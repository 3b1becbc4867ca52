// Stand-in for Capacitor's Android runtime, which no registry serves as a library that builds here.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The name under which the web page calls the plugin. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Required here; Capacitor gives name a default.
     */
    String name();
}
