package com.calnetor.confluence.plugins.confiforms.model;

import java.io.Serializable;

/**
 * Identifies a database connection by its config id and the SQL (or query id) to run. Both may be
 * null, and equals and hashCode treat null as a value of its own.
 */
public class DbConnReference implements Serializable {

    private final String sql;
    private final String dbConfigId;

    /**
     * The arguments come in the same order as in create: config id first, then SQL.
     */
    private DbConnReference(String dbConfigId, String sql) {
        this.sql = sql;
        this.dbConfigId = dbConfigId;
    }

    public String getSql() {
        return sql;
    }

    public String getDbConfigId() {
        return dbConfigId;
    }

    public static DbConnReference create(String dbConfigId, String sql) {
        return new DbConnReference(dbConfigId, sql);
    }

    @Override
    public String toString() {
        return "DbConnReference{" +
                "sql='" + sql + '\'' +
                ", dbConfigId='" + dbConfigId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DbConnReference that = (DbConnReference) o;

        if (sql != null ? !sql.equals(that.sql) : that.sql != null) return false;
        return dbConfigId != null ? dbConfigId.equals(that.dbConfigId) : that.dbConfigId == null;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields as equals, with null counted as 0, so equal
        // references hash alike.
        int result = sql != null ? sql.hashCode() : 0;
        result = 31 * result + (dbConfigId != null ? dbConfigId.hashCode() : 0);
        return result;
    }
}
