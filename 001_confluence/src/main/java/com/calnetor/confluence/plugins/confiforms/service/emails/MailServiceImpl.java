/*
 * Hands each mail item to the task manager's "mail" queue, wrapped in a task whose execute sends
 * it, so delivery happens when that queue processes the task rather than inside sendEmail.
 */
package com.calnetor.confluence.plugins.confiforms.service.emails;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class MailServiceImpl implements MailService {
    private static final String MAIL = "mail";

    private final MultiQueueTaskManager taskManager;

    public MailServiceImpl(@ComponentImport MultiQueueTaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void sendEmail(final MailQueueItem mailQueueItem) {
        // Exceptions thrown by send escape the task's execute and are left to the task manager to
        // handle.
        taskManager.addTask(MAIL,
                new Task() {
                    @Override
                    public void execute() throws Exception {
                        mailQueueItem.send();
                    }
                });
    }
}
