/*
 * Resolves names with the system resolver. For the one host usesFallback accepts, in any letter
 * case, it returns the fixed address list when the system lookup throws UnknownHostException or
 * finds nothing.
 */
package tv.q.player.net

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

object QDns : Dns {
    val FiledbHosts = setOf("filedb.me")

    // Fixed addresses used for filedb.me when the system resolver fails or returns nothing.
    val FiledbFallbackIps: List<String>
        get() = System.getProperty("q.dns.fallback")?.split(",") ?: listOf("104.21.50.227", "172.67.167.167")

    fun usesFallback(hostname: String): Boolean =
        hostname.equals("filedb.me", ignoreCase = true)

    override fun lookup(hostname: String): List<InetAddress> = try {
        // For any other host, an empty system result is returned unchanged.
        Dns.SYSTEM.lookup(hostname).let { it.takeIf(List<InetAddress>::isNotEmpty) ?: fallback(hostname) ?: it }
    } catch (error: UnknownHostException) {
        fallback(hostname) ?: throw error
    }

    private fun fallback(hostname: String): List<InetAddress>? =
        if (usesFallback(hostname)) FiledbFallbackIps.map(InetAddress::getByName) else null
}
