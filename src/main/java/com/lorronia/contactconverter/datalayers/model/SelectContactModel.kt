/*
 * Groups contacts under one header name, for example for sectioned contact lists.
 */
package com.lorronia.contactconverter.datalayers.model

class SelectContactModel(var headerName: String, val lstContact: ArrayList<ContactModel>)
