/*
 * Lists the event's users and lets a tap offer one as a new contact. onCreateView sets up the list
 * and its tap handler, then asks the back office for all users. The reply either fills
 * UsersAdapter with the public users or shows an error toast.
 */
package pt.aldalor.suma.networking

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface.User
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The network: the public users of the event, each with picture, name, email and phone. A tap
 * offers to add that user to the device's contacts.
 */
class NetworkingList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.networking_list, container, false)
        Utils.navigationBar(view, getString(R.string.my_network), activity!!)

        val listView = view.findViewById<ListView>(R.id.list)
        // The tapped row's User comes from the adapter. QRreader.offerContact then asks before
        // opening the contacts app's insert screen.
        listView.setOnItemClickListener { parent, _, position, _ ->
            val user = parent.getItemAtPosition(position) as User
            QRreader.offerContact(activity!!, user.name, user.phone, user.email)
        }
        App.instance.backOffice.getAllUsers(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The reply may arrive after the screen was left, when activity and the list no
                // longer belong to a shown fragment.
                if (!isAdded) return
                // Only a List counts as success; elements that are not User are dropped, and so
                // are users whose isPublic is false. For example, five users with two private give
                // three rows. Any other reply, null included, shows the error toast.
                if (response is List<*>) {
                    listView.adapter = UsersAdapter(response.filterIsInstance<User>().filter { it.isPublic })
                } else {
                    Toast.makeText(activity, R.string.error_message, Toast.LENGTH_SHORT).show()
                }
            }
        })
        return view
    }

    /**
     * The resource id 0 is never used, because getView inflates its own row layout.
     */
    private inner class UsersAdapter(users: List<User>) : ArrayAdapter<User>(activity!!, 0, users) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is refilled rather than inflated again. Every field is set on each
            // call, so no old values remain.
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.networking_list_item, parent, false)
            val user = getItem(position)!!
            row.findViewById<TextView>(R.id.name).text = user.name
            row.findViewById<TextView>(R.id.email).text = user.email
            row.findViewById<TextView>(R.id.phone).text = user.phone
            // A user without a picture gets the login template.
            Glide.with(this@NetworkingList).load(user.picture).apply(RequestOptions.circleCropTransform().error(R.drawable.login_template)).into(row.findViewById<ImageView>(R.id.image))
            return row
        }
    }
}
