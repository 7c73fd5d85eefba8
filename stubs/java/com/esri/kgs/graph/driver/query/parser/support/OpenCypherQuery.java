/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.query.parser.support;

import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parse tree of a query of the supported subset:
 * MATCH (a:Label {k: v})[-[r:TYPE {k: v}]->(b:Label {k: v})] [WHERE ...] RETURN items [LIMIT n].
 */
public final class OpenCypherQuery {

    public enum Direction { OUT, IN, BOTH }

    /**
     * A value computed from the bound variables and the bind parameters.
     */
    public interface Operand {
        IGraphValue evaluate(Map<String, IGraphValue> binding, Map<String, IGraphValue> parameters) throws GraphQueryException;
    }

    public interface Condition {
        boolean test(Map<String, IGraphValue> binding, Map<String, IGraphValue> parameters) throws GraphQueryException;
    }

    /**
     * A node or relationship pattern; the label and the property map are optional.
     */
    public static final class Pattern {
        public final String variable;
        public final String label;
        public final Map<String, Operand> properties;

        Pattern(String variable, String label, Map<String, Operand> properties) {
            this.variable = variable;
            this.label = label;
            this.properties = properties;
        }
    }

    /**
     * A returned column: its key, and its operand or null for count(*).
     */
    public static final class ReturnItem {
        public final String key;
        public final Operand operand;

        ReturnItem(String key, Operand operand) {
            this.key = key;
            this.operand = operand;
        }
    }

    public final Pattern start;
    public final Pattern relationship;
    public final Direction direction;
    public final Pattern end;
    public final Condition where;
    public final List<ReturnItem> returnItems;
    public final Integer limit;

    OpenCypherQuery(Pattern start, Pattern relationship, Direction direction, Pattern end, Condition where,
                    List<ReturnItem> returnItems, Integer limit) {
        this.start = start;
        this.relationship = relationship;
        this.direction = direction;
        this.end = end;
        this.where = where;
        this.returnItems = returnItems;
        this.limit = limit;
    }

    public List<String> getKeyNames() {
        List<String> keys = new ArrayList<>();
        returnItems.forEach(item -> keys.add(item.key));
        return keys;
    }
}
