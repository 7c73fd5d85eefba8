/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

public final class GraphScale {

    private final double x;
    private final double y;
    private final double m;
    private final double z;

    public GraphScale(double x, double y, double m, double z) {
        this.x = x;
        this.y = y;
        this.m = m;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getM() {
        return m;
    }

    public double getZ() {
        return z;
    }
}
