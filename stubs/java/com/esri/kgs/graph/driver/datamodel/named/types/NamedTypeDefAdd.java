/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.datamodel.named.types;

import com.esri.kgs.datamodel.types.IEntityTypeDefinition;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.INamedTypeDefinition;
import com.esri.kgs.datamodel.types.IRelationshipTypeDefinition;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.RequestProperties;

/**
 * Adds an entity or relationship type to the data model of the request; a name that is already
 * a type of either kind is refused.
 */
public final class NamedTypeDefAdd {

    private final RequestProperties requestProperties;
    private final INamedTypeDefinition definition;

    public NamedTypeDefAdd(RequestProperties requestProperties, IEntityTypeDefinition definition) {
        this.requestProperties = requestProperties;
        this.definition = definition;
    }

    public NamedTypeDefAdd(RequestProperties requestProperties, IRelationshipTypeDefinition definition) {
        this.requestProperties = requestProperties;
        this.definition = definition;
    }

    public void addNamedType() throws GraphDatabaseException {
        IGraphDataModel dataModel = requestProperties.getDataModel();
        synchronized (dataModel) {
            if (null != DataModelEdit.findNamedType(dataModel, definition.getName())) {
                throw new GraphDatabaseException(esriGraphDriverLogCode.NAMED_TYPE_ALREADY_EXISTS, definition.getName());
            }
            if (definition instanceof IRelationshipTypeDefinition) {
                dataModel.getRelationshipTypes().add((IRelationshipTypeDefinition) definition);
            } else {
                dataModel.getEntityTypes().add((IEntityTypeDefinition) definition);
            }
            DataModelEdit.touch(dataModel);
        }
    }
}
