package cn.solribex.gamespeed

class OwnUncaughtExceptionHandler {
    companion object {
        fun isNumeric(s: String) = s.isNotEmpty() && s.all { it in '0'..'9' }
    }
}
