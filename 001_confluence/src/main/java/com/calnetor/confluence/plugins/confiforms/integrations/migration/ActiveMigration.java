/*
 * Holds a migration transfer id together with the time the object was built. The factory method
 * and the constructor behave the same, and toString yields only the id.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import java.util.Date;

public class ActiveMigration {
    private final String transferId;
    private final Date created;

    public ActiveMigration(String transferId) {
        this.transferId = transferId;
        this.created = new Date();
    }

    public static ActiveMigration createMigration(String transferId) {
        return new ActiveMigration(transferId);
    }

    public String getTransferId() {
        return transferId;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return transferId;
    }
}
