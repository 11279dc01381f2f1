package app.elvitix.freevpn.proxyvpnmaster

import com.redcliffapps.freevpn.proxyvpnmaster.R

object AppConstants {
    // The three arrays are aligned entry for entry. Entry 0 is shown when no country was chosen,
    // and connecting from it picks any config at random.
    val countryNames = arrayOf("Fastest server", "United States", "Germany", "Japan")
    val countryFlags = intArrayOf(R.drawable.flag_fastest, R.drawable.flag_us, R.drawable.flag_de, R.drawable.flag_jp)
    val vpnConfigs = arrayOf("auto", "us", "de", "jp")
        .map { "client\ndev tun\nproto tcp\nremote $it.freevpn.test 1194\n" }.toTypedArray()

    const val feedbackUrl = "http://feedback.freevpn.test:8089/feedback"
}
