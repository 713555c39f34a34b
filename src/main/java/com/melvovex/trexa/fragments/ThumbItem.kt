/*
 * Pairs a page number and file with their owning template.
 */
package com.melvovex.trexa.fragments

import com.melvovex.trexa.database.tables.Template

import java.io.File

data class ThumbItem(
        var pageNumber: Int,
        var file: File,
        var template: Template
)
