/*
 * Shows the privacy-policy text resource as the whole screen, in one padded TextView built in code
 * with no layout file.
 */
package app.elvitix.freevpn.proxyvpnmaster

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.redcliffapps.freevpn.proxyvpnmaster.R

class PrivacyPolicyRushVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.privacy_policy); setPadding(48, 48, 48, 48) })
    }
}
