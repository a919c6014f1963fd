package com.quanetia.easytimepro.bean

/**
 * A report field of Report.fields: field is sent in the report's field list, field_name is shown;
 * isSelect is the tick of the field picker.
 */
class QueryInfoM {
    var field: String? = null
    var field_name: String? = null
    var isSelect: Boolean = false
}
