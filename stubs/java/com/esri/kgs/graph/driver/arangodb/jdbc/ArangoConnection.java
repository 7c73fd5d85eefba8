/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.arangodb.jdbc;

import com.arangodb.async.ArangoDBAsync;
import com.esri.kgs.graph.driver.arangodb.ArangoGraphDatabase;
import com.esri.kgs.graph.driver.arangodb.MemoryStore;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graph.driver.exception.GraphConnectionException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A JDBC connection to the in-memory graph server. The graph methods, close, isClosed and
 * isValid work; other JDBC methods throw SQLFeatureNotSupportedException.
 */
public interface ArangoConnection extends IGraphConnection {

    /**
     * A client object of the served driver; it is built but never used to reach a server.
     */
    ArangoDBAsync getArangoDBInstanceAsync();

    static ArangoConnection open() {
        return (ArangoConnection) Proxy.newProxyInstance(ArangoConnection.class.getClassLoader(),
                new Class<?>[]{ArangoConnection.class}, new Handler());
    }

    final class Handler implements InvocationHandler {
        private boolean closed;
        private ArangoDBAsync arangoDB;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "close":
                    closed = true;
                    return null;
                case "isClosed":
                    return closed;
                // This stub ignores the timeout argument, unlike JDBC's Connection.isValid, which
                // throws SQLException when the timeout is below zero.
                case "isValid":
                    return !closed;
                case "validate":
                    validate();
                    return null;
                case "createDatabase":
                    validate();
                    MemoryStore.create((String) args[0]);
                    return new ArangoGraphDatabase((String) args[0]);
                case "getDatabase":
                    validate();
                    return new ArangoGraphDatabase((String) args[0]);
                case "deleteDatabase":
                    validate();
                    MemoryStore.delete((String) args[0]);
                    return null;
                case "getArangoDBInstanceAsync":
                    return getArangoDB();
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "ArangoConnection(in memory)";
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        }

        private void validate() throws GraphConnectionException {
            if (closed) {
                throw new GraphConnectionException(esriGraphDriverLogCode.CONNECTION_CLOSED);
            }
        }

        private synchronized ArangoDBAsync getArangoDB() {
            if (null == arangoDB) {
                arangoDB = new ArangoDBAsync.Builder().build();
            }
            return arangoDB;
        }
    }
}
