package app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix

import java.util.UUID

/** The loaded VPN profiles; the service finds the one to start by its UUID. */
object VpnProfileManager {
    val profiles = mutableListOf<VpnProfile>()

    /** Parses one config text, of which the service needs the `remote <host> <port>` line. */
    fun loadProfile(config: String): VpnProfile {
        val remote = config.lines().map { it.trim().split(Regex("\\s+")) }.first { it[0] == "remote" }
        val profile = VpnProfile(remote[1], remote[2].toInt())
        profiles.add(profile)
        return profile
    }

    class VpnProfile(val host: String, val port: Int) {
        private val uuid = UUID.randomUUID()

        fun getUUID(): UUID = uuid
    }
}
