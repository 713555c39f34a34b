package com.melvovex.trexa.eFormApp.entity;

/**
 * Type of JsonControl's behavior field; the template parser does not fill it and no member is used.
 */
public class JsonControlBehavior {
}
