/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.query;

import com.esri.core.geometry.QuantizationParameters;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.graph.driver.query.parser.support.OpenCypherQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An openCypher query with its bind parameters, parsed before it runs.
 */
public final class GraphQuery {

    private final String queryString;
    private Map<String, IGraphValue> bindParameters = new HashMap<>();
    private QuantizationParameters outputQuantizationParameters;
    private OpenCypherQuery parseTree;
    private List<String> returnProperties;

    public GraphQuery(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    public Map<String, IGraphValue> getBindParameters() {
        return bindParameters;
    }

    public void setBindParameters(Map<String, IGraphValue> bindParameters) {
        this.bindParameters = bindParameters;
    }

    public QuantizationParameters getOutputQuantizationParameters() {
        return outputQuantizationParameters;
    }

    public void setOutputQuantizationParameters(QuantizationParameters outputQuantizationParameters) {
        this.outputQuantizationParameters = outputQuantizationParameters;
    }

    public OpenCypherQuery getParseTree() {
        return parseTree;
    }

    public void setParseTree(OpenCypherQuery parseTree) {
        this.parseTree = parseTree;
    }

    public List<String> getReturnProperties() {
        return returnProperties;
    }

    public void setReturnProperties(List<String> returnProperties) {
        this.returnProperties = returnProperties;
    }
}
