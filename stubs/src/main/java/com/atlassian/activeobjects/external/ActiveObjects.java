// Stand-in for the Confluence host API: entity store handing on to net.java.ao's EntityManager over an in-memory H2 database.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

public class ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private final Set<Class<?>> migrated = new HashSet<>();
    private final EntityManager entityManager;

    public ActiveObjects() {
        // Each instance gets its own in-memory H2 database, numbered from the counter and kept
        // open until the JVM ends by DB_CLOSE_DELAY=-1. Nothing survives a restart or is shared
        // between instances, unlike Confluence, where the plug-in's tables live in the host's
        // database.
        String url = "jdbc:h2:mem:ao" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DisposableDataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConnection")) {
                        return DriverManager.getConnection(url);
                    }
                    if (method.getName().equals("dispose")) {
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // Column names as the plug-in's queries write them: getContentId -> CONTENT_ID; tables as @Table names them.
        NameConverters names = new NameConverters() {
            private final TableNameConverter tables = new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER));
            private final FieldNameConverter fields = new UnderscoreFieldNameConverter(Case.UPPER);
            public TableNameConverter getTableNameConverter() { return tables; }
            public FieldNameConverter getFieldNameConverter() { return fields; }
            public SequenceNameConverter getSequenceNameConverter() { return new DefaultSequenceNameConverter(); }
            public TriggerNameConverter getTriggerNameConverter() { return new DefaultTriggerNameConverter(); }
            public IndexNameConverter getIndexNameConverter() { return new DefaultIndexNameConverter(); }
            public UniqueNameConverter getUniqueNameConverter() { return new DefaultUniqueNameConverter(); }
        };
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() { return false; }
            public NameConverters getNameConverters() { return names; }
            public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }
            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        });
    }

    // Creates the entity's table on first use, as the host does for the plug-in's declared entities.
    @SuppressWarnings("unchecked")
    private synchronized EntityManager on(Class<?> type) throws SQLException {
        if (migrated.add(type)) {
            entityManager.migrate((Class<? extends RawEntity<?>>) type);
        }
        return entityManager;
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        try {
            return on(type).create(type);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return on(type).find(type, query);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        try {
            on(type).stream(type, query, callback);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try {
            return on(type).count(type, query);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public void flush(RawEntity<?>... entities) {
        entityManager.flush(entities);
    }

    public void flushAll() {
        entityManager.flushAll();
    }

    /**
     * Runs the callback directly with no transaction, so a failure rolls nothing back, unlike
     * Confluence, which runs it inside a transaction.
     */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
