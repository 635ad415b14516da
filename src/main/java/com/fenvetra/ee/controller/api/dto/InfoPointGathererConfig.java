/*
 * Empty configuration type with no fields or methods.
 */
package com.fenvetra.ee.controller.api.dto;

public class InfoPointGathererConfig {
}
