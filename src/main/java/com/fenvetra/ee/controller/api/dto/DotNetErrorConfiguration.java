/*
 * Subtype of ErrorConfiguration that adds nothing, so it carries exactly the same settings.
 */
package com.fenvetra.ee.controller.api.dto;

public class DotNetErrorConfiguration extends ErrorConfiguration {
}
