package com.bravevo.app

/** 提示横幅的种类：普通 / 成功 / 错误。 */
enum class MsgKind { NONE, OK, ERR }
