package com.esri.kgs.datamodel.objectid;

import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.graphdb.arangodb.ArangoSystemGraphDB;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out object ids per database and named type. Ids come in blocks reserved from the system
 * database, whose counter only moves forward, so an id is never handed out twice; ids left in a
 * block when the cache is refreshed are skipped.
 */
public final class OIDCache {

    private static final int BLOCK_SIZE = 100;
    private static OIDCache instance;

    private ArangoSystemGraphDB systemDB;
    private final Map<String, long[]> blocks = new HashMap<>();

    private OIDCache(ArangoSystemGraphDB systemDB) {
        this.systemDB = systemDB;
    }

    /**
     * Replaces any earlier instance and its blocks. getInstance returns null until this has run.
     */
    public static synchronized OIDCache init(ArangoSystemGraphDB systemDB) {
        instance = new OIDCache(systemDB);
        return instance;
    }

    public static synchronized OIDCache getInstance() {
        return instance;
    }

    /**
     * Unused ids in the dropped blocks are skipped for good. The next reservation for each key
     * goes to the new system database.
     */
    public synchronized void refresh(ArangoSystemGraphDB systemDB) {
        this.systemDB = systemDB;
        blocks.clear();
    }

    /**
     * Returns count new object ids for the type, in ascending order.
     */
    public synchronized long[] reserveObjectIDs(String databaseName, String typeName, int count) throws DataModelException {
        long[] ids = new long[count];
        String key = databaseName + "/" + typeName;
        for (int i = 0; i < count; i++) {
            long[] block = blocks.get(key);
            // block[0] is the next id to hand out and block[1] the exclusive end.
            if (null == block || block[0] >= block[1]) {
                // A request larger than a block reserves exactly what is still needed. For
                // example, 250 ids with no block make one reservation of 250. 3 ids reserve 100
                // and leave 97 for later calls.
                int size = Math.max(BLOCK_SIZE, count - i);
                // If this throws, ids already taken in this call are never handed out again.
                long first = systemDB.reserveObjectIDs(databaseName, typeName, size);
                block = new long[]{first, first + size};
                blocks.put(key, block);
            }
            ids[i] = block[0]++;
        }
        return ids;
    }
}
