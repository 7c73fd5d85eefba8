/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.datamodel.edit;

import com.esri.kgs.datamodel.types.GraphProperty;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.IGraphDomain;
import com.esri.kgs.datamodel.types.IGraphIndex;
import com.esri.kgs.datamodel.types.INamedTypeDefinition;
import com.esri.kgs.graph.driver.arangodb.MemoryStore;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Edits of the data model of a request: named types, their properties and indexes, and domains.
 * Each edit checks everything before it changes anything, and moves the data model's timestamp.
 */
public final class DataModelEdit {

    private final RequestProperties requestProperties;
    private final IGraphDataModel dataModel;

    public DataModelEdit(RequestProperties requestProperties) {
        this.requestProperties = requestProperties;
        this.dataModel = requestProperties.getDataModel();
    }

    /**
     * Moves the timestamp to now, or one past its current value when that is not earlier.
     */
    public static void touch(IGraphDataModel dataModel) {
        dataModel.setLastUpdatedTime(Math.max(Utils.currentUTCTimeMillis(), dataModel.getLastUpdatedTime() + 1));
    }

    public static INamedTypeDefinition findNamedType(IGraphDataModel dataModel, String name) {
        return Stream.concat(dataModel.getEntityTypes().stream(), dataModel.getRelationshipTypes().stream())
                .filter(type -> type.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Whether the property is one of the identifiers that the data model names.
     */
    public static boolean isIdentifier(IGraphDataModel dataModel, String name) {
        return name.equals(dataModel.getObjectIDPropertyName()) || name.equals(dataModel.getGlobalIDPropertyName())
                || name.equals(dataModel.getOriginIDPropertyName()) || name.equals(dataModel.getDestinationIDPropertyName());
    }

    public void updateNamedType(String name, String alias) throws GraphDatabaseException {
        synchronized (dataModel) {
            INamedTypeDefinition type = namedType(name);
            if (!Utils.isNullOrEmpty(alias)) {
                type.setAlias(alias);
            }
            touch(dataModel);
        }
    }

    /**
     * Removes the type and, from the graph database of the request, its items; an entity type's
     * relationships go with it.
     */
    public void deleteNamedType(String name) throws GraphDatabaseException {
        synchronized (dataModel) {
            INamedTypeDefinition type = namedType(name);
            dataModel.getEntityTypes().remove(type);
            dataModel.getRelationshipTypes().remove(type);
            if (null != requestProperties.getGraphDB()) {
                MemoryStore.deleteItemsOfType(requestProperties.getGraphDB().getDatabaseID(), name, dataModel);
            }
            touch(dataModel);
        }
    }

    public void addProperties(String typeName, List<GraphProperty> properties) throws GraphDatabaseException {
        synchronized (dataModel) {
            INamedTypeDefinition type = namedType(typeName);
            for (GraphProperty property : properties) {
                if (null != type.getSchema().getProperty(property.getName())) {
                    throw new GraphDatabaseException(esriGraphDriverLogCode.PROPERTY_ALREADY_EXISTS, typeName, property.getName());
                }
            }
            type.getSchema().getProperties().addAll(properties);
            touch(dataModel);
        }
    }

    /**
     * Replaces the alias (when not empty), domain and flags of the property of the same name.
     */
    public void updateProperty(String typeName, GraphProperty update) throws GraphDatabaseException {
        synchronized (dataModel) {
            List<GraphProperty> properties = namedType(typeName).getSchema().getProperties();
            GraphProperty current = property(typeName, update.getName());
            properties.set(properties.indexOf(current), new GraphProperty(current.getName(),
                    Utils.isNullOrEmpty(update.getAlias()) ? current.getAlias() : update.getAlias(), current.getFieldType(),
                    update.isVisible(), update.getDomain(), update.isEditable(), current.isSystemMaintained(), update.isRequired(),
                    current.getDefaultValue(), update.isNullable(), update.isSearchable(), current.getGeometryInfo()));
            touch(dataModel);
        }
    }

    public void deleteProperties(String typeName, List<String> names) throws GraphDatabaseException {
        synchronized (dataModel) {
            List<GraphProperty> toDelete = new ArrayList<>();
            for (String name : names) {
                toDelete.add(property(typeName, name));
            }
            namedType(typeName).getSchema().getProperties().removeAll(toDelete);
            touch(dataModel);
        }
    }

    /**
     * Adds indexes on properties of the type; an index name in use or an unknown field is refused.
     */
    public void addIndexes(String typeName, List<IGraphIndex> indexes) throws GraphDatabaseException {
        synchronized (dataModel) {
            INamedTypeDefinition type = namedType(typeName);
            for (IGraphIndex index : indexes) {
                if (null != findIndex(type, index.getName())) {
                    throw new GraphDatabaseException(esriGraphDriverLogCode.INDEX_ALREADY_EXISTS, typeName, index.getName());
                }
                for (String field : index.getFieldNames()) {
                    property(typeName, field);
                }
            }
            type.getSchema().getIndexes().addAll(indexes);
            touch(dataModel);
        }
    }

    public void deleteIndexes(String typeName, List<String> names) throws GraphDatabaseException {
        synchronized (dataModel) {
            INamedTypeDefinition type = namedType(typeName);
            List<IGraphIndex> toDelete = new ArrayList<>();
            for (String name : names) {
                IGraphIndex index = findIndex(type, name);
                if (null == index) {
                    throw new GraphDatabaseException(esriGraphDriverLogCode.INDEX_NOT_FOUND, typeName, name);
                }
                toDelete.add(index);
            }
            type.getSchema().getIndexes().removeAll(toDelete);
            touch(dataModel);
        }
    }

    public void addDomain(IGraphDomain domain) throws GraphDatabaseException {
        synchronized (dataModel) {
            if (null != findDomain(domain.getName())) {
                throw new GraphDatabaseException(esriGraphDriverLogCode.DOMAIN_ALREADY_EXISTS, domain.getName());
            }
            dataModel.getDomains().add(domain);
            touch(dataModel);
        }
    }

    public void updateDomain(String name, IGraphDomain domain) throws GraphDatabaseException {
        synchronized (dataModel) {
            dataModel.getDomains().set(dataModel.getDomains().indexOf(domain(name)), domain);
            touch(dataModel);
        }
    }

    public void deleteDomain(String name) throws GraphDatabaseException {
        synchronized (dataModel) {
            dataModel.getDomains().remove(domain(name));
            touch(dataModel);
        }
    }

    private INamedTypeDefinition namedType(String name) throws GraphDatabaseException {
        INamedTypeDefinition type = findNamedType(dataModel, name);
        if (null == type) {
            throw new GraphDatabaseException(esriGraphDriverLogCode.NAMED_TYPE_NOT_FOUND, name);
        }
        return type;
    }

    private GraphProperty property(String typeName, String name) throws GraphDatabaseException {
        GraphProperty property = namedType(typeName).getSchema().getProperty(name);
        if (null == property) {
            throw new GraphDatabaseException(esriGraphDriverLogCode.PROPERTY_NOT_FOUND, typeName, name);
        }
        return property;
    }

    private static IGraphIndex findIndex(INamedTypeDefinition type, String name) {
        return type.getSchema().getIndexes().stream().filter(index -> index.getName().equals(name)).findFirst().orElse(null);
    }

    private IGraphDomain findDomain(String name) {
        return dataModel.getDomains().stream().filter(domain -> domain.getName().equals(name)).findFirst().orElse(null);
    }

    private IGraphDomain domain(String name) throws GraphDatabaseException {
        IGraphDomain domain = findDomain(name);
        if (null == domain) {
            throw new GraphDatabaseException(esriGraphDriverLogCode.DOMAIN_NOT_FOUND, name);
        }
        return domain;
    }
}
