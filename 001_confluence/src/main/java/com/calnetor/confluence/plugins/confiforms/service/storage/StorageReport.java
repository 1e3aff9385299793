/*
 * Describes which storage a form uses: a positive V1 size such as 2048 prints "Uses V1 legacy
 * storage, size = 2048 in bytes", zero or less prints V3 storage, followed by the migration flag.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

public class StorageReport {

    private int v1StorageSize;
    private boolean migrated;

    public void setV1StorageSize(int v1StorageSize) {
        this.v1StorageSize = v1StorageSize;
    }

    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }

    public int getV1StorageSize() {
        return v1StorageSize;
    }

    @Override
    public String toString() {
        return "Uses " + (this.v1StorageSize > 0 ? ("V1 legacy storage, size = " + this.v1StorageSize + " in bytes") : "V3 storage") + ", data is " + (migrated ? "migrated" : "not migrated");
    }
}
