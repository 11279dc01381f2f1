package app.elvitix.freevpn.proxyvpnmaster

import com.redcliffapps.freevpn.proxyvpnmaster.R

object AppConstants {
    // The three arrays are aligned entry for entry. Entry 0 is shown when no country was chosen,
    // and connecting from it picks any config at random.
    val countryNames = arrayOf("Fastest server", "United States", "Germany", "Japan")
    val countryFlags = intArrayOf(R.drawable.flag_fastest, R.drawable.flag_us, R.drawable.flag_de, R.drawable.flag_jp)
    val vpnConfigs = arrayOf(
        "client\ndev tun\nproto tcp\nremote auto.freevpn.test 1194\n",
        "client\ndev tun\nproto tcp\nremote us.freevpn.test 1194\n",
        "client\ndev tun\nproto tcp\nremote de.freevpn.test 1194\n",
        "client\ndev tun\nproto tcp\nremote jp.freevpn.test 1194\n")

    const val feedbackUrl = "http://feedback.freevpn.test:8089/feedback"
}
