/*
 * Looks up optional host services for the plugin and returns null instead of failing when they
 * cannot be found. getLocalNotificationService tries three routes in order: the
 * OptionalNotificationService wrapper, a direct OSGi import of NotificationService, and an import
 * under the LocalNotificationService type. Each failure is logged through ConfiLogger, and if
 * every route fails the method returns null. getLicenseService uses only the
 * OptionalLicenseService wrapper. Callers of both methods must therefore handle a null result.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.plugins.osgi.javaconfig.ImportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.time.Duration;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceAbstractionProxy {

    /**
     * The wrapper can fail in two ways, by returning null or by throwing. Both lead to the
     * NotificationService import. If that import throws inside the try block, the catch block runs
     * the same import a second time before falling back to the local type.
     */
    public NotificationService getLocalNotificationService() {
        try {
            NotificationService notificationService = (NotificationService) new OptionalNotificationService(NotificationService.class).getService();
            if (notificationService == null) {
                ConfiLogger.log("Could not lookup notification service. Will try to import through OsgiServices...");
                notificationService = getImportedOsgiNotificationService();
            }
            ConfiLogger.log("NotificationService -> " + notificationService);
            return notificationService;
        } catch (Throwable e) {
            try {
                ConfiLogger.log("Could not lookup notification service. Will try to import through OsgiServices...");
                return getImportedOsgiNotificationService();
            } catch (Throwable e2) {
                ConfiLogger.log("Could not lookup notification service. Workbox - Host Plugin is disabled? Exception: " + e.getMessage(), e);
                // This is the last route. It imports under a different service type, and only a
                // failure here produces the null result.
                try {
                    ConfiLogger.log("Could not lookup notification service. Will try to import through OsgiServices as a LocalNotificationService...");
                    return getImportedOsgiLocalNotificationService();
                } catch (Throwable throwable) {
                    ConfiLogger.log("Could not lookup notification service. Workbox - Host Plugin is disabled? (Please be aware that there is a known issue with local notifications not working on Confluence 8.9.x). Exception: " + e.getMessage(), e);
                    return null;
                }
            }
        }
    }

    /**
     * The import is requested as optional with a five-second timeout, so a missing service costs
     * at most that wait before the import returns or throws.
     */
    @SuppressWarnings("all")
    private static NotificationService getImportedOsgiNotificationService() {
        return (NotificationService) OsgiServices.importOsgiService(NotificationService.class, ImportOptions.defaultOptions().optional().withTimeout(Duration.ofSeconds(5)));
    }

    /**
     * Imports the service registered under LocalNotificationService but casts it to
     * NotificationService, so callers get the same type whichever route succeeded. If the cast
     * fails, the ClassCastException is caught by the caller's Throwable handler, which returns
     * null.
     */
    @SuppressWarnings("all")
    private static NotificationService getImportedOsgiLocalNotificationService() {
        return (NotificationService) OsgiServices.importOsgiService(LocalNotificationService.class, ImportOptions.defaultOptions().optional().withTimeout(Duration.ofSeconds(5)));
    }

    /**
     * Unlike the notification lookup, there is no OSGi fallback. A null from the wrapper, or any
     * Throwable (including Errors such as a missing class), gives null after logging.
     */
    public LicenseService getLicenseService() {
        try {
            LicenseService licenseService = new OptionalLicenseService(LicenseService.class).getService();
            if (licenseService == null) {
                ConfiLogger.log("Could not lookup license service");
                return null;
            }
            ConfiLogger.log("LicenseService -> " + licenseService);
            return licenseService;
        } catch (Throwable e) {
            ConfiLogger.log("Could not lookup license service. Exception: " + e.getMessage(), e);
            return null;
        }
    }
}
