// Stand-in for Capacitor's Android runtime, which no registry serves as a library that builds here.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the web page may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
