/*
 * Runs the migration pre-check report as a Confluence long-running task inside a transaction,
 * saves the report text as a file in the temporary upload directory, and reports its download path
 * in the task status. runInternal starts the transaction callback. The callback calls runReport
 * with a progress marker that copies counts into the task's progress object, then hands the result
 * to prepareFileForLink. prepareFileForLink chains writeToTempFile and prepareDownloadPath, then
 * registers the resulting path with the GateKeeper for the stored user. The temporary directory
 * comes from the multipart save-dir property, or from java.io.tmpdir when that property is absent;
 * readFromTempFile reads from the same directory.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MigrationPreCheckReportTask extends ConfluenceAbstractLongRunningTask {

    private final MigrationPreCheckReportService migrationPreCheckReportService;
    private final TransactionTemplate transactionTemplate;
    private final GateKeeper gateKeeper;
    private final BootstrapManager bootstrapManager;
    private final ConfluenceUser user;
    private final String baseUrl;

    public MigrationPreCheckReportTask(
            MigrationPreCheckReportService migrationPreCheckReportService,
            TransactionTemplate transactionTemplate,
            GateKeeper gateKeeper,
            BootstrapManager bootstrapManager,
            ConfluenceUser user,
            String baseUrl) {
        this.migrationPreCheckReportService = migrationPreCheckReportService;
        this.transactionTemplate = transactionTemplate;
        this.gateKeeper = gateKeeper;
        this.bootstrapManager = bootstrapManager;
        this.user = user;
        this.baseUrl = baseUrl;
    }

    @Override
    protected void runInternal() {
        progress.setPercentage(0);
        // The whole report, including writing the file, runs inside this one transaction callback;
        // a RuntimeException from prepareFileForLink leaves the callback before the completion
        // flag is set.
        this.transactionTemplate.execute(new MigrationPreCheckReportTask.ExportTransactionCallback<Void>());
    }

    private class ExportTransactionCallback<Void> implements TransactionCallback<Void> {
        @Override
        public Void doInTransaction() {
            // The anonymous marker only mirrors current and total counts into progress and reads
            // the total back; onFatalError has an empty body here.
            StringBuilder contents = migrationPreCheckReportService.runReport(new ErrorAwareProgressMarker() {
                @Override
                public void onProgress(int current, int total) {
                    progress.setCurrentCount(current);
                    progress.setTotalObjects(total);
                }

                @Override
                public void onFatalError(String errorMessage) {
                }

                @Override
                public int getTotal() {
                    return progress.getTotal();
                }
            }, baseUrl);

            // Completion and 100 percent are set only after runReport returns. The millisecond
            // timestamp in the file name gives each run its own name, and writeToTempFile replaces
            // any file that already has that name.
            progress.setCompletedSuccessfully(true);
            progress.setPercentage(100);
            // The status holds the download path of the report.
            progress.setStatus("Report is available at " +
                    prepareFileForLink(
                            contents,
                            "confiforms-migration-pre-check-report-" + System.currentTimeMillis() + ".txt"
                    ));

            return null;
        }
    }

    /**
     * The property key depends on whether AppActionContext reports the Struts or WebWork stack; a
     * null property value falls back to java.io.tmpdir.
     */
    protected static String getConfluenceTempDirectoryPath(BootstrapManager bootstrapManager) {
        String filePathProperty = AppActionContext.isStrutsOrWebWork() ?
                bootstrapManager.getFilePathProperty("struts.multipart.saveDir") :
                bootstrapManager.getFilePathProperty("webwork.multipart.saveDir");
        return filePathProperty == null ? System.getProperty("java.io.tmpdir") : filePathProperty;
    }

    /**
     * Turns an absolute file path into a path relative to the Confluence home, prefixed with
     * "/download/"; both paths are canonicalised first so symlinks and ".." segments match.
     */
    protected String prepareDownloadPath(String path) throws IOException {
        String homeDir = new File(this.bootstrapManager.getConfluenceHome()).getCanonicalPath();
        String canonicalPath = new File(path).getCanonicalPath();
        int homeDirIndex = canonicalPath.indexOf(homeDir);
        if (homeDirIndex != -1) {
            // The +1 skips the separator after the home directory, e.g. home /h and file
            // /h/temp/r.txt give "temp/r.txt", so the result is "/download/temp/r.txt". If the
            // home is not found, the original uncanonicalised path is kept whole.
            path = canonicalPath.substring(homeDirIndex + homeDir.length() + 1);
        }

        // The regex "\\\\" matches a single backslash, so Windows separators become forward
        // slashes in the URL path.
        return "/download/" + path.replaceAll("\\\\", "/");
    }

    /**
     * Returns null instead of throwing when the file cannot be read; the failure, with the full
     * path, goes to ConfiLogger.
     */
    public static String readFromTempFile(BootstrapManager bootstrapManager, String fileName) {
        try {
            return FileUtils.readFileToString(
                    new File(getConfluenceTempDirectoryPath(bootstrapManager) + File.separator + fileName),
                    "UTF-8"
            );
        } catch (Throwable e) {
            ConfiLogger.log("Could not read temporary file with mappings from " +
                    getConfluenceTempDirectoryPath(bootstrapManager) + File.separator + fileName, e);
        }

        return null;
    }

    /**
     * Encodes the builder as UTF-8 and streams it to the file; the finally block closes both
     * streams even if the copy fails.
     */
    static void writeContentToFile(StringBuilder fileContent, File file) throws IOException {
        InputStream inputStream = IOUtils.toInputStream(fileContent, "UTF-8");
        FileOutputStream outpuStream = new FileOutputStream(file);

        try {
            IOUtils.copy(inputStream, outpuStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outpuStream);
        }
    }

    /**
     * IOExceptions are rethrown unchecked, so a failed write or path lookup aborts the task
     * instead of producing a status with no link.
     */
    protected String prepareFileForLink(StringBuilder fileContent, String fileName) {
        try {
            File file = writeToTempFile(bootstrapManager, fileContent, fileName);
            String downloadPath = prepareDownloadPath(file.getAbsolutePath());
            gateKeeper.addKey(downloadPath, user);
            return downloadPath;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the directory if needed, deletes any existing file with the same name, then creates
     * and fills a fresh file; the return values of mkdirs, delete and createNewFile are not
     * checked.
     */
    public static File writeToTempFile(
            BootstrapManager bootstrapManager,
            StringBuilder fileContent,
            String fileName
    ) throws IOException {
        File dir = new File(getConfluenceTempDirectoryPath(bootstrapManager));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(getConfluenceTempDirectoryPath(bootstrapManager) + File.separator + fileName);

        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();

        writeContentToFile(fileContent, file);

        return file;
    }

    @Override
    public String getName() {
        return "ConfiForms cloud migration pre-check report task";
    }

    @Override
    public String getNameKey() {
        // No i18n key is supplied; getName returns the literal display name.
        return null;
    }
}
