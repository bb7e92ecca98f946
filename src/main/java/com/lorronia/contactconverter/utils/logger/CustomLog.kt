package com.lorronia.contactconverter.utils.logger

import android.util.Log

/**
 * Logs at error level. A null message, which Java callers can pass, is logged as "null".
 */
fun errorLog(tag: String, msg: String?) {
    Log.e(tag, msg.toString())
}

/**
 * Logs at info level. A null message is logged as "null".
 */
fun infoLog(tag: String, msg: String?) {
    Log.i(tag, msg.toString())
}
