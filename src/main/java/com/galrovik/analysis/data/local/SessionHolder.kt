/*
 * Keeps the login token and user in memory for the process; both can only change through update or
 * clear.
 */
package com.galrovik.analysis.data.local

import com.galrovik.analysis.data.api.AuthUser

/** APP 当前登录态单例。 */
object SessionHolder {
    @Volatile
    var token: String? = null
        private set

    @Volatile
    var user: AuthUser? = null
        private set

    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
    /**
     * A null user or any role other than exactly "admin" gives false.
     */
    val isAdmin: Boolean get() = user?.role == "admin"

    fun update(user: AuthUser?, token: String?) {
        this.user = user
        // A blank token is stored as null, so isLoggedIn becomes false.
        this.token = token?.takeIf { it.isNotBlank() }
    }

    fun clear() { user = null; token = null }
}
