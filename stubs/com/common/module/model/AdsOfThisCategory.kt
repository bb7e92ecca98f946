// Stand-in for the common module's advertised-app model: a small working replacement holding the
// fields the app reads.
package com.common.module.model

class AdsOfThisCategory(
    var appLogo: String? = null,
    var appName: String? = null,
)
