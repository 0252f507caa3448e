/*
 * Receives share and other replies: the error code and the error text.
 */
package com.meldevio

//微信返回的结果：错误码，以及信息
interface OnShareResultListener {
    fun onShareResult(code: String, msg: String)
}
