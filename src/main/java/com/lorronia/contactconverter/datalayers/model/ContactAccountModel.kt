package com.lorronia.contactconverter.datalayers.model

/**
 * One contact account with its phone-row count and its repeated-number count, both kept as text.
 */
class ContactAccountModel {
    var accountName: String = ""
    var totalContactInAccount: String = ""
    var duplicateContactInAccount: String = ""
}
