package com.intellij.remote

/**
 * How a saved config authenticates. findExistingData compares it alongside host, port and user.
 */
enum class AuthType { PASSWORD, KEY_PAIR, OPEN_SSH }

/** Names a saved config: by its id, or by its presentable name where it has no id. */
data class PresentableId(val id: String?, val name: String?)
