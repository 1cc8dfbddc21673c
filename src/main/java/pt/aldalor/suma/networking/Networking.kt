/*
 * Shows a networking menu whose three buttons hand control to the hosting MainActivity. One button
 * swaps in the user profile fragment, and one opens the networking list only when a user id is
 * stored. The third opens the QR reader activity after a photo permission check. A permission
 * result arrives in onRequestPermissionsResult, which starts the same reader for PHOTO_PERMISSIONS
 * when the grant succeeds.
 */
package pt.aldalor.suma.networking

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.PHOTO_PERMISSIONS
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma.user_profile.UserProfile

class Networking : Fragment() {
  /**
   * Host activity, cached in onCreateView; the profile listener casts it to MainActivity.
   */
  private var activity: Activity? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val vi = inflater.inflate(R.layout.networking_menu, container, false)

    Utils.navigationBar(vi, "Networking", getActivity()!!)

    activity = getActivity()

    val perfil = vi.findViewById<View>(R.id.perfil) as Button
    val perfilListener = View.OnClickListener {
      (activity as MainActivity).performTransaction(UserProfile())
    }
    perfil.setOnClickListener(perfilListener)


    val qrcode = vi.findViewById<View>(R.id.qrcode) as Button
    val qrcodeListener = View.OnClickListener {
      // The reader starts here only when the check returns true; otherwise launching relies on
      // onRequestPermissionsResult.
      if (Utils.checkPhotoPermissions(this)) {
        (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
      }
    }
    qrcode.setOnClickListener(qrcodeListener)

    val rede = vi.findViewById<View>(R.id.rede) as Button
    val redeListener = View.OnClickListener {
      // -1 is the default when no "UserId" preference exists, so it marks a user who is not logged
      // in.
      if (App.instance.preferences.getInt("UserId", -1) != -1) {
        (getActivity() as MainActivity).performTransaction(NetworkingList())
      } else {
        Utils.showDialog(getActivity()!!, getString(R.string.no_login), -1)
      }
    }
    rede.setOnClickListener(redeListener)

    return vi
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    when (requestCode) {
      PHOTO_PERMISSIONS -> {
        // Other request codes fall through the when and do nothing.
        if (Utils.checkGrantedPermissions(grantResults)) {
          (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
        }

      }
    }
  }
}
