/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

/**
 * Reads quantized coordinates: value = quantized * scale + translate.
 */
public final class GraphTransform {

    private final GraphScale scale;
    private final GraphTranslate translate;

    public GraphTransform(GraphScale scale, GraphTranslate translate) {
        this.scale = scale;
        this.translate = translate;
    }

    public GraphScale getScale() {
        return scale;
    }

    public GraphTranslate getTranslate() {
        return translate;
    }
}
