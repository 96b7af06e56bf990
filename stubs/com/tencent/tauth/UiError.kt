// Stand-in for the QQ SDK's UiError (the SDK is not served).
package com.tencent.tauth

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String, @JvmField val errorDetail: String?)
