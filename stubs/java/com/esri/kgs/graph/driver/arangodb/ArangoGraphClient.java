/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.arangodb;

import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.INamedTypeDefinition;
import com.esri.kgs.datamodel.types.IRelationshipTypeDefinition;
import com.esri.kgs.graph.driver.GraphRecord;
import com.esri.kgs.graph.driver.IGraphClient;
import com.esri.kgs.graph.driver.IGraphResult;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.editing.ApplyEditResults;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.GraphSearchException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.graph.types.GraphArrayValue;
import com.esri.kgs.graph.driver.graph.types.GraphEntityValue;
import com.esri.kgs.graph.driver.graph.types.GraphErrorValue;
import com.esri.kgs.graph.driver.graph.types.GraphNamedObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.GraphRelationshipValue;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.graph.driver.graph.types.esriNamedTypeCategory;
import com.esri.kgs.graph.driver.query.GraphQuery;
import com.esri.kgs.graph.driver.query.GraphQueryConfiguration;
import com.esri.kgs.graph.driver.query.parser.support.EsriOpenCypherParser;
import com.esri.kgs.graph.driver.query.parser.support.OpenCypherQuery;
import com.esri.kgs.graph.driver.request.ApplyEditsRequestProperties;
import com.esri.kgs.graph.driver.request.QueryRequestProperties;
import com.esri.kgs.graph.driver.request.SearchRequestProperties;
import com.esri.kgs.graph.driver.search.SearchRequest;
import com.esri.kgs.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Runs queries, searches and edits on one database of the in-memory store.
 */
final class ArangoGraphClient implements IGraphClient {

    private final ArangoGraphDatabase database;

    ArangoGraphClient(ArangoGraphDatabase database) {
        this.database = database;
    }

    // --- queries

    @Override
    public IGraphResult executeReadQuery(QueryRequestProperties queryRequest, GraphQueryConfiguration configuration) throws GraphQueryException {
        try {
            IGraphDataModel dataModel = queryRequest.getRequestProperties().getDataModel();
            GraphQuery graphQuery = queryRequest.getGraphQuery();
            OpenCypherQuery query = graphQuery.getParseTree();
            MemoryDatabase memory = database.memory();
            synchronized (memory) {
                return new Result(match(query, memory, dataModel, graphQuery.getBindParameters(), queryRequest.getMaxRecordCount()));
            }
        } catch (GraphQueryException e) {
            throw e;
        } catch (Exception e) {
            throw new GraphQueryException(esriGraphDriverLogCode.QUERY_FAILED, e, e.getMessage());
        }
    }

    private static List<GraphRecord> match(OpenCypherQuery query, MemoryDatabase memory, IGraphDataModel dataModel,
                                           Map<String, IGraphValue> parameters, int maxRecordCount) throws GraphQueryException {
        List<Map<String, IGraphValue>> bindings = new ArrayList<>();
        if (null == query.relationship) {
            for (GraphEntityValue entity : memory.entities.values()) {
                if (matches(query.start, entity, parameters)) {
                    Map<String, IGraphValue> binding = new LinkedHashMap<>();
                    binding.put(query.start.variable, entity);
                    bindings.add(binding);
                }
            }
        } else {
            for (GraphRelationshipValue relationship : memory.relationships.values()) {
                if (!matches(query.relationship, relationship, parameters)) {
                    continue;
                }
                GraphEntityValue origin = memory.entities.get(String.valueOf(relationship.getPrimitive(dataModel.getOriginIDPropertyName())));
                GraphEntityValue destination = memory.entities.get(String.valueOf(relationship.getPrimitive(dataModel.getDestinationIDPropertyName())));
                if (query.direction != OpenCypherQuery.Direction.IN) {
                    bindHop(bindings, query, origin, relationship, destination, parameters);
                }
                if (query.direction == OpenCypherQuery.Direction.IN || (query.direction == OpenCypherQuery.Direction.BOTH && origin != destination)) {
                    bindHop(bindings, query, destination, relationship, origin, parameters);
                }
            }
        }
        List<Map<String, IGraphValue>> filtered = new ArrayList<>();
        for (Map<String, IGraphValue> binding : bindings) {
            if (null == query.where || query.where.test(binding, parameters)) {
                filtered.add(binding);
            }
        }
        int limit = Math.min(null == query.limit ? Integer.MAX_VALUE : query.limit, maxRecordCount > 0 ? maxRecordCount : Integer.MAX_VALUE);
        return project(query, filtered, parameters, limit);
    }

    private static void bindHop(List<Map<String, IGraphValue>> bindings, OpenCypherQuery query, GraphEntityValue start,
                                GraphRelationshipValue relationship, GraphEntityValue end, Map<String, IGraphValue> parameters) throws GraphQueryException {
        if (null != start && null != end && matches(query.start, start, parameters) && matches(query.end, end, parameters)) {
            Map<String, IGraphValue> binding = new LinkedHashMap<>();
            binding.put(query.start.variable, start);
            binding.put(query.relationship.variable, relationship);
            binding.put(query.end.variable, end);
            bindings.add(binding);
        }
    }

    private static boolean matches(OpenCypherQuery.Pattern pattern, GraphNamedObjectValue value, Map<String, IGraphValue> parameters) throws GraphQueryException {
        if (null != pattern.label && !pattern.label.equals(value.getLabel())) {
            return false;
        }
        for (Map.Entry<String, OpenCypherQuery.Operand> property : pattern.properties.entrySet()) {
            IGraphValue actual = value.getProperties().get(property.getKey());
            if (!EsriOpenCypherParser.compare(actual, property.getValue().evaluate(Map.of(), parameters), "=")) {
                return false;
            }
        }
        return true;
    }

    /**
     * One row per binding; with count(*) among the items, one row per distinct value of the other
     * items, counting its bindings.
     */
    private static List<GraphRecord> project(OpenCypherQuery query, List<Map<String, IGraphValue>> bindings,
                                             Map<String, IGraphValue> parameters, int limit) throws GraphQueryException {
        boolean aggregate = query.returnItems.stream().anyMatch(item -> null == item.operand);
        Map<List<Object>, IGraphValue[]> groups = new LinkedHashMap<>();
        Map<List<Object>, Long> counts = new LinkedHashMap<>();
        List<GraphRecord> records = new ArrayList<>();
        for (Map<String, IGraphValue> binding : bindings) {
            IGraphValue[] row = new IGraphValue[query.returnItems.size()];
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < row.length; i++) {
                OpenCypherQuery.Operand operand = query.returnItems.get(i).operand;
                if (null != operand) {
                    IGraphValue value = operand.evaluate(binding, parameters);
                    key.add(value instanceof GraphPrimitiveValue ? ((GraphPrimitiveValue) value).getValue() : value);
                    row[i] = copy(value);
                }
            }
            if (!aggregate) {
                if (records.size() >= limit) {
                    break;
                }
                records.add(new GraphRecord(List.of(row)));
            } else {
                groups.putIfAbsent(key, row);
                counts.merge(key, 1L, Long::sum);
            }
        }
        if (aggregate) {
            if (groups.isEmpty() && query.returnItems.stream().allMatch(item -> null == item.operand)) {
                groups.put(List.of(), new IGraphValue[query.returnItems.size()]);
                counts.put(List.of(), 0L);
            }
            for (Map.Entry<List<Object>, IGraphValue[]> group : groups.entrySet()) {
                if (records.size() >= limit) {
                    break;
                }
                List<IGraphValue> row = new ArrayList<>();
                for (int i = 0; i < group.getValue().length; i++) {
                    row.add(null == query.returnItems.get(i).operand ? GraphPrimitiveValue.of(counts.get(group.getKey())) : group.getValue()[i]);
                }
                records.add(new GraphRecord(row));
            }
        }
        return records;
    }

    private static IGraphValue copy(IGraphValue value) {
        if (value instanceof GraphEntityValue) {
            return new GraphEntityValue(((GraphEntityValue) value).getLabel(), ((GraphEntityValue) value).getProperties());
        } else if (value instanceof GraphRelationshipValue) {
            return new GraphRelationshipValue(((GraphRelationshipValue) value).getLabel(), ((GraphRelationshipValue) value).getProperties());
        }
        return value;
    }

    // --- search

    /**
     * Finds the entities and relationships, as the category asks, with a string property that
     * holds the text, ignoring case, up to the requested number of results. Identifiers are
     * searched only when a search index of the database includes them.
     */
    @Override
    public IGraphResult executeSearchQuery(SearchRequestProperties searchRequest) throws GraphSearchException {
        try {
            MemoryDatabase memory = database.memory();
            IGraphDataModel dataModel = searchRequest.getRequestProperties().getDataModel();
            SearchRequest request = searchRequest.getSearchRequest();
            // Matching here is a case-insensitive substring test on each string property, so
            // "graph" also hits "subgraphs". The text_en and identity analyzers in ArangoConstants
            // are never applied: there is no tokenizing, stemming or exact-token matching as in an
            // ArangoDB search view, and results come back in insertion order with no ranking.
            String text = request.getSearchQuery().toLowerCase(Locale.ROOT);
            int max = request.getMaxNumResults() > 0 ? request.getMaxNumResults() : Integer.MAX_VALUE;
            List<GraphRecord> records = new ArrayList<>();
            synchronized (memory) {
                List<GraphNamedObjectValue> candidates = new ArrayList<>();
                if (request.getTypeCategory() != esriNamedTypeCategory.RELATIONSHIP) {
                    candidates.addAll(memory.entities.values());
                }
                if (request.getTypeCategory() != esriNamedTypeCategory.ENTITY) {
                    candidates.addAll(memory.relationships.values());
                }
                for (GraphNamedObjectValue candidate : candidates) {
                    if (records.size() >= max) {
                        break;
                    }
                    List<IGraphValue> matched = new ArrayList<>();
                    for (Map.Entry<String, IGraphValue> property : candidate.getProperties().entrySet()) {
                        Object value = property.getValue() instanceof GraphPrimitiveValue ? ((GraphPrimitiveValue) property.getValue()).getValue() : null;
                        boolean searchable = memory.searchIncludesIdentifiers || !DataModelEdit.isIdentifier(dataModel, property.getKey());
                        if (searchable && value instanceof String && ((String) value).toLowerCase(Locale.ROOT).contains(text)) {
                            matched.add(GraphPrimitiveValue.of(property.getKey()));
                        }
                    }
                    if (!matched.isEmpty()) {
                        records.add(new GraphRecord(request.getSearchResultSetOptions().returnSearchContext()
                                ? List.of(copy(candidate), new GraphArrayValue(matched)) : List.of(copy(candidate))));
                    }
                }
            }
            return new Result(records);
        } catch (GraphDatabaseException e) {
            throw new GraphSearchException(esriGraphDriverLogCode.SEARCH_ERROR_EXECUTING_SEARCH, e);
        }
    }

    // --- edits

    /**
     * Applies entity adds, relationship adds, updates, relationship deletes and entity deletes in
     * that order. Each item succeeds or fails on its own, with its error in the results.
     */
    @Override
    public ApplyEditResults applyEdits(ApplyEditsRequestProperties request) throws GraphDatabaseException {
        MemoryDatabase memory = database.memory();
        IGraphDataModel dataModel = request.getRequestProperties().getDataModel();
        ApplyEditResults results = new ApplyEditResults();
        synchronized (memory) {
            for (Map.Entry<String, List<GraphNamedObjectValue>> adds : request.getAddsEntity().entrySet()) {
                for (GraphNamedObjectValue value : adds.getValue()) {
                    results.forType(adds.getKey()).getAddResults().add(add(memory, dataModel, adds.getKey(), value, false));
                }
            }
            for (Map.Entry<String, List<GraphNamedObjectValue>> adds : request.getAddsRelationship().entrySet()) {
                for (GraphNamedObjectValue value : adds.getValue()) {
                    results.forType(adds.getKey()).getAddResults().add(add(memory, dataModel, adds.getKey(), value, true));
                }
            }
            for (Map.Entry<String, List<GraphNamedObjectValue>> updates : request.getUpdatesEntity().entrySet()) {
                for (GraphNamedObjectValue value : updates.getValue()) {
                    results.forType(updates.getKey()).getUpdateResults().add(update(memory, dataModel, updates.getKey(), value, false));
                }
            }
            for (Map.Entry<String, List<GraphNamedObjectValue>> updates : request.getUpdatesRelationship().entrySet()) {
                for (GraphNamedObjectValue value : updates.getValue()) {
                    results.forType(updates.getKey()).getUpdateResults().add(update(memory, dataModel, updates.getKey(), value, true));
                }
            }
            for (Map.Entry<String, List<Object>> deletes : request.getDeletesRelationship().getIdentifiers().entrySet()) {
                for (Object id : deletes.getValue()) {
                    GraphNamedObjectValue found = find(memory, dataModel, deletes.getKey(), id, true);
                    if (null == found) {
                        results.forType(deletes.getKey()).getDeleteResults().add(notFound(deletes.getKey(), id));
                    } else {
                        memory.relationships.remove(globalID(dataModel, found));
                        results.forType(deletes.getKey()).getDeleteResults().add(new ApplyEditResults.EditResult(globalID(dataModel, found), null));
                    }
                }
            }
            for (Map.Entry<String, List<Object>> deletes : request.getDeletesEntity().getIdentifiers().entrySet()) {
                for (Object id : deletes.getValue()) {
                    deleteEntity(memory, dataModel, deletes.getKey(), id, request.isCascadeDeletes(), results);
                }
            }
        }
        return results;
    }

    private static ApplyEditResults.EditResult add(MemoryDatabase memory, IGraphDataModel dataModel, String typeName,
                                                   GraphNamedObjectValue value, boolean relationship) {
        Map<String, IGraphValue> properties = new LinkedHashMap<>(value.getProperties());
        Object givenID = properties.get(dataModel.getGlobalIDPropertyName()) instanceof GraphPrimitiveValue
                ? ((GraphPrimitiveValue) properties.get(dataModel.getGlobalIDPropertyName())).getValue() : null;
        String globalID = null == givenID ? Utils.getRandomGlobalID() : normalizeID(givenID);
        INamedTypeDefinition type = findType(dataModel, typeName, relationship);
        GraphErrorValue error = checkEdit(dataModel, typeName, type, properties);
        if (null == error && relationship) {
            error = checkEndPoint(memory, dataModel, (IRelationshipTypeDefinition) type, typeName, properties, dataModel.getOriginIDPropertyName(), true);
            error = null != error ? error
                    : checkEndPoint(memory, dataModel, (IRelationshipTypeDefinition) type, typeName, properties, dataModel.getDestinationIDPropertyName(), false);
        }
        if (null != error) {
            return new ApplyEditResults.EditResult(globalID, error);
        }
        properties.put(dataModel.getGlobalIDPropertyName(), GraphPrimitiveValue.of(globalID));
        properties.put(dataModel.getObjectIDPropertyName(), GraphPrimitiveValue.of(memory.reserveObjectIDs(typeName, 1)));
        if (relationship) {
            memory.relationships.put(globalID, new GraphRelationshipValue(typeName, properties));
        } else {
            memory.entities.put(globalID, new GraphEntityValue(typeName, properties));
        }
        return new ApplyEditResults.EditResult(globalID, null);
    }

    private static ApplyEditResults.EditResult update(MemoryDatabase memory, IGraphDataModel dataModel, String typeName,
                                                      GraphNamedObjectValue value, boolean relationship) {
        Object id = value.getPrimitive(dataModel.getGlobalIDPropertyName());
        id = null != id ? id : value.getPrimitive(dataModel.getObjectIDPropertyName());
        if (null == id) {
            return new ApplyEditResults.EditResult(null, error(esriGraphDriverLogCode.EDIT_MISSING_IDENTIFIER));
        }
        GraphNamedObjectValue found = find(memory, dataModel, typeName, id, relationship);
        if (null == found) {
            return notFound(typeName, id);
        }
        Map<String, IGraphValue> changes = new LinkedHashMap<>(value.getProperties());
        changes.keySet().removeIf(name -> DataModelEdit.isIdentifier(dataModel, name));
        GraphErrorValue error = checkEdit(dataModel, typeName, findType(dataModel, typeName, relationship), changes);
        if (null == error) {
            found.getProperties().putAll(changes);
        }
        return new ApplyEditResults.EditResult(globalID(dataModel, found), error);
    }

    private static void deleteEntity(MemoryDatabase memory, IGraphDataModel dataModel, String typeName, Object id,
                                     boolean cascade, ApplyEditResults results) {
        GraphNamedObjectValue found = find(memory, dataModel, typeName, id, false);
        if (null == found) {
            results.forType(typeName).getDeleteResults().add(notFound(typeName, id));
            return;
        }
        String globalID = globalID(dataModel, found);
        List<GraphRelationshipValue> attached = new ArrayList<>();
        for (GraphRelationshipValue relationship : memory.relationships.values()) {
            if (globalID.equals(relationship.getPrimitive(dataModel.getOriginIDPropertyName()))
                    || globalID.equals(relationship.getPrimitive(dataModel.getDestinationIDPropertyName()))) {
                attached.add(relationship);
            }
        }
        if (!attached.isEmpty() && !cascade) {
            results.forType(typeName).getDeleteResults().add(new ApplyEditResults.EditResult(globalID,
                    error(esriGraphDriverLogCode.EDIT_ENTITY_HAS_RELATIONSHIPS, globalID)));
            return;
        }
        for (GraphRelationshipValue relationship : attached) {
            memory.relationships.remove(globalID(dataModel, relationship));
            results.forType(relationship.getLabel()).getDeleteResults().add(new ApplyEditResults.EditResult(globalID(dataModel, relationship), null));
        }
        memory.entities.remove(globalID);
        results.forType(typeName).getDeleteResults().add(new ApplyEditResults.EditResult(globalID, null));
    }

    /**
     * A type unknown to a strict data model, or a property unknown to a strict type, is an error.
     */
    private static GraphErrorValue checkEdit(IGraphDataModel dataModel, String typeName, INamedTypeDefinition type,
                                             Map<String, IGraphValue> properties) {
        if (null == type) {
            return dataModel.isStrict() ? error(esriGraphDriverLogCode.NAMED_TYPE_NOT_FOUND, typeName) : null;
        }
        if (type.isStrict() || dataModel.isStrict()) {
            for (String name : properties.keySet()) {
                if (!DataModelEdit.isIdentifier(dataModel, name) && null == type.getSchema().getProperty(name)) {
                    return error(esriGraphDriverLogCode.PROPERTY_NOT_FOUND, typeName, name);
                }
            }
        }
        return null;
    }

    private static GraphErrorValue checkEndPoint(MemoryDatabase memory, IGraphDataModel dataModel, IRelationshipTypeDefinition type,
                                                 String typeName, Map<String, IGraphValue> properties, String propertyName, boolean origin) {
        IGraphValue value = properties.get(propertyName);
        Object id = value instanceof GraphPrimitiveValue ? ((GraphPrimitiveValue) value).getValue() : null;
        GraphEntityValue entity = null == id ? null : memory.entities.get(normalizeID(id));
        if (null == entity) {
            return error(esriGraphDriverLogCode.EDIT_OBJECT_NOT_FOUND, "entity", id);
        }
        properties.put(propertyName, GraphPrimitiveValue.of(normalizeID(id)));
        boolean strict = null != type && (origin ? type.isStrictOrigin() : type.isStrictDest());
        List<String> allowed = null == type ? List.of() : origin ? type.getOriginEntityTypes() : type.getDestEntityTypes();
        if (strict && !allowed.contains(entity.getLabel())) {
            return error(esriGraphDriverLogCode.EDIT_END_POINT_NOT_ALLOWED, typeName, entity.getLabel());
        }
        return null;
    }

    private static INamedTypeDefinition findType(IGraphDataModel dataModel, String typeName, boolean relationship) {
        List<? extends INamedTypeDefinition> types = relationship ? dataModel.getRelationshipTypes() : dataModel.getEntityTypes();
        return types.stream().filter(type -> type.getName().equals(typeName)).findFirst().orElse(null);
    }

    /**
     * Finds an item of the type by global id (text) or object id (number).
     */
    private static GraphNamedObjectValue find(MemoryDatabase memory, IGraphDataModel dataModel, String typeName, Object id, boolean relationship) {
        Map<String, ? extends GraphNamedObjectValue> items = relationship ? memory.relationships : memory.entities;
        if (id instanceof Number) {
            for (GraphNamedObjectValue item : items.values()) {
                Object objectID = item.getPrimitive(dataModel.getObjectIDPropertyName());
                if (item.getLabel().equals(typeName) && objectID instanceof Number && ((Number) objectID).longValue() == ((Number) id).longValue()) {
                    return item;
                }
            }
            return null;
        }
        GraphNamedObjectValue item = items.get(normalizeID(id));
        return null != item && item.getLabel().equals(typeName) ? item : null;
    }

    private static ApplyEditResults.EditResult notFound(String typeName, Object id) {
        return new ApplyEditResults.EditResult(id, error(esriGraphDriverLogCode.EDIT_OBJECT_NOT_FOUND, typeName, id));
    }

    private static String globalID(IGraphDataModel dataModel, GraphNamedObjectValue value) {
        return String.valueOf(value.getPrimitive(dataModel.getGlobalIDPropertyName()));
    }

    private static String normalizeID(Object id) {
        String text = String.valueOf(id);
        return Utils.hasUUIDFormat(text) ? Utils.getEsriUUIDString(Utils.getUUIDFromString(text)) : text;
    }

    private static GraphErrorValue error(esriGraphDriverLogCode code, Object... params) {
        return new GraphErrorValue(code.value(), MessageFormat.format(code.message(), params));
    }

    /**
     * The records of a query or search, read once; stopStreaming ends the stream early.
     */
    private static final class Result implements IGraphResult {
        private final List<GraphRecord> records;
        private volatile boolean stopped;

        Result(List<GraphRecord> records) {
            this.records = records;
        }

        @Override
        public Stream<GraphRecord> stream() {
            return records.stream().takeWhile(record -> !stopped);
        }

        @Override
        public void stopStreaming() {
            stopped = true;
        }

        @Override
        public void close() {
            stopped = true;
        }
    }
}
