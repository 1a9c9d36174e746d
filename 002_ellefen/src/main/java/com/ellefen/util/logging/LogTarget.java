package com.ellefen.util.logging;

/**
 * Marker interface for logging targets.
 */
public interface LogTarget {
    
}
