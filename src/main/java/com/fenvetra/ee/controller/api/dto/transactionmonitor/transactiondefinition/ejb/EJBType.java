/*
 * The constant names use mixed case, so Enum.valueOf needs the exact spelling, such as EJBLite.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

/** The kind of enterprise bean an EJB match rule applies to. */
public enum EJBType {
    EJBLite,
    MDB,
    Web
}
