package com.lansavel.cloner.exception;

/**
 * An exception caught in a clone, handed to UncaughtExceptionListener.
 */
public class UncoughtException extends RuntimeException {
}
