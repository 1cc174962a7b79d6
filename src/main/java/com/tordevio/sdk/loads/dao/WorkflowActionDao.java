/*
 * Maps WorkflowAction to the WORKFLOW_ACTION table for greenDAO: it creates and drops the table,
 * binds an entity's fields into statements, and reads rows back into entities. Column order is
 * shared by everything here: Properties ordinals 0 to 4, the CREATE TABLE order, bind positions 1
 * to 5 and cursor offsets 0 to 4 must stay aligned, or fields land in the wrong column. Dates are
 * kept as epoch milliseconds.
 */
package com.tordevio.sdk.loads.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "WORKFLOW_ACTION".
 */
public class WorkflowActionDao extends AbstractDao<WorkflowAction, Long> {

    public static final String TABLENAME = "WORKFLOW_ACTION";

    /**
     * Properties of entity WorkflowAction.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal and column name feed QueryBuilder conditions; the true flag marks _id as the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property LoadReference = new Property(2, String.class, "loadReference", false, "LOAD_REFERENCE");
        public final static Property Action = new Property(3, String.class, "action", false, "ACTION");
        public final static Property IntegratedAt = new Property(4, Date.class, "integratedAt", false, "INTEGRATED_AT");
    }

    public WorkflowActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing a deleted row's id, so ids only grow in insert
        // order.
        db.execSQL("CREATE TABLE " + constraint + "\"WORKFLOW_ACTION\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"LOAD_REFERENCE\" TEXT," + // 2: loadReference
                "\"ACTION\" TEXT," + // 3: action
                "\"INTEGRATED_AT\" INTEGER);"); // 4: integratedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORKFLOW_ACTION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WorkflowAction entity) {
        // The statement is reused, so without clearing, a null field would keep the previous
        // entity's value instead of binding NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite picks the next key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
        String loadReference = entity.getLoadReference();
        if (loadReference != null) {
            stmt.bindString(3, loadReference);
        }
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(4, action);
        }
        Date integratedAt = entity.getIntegratedAt();
        if (integratedAt != null) {
            // Stored as epoch milliseconds; readEntity turns 1700000000123, for example, back into
            // the same Date.
            stmt.bindLong(5, integratedAt.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset shifts every column read, here and in readEntity; column offset + 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WorkflowAction readEntity(Cursor cursor, int offset) {
        WorkflowAction entity = new WorkflowAction();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WorkflowAction entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLoadReference(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIntegratedAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
    }

    @Override
    protected Long updateKeyAfterInsert(WorkflowAction entity, long rowId) {
        // The entity carries its new key afterwards. The tests save one object twice and count
        // four rows from five saves, which relies on that key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WorkflowAction entity) {
        // A null entity gives a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
