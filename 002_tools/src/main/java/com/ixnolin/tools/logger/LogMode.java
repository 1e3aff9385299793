/*
 * Enum whose only two constants are the log levels DEBUG and INFO.
 */
package com.ixnolin.tools.logger;

public enum LogMode {
    DEBUG, INFO;
}
