/*
 * Declares two injection flags, the header and footer text, a validity check, and two filter hooks
 * that take no arguments.
 */
package com.appdynamics.apm.appagent.api;

/**
 * Decides whether and what end user monitoring markup is written into a page.
 */
public interface IEndUserMonitoringDelegate {

    boolean doInjectHeader();

    boolean doInjectFooter();

    void filterStart();

    void filterEnd();

    boolean isValidTransaction();

    String getHeader();

    String getFooter();
}
