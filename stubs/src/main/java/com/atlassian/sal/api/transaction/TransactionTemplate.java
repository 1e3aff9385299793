// Stand-in for the Confluence host API: runs the callback (state is in memory, no rollback).
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
