/*
 * Pairs a page number with a File, and both can be reassigned.
 */
package com.melvovex.trexa.entity

import java.io.File

class PDFPageItem(var pageNumber:Int,var file: File)
