/*
 * Receives a login result: the error code, then the auth code or the error text.
 */
package com.meldevio

//微信返回的结果：错误码，以及信息
interface OnLogInListener {
    fun onLogInResult(code: String, msg: String)
}
