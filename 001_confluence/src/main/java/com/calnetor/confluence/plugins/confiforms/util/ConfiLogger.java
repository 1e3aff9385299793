/*
 * Wraps one SLF4J logger for the plugin. Plain messages are written only at debug level, messages
 * with a throwable are raised to error or warn, and a few helpers format memory use and
 * render-context details.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiLogger {

    protected static final Logger LOG = LoggerFactory.getLogger(ConfiLogger.class);

    /**
     * With no throwable, the message is written at debug only when debug is enabled; with one, it
     * is always written at error with the stack trace.
     */
    public static void log(String message, Throwable e) {
        if (e == null) {
            if (isDebugEnabled()) {
                LOG.debug(message);
            }
        } else {
            LOG.error(message, e);
        }
    }

    /**
     * Writes nothing unless debug is enabled, even when a throwable is given; a throwable is then
     * logged at warn.
     */
    public static void logWarnOnDebug(String message, Throwable e) {
        if (isDebugEnabled()) {
            if (e == null) {
                LOG.debug(message);
            } else {
                LOG.warn(message, e);
            }
        }
    }

    /**
     * Same as log, except the throwable case is written at warn.
     */
    public static void logWarn(String message, Throwable e) {
        if (e == null) {
            if (isDebugEnabled()) {
                LOG.debug(message);
            }
        } else {
            LOG.warn(message, e);
        }
    }

    /**
     * Always written, unlike the two-argument form called without a throwable.
     */
    public static void logWarn(String message) {
        LOG.warn(message);
    }

    public static void logInfo(String message) {
        LOG.info(message);
    }

    public static void log(String message) {
        log(message, null);
    }

    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }

    public static void logMemory() {
        Runtime rt = Runtime.getRuntime();
        // Used memory is the allocated heap minus its free part. Integer division by 1024 twice
        // gives whole MB, so 52428800 bytes prints 50 MB; the line is logged at debug only.
        long usedBytes = rt.totalMemory() - rt.freeMemory();
        log("Current memory usage: " + usedBytes / 1024 / 1024 + " MB (in bytes: " + usedBytes + " from total available: " + rt.totalMemory() +
                " (" + rt.totalMemory() / 1024 / 1024 + " MB))");
    }

    /**
     * Builds and returns the text without logging it. A null context gives "", and a context
     * without an entity shows "template?" in place of the id.
     */
    public static String logContextDetails(ConversionContext conversionContext) {
        if (conversionContext != null) {
            final ContentEntityObject entity = conversionContext.getEntity();
            if (entity != null) {
                return "[content id = '" + entity.getId() + "', output type = '" + conversionContext.getOutputType() + "']. " +
                        "Conversion context = {" + GeneralUtils.dumpContextDetails(conversionContext) + "}";
            } else {
                return "[content id = template?, output type = '" + conversionContext.getOutputType() + "']. " +
                        "Conversion context = {" + GeneralUtils.dumpContextDetails(conversionContext) + "}";
            }
        }
        return "";
    }

    public static boolean isTraceEnabled() {
        return LOG.isTraceEnabled();
    }

}
