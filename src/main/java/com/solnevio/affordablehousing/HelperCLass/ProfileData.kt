/*
 * Holds the signed-in customer's JSON profile in a process-wide singleton.
 */
package com.solnevio.affordablehousing.HelperCLass

import org.json.JSONObject

class ProfileData {
    object customerprofile {
        var profileData = JSONObject()
    }
}
