/*
 * Holds an error's title and message together with the JsonControl it belongs to; errorType
 * defaults to FIELD_ERROR.
 */
package com.melvovex.trexa.entity

import com.melvovex.trexa.eFormApp.entity.JsonControl

class DocumentErrorItem (var title:String,var message:String,var jsonControl: JsonControl,var errorType:ErrorType=ErrorType.FIELD_ERROR)
