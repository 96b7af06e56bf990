// Stand-in for the QQ SDK's IUiListener (the SDK is not served).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError)
    fun onCancel()
}
