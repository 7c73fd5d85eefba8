/*
 * Task that PeriodicExecutionService calls once on every pass of its loop.
 */
package com.esri.kgs.periodic.execution;

public interface IPeriodicExecution {

    void executePeriodically();
}
