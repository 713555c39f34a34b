package com.melvovex.trexa.eFormApp.entity;

/**
 * Type of JsonControl's dataSource field; no member is used, the option values are read into the control.
 */
public class JsonDataSource {
}
