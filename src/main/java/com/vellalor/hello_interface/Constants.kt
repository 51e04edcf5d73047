/*
 * Error codes for channel replies and the MoEngage setup method name.
 */
package com.vellalor.hello_interface

const val ERRORCODE_EXCEPTION = "1"
const val ERRORCODE_ERROR = "2"
const val ERRORCODE_OK = "0"

const val METHOD_NAME_INITIALIZE_MOENGAGE = "INIT-MOENGAGE"
