package com.weltavia.clientmodel;

/**
 * ExecutionStatus enumeration is used to represent various statuses that can occur during application execution
 */
public enum ExecutionStatus {
    /**
     * Represents the status when the execution is successful.
     */
    SUCCESS,
    /**
     * Represents the status when the execution fails.
     */
    FAIL,
    /**
     * Represents an unknown status.
     */
    UNKNOWN,
    /**
     * Represents the status when the parameter is invalid.
     */
    INVALID_PARAM,
    /**
     * Represents the status when the resource is not found.
     */
    NOT_FOUND,
    /**
     * Represents the status when the execution has to wait.
     */
    WAIT
}
