/*
 * Checks password structure in a fixed order and reports only the first unmet rule.
 */
package com.bravevo.app

/** 密码结构校验 */
object Pwd {
    const val HINT = "至少 8 位，含小写、大写、数字、符号"
    private val LOWER = Regex("[a-z]"); private val UPPER = Regex("[A-Z]")
    private val DIGIT = Regex("\\d");   private val SYMBOL = Regex("[^A-Za-z0-9]")

    /** 返回首个不满足项的提示；null 表示合格 */
    fun issue(pwd: String): String? = when {
        pwd.length < 8             -> "密码至少 8 位"
        !LOWER.containsMatchIn(pwd)  -> "密码需包含小写字母"
        !UPPER.containsMatchIn(pwd)  -> "密码需包含大写字母"
        !DIGIT.containsMatchIn(pwd)  -> "密码需包含数字"
        // Any character outside A-Z, a-z and 0-9 counts, so "abcDEF12" passes four checks and
        // fails here.
        !SYMBOL.containsMatchIn(pwd) -> "密码需包含符号（如 ! @ # ?）"
        else -> null
    }
    fun ok(pwd: String): Boolean = issue(pwd) == null
}
